// The host with 013 and 014 on the running Elasticsearch node (connection "local" of target/etc), taken behind the
// licence check as SearchHost in the tests does, then a site imported and searched as the search pages would.
import java.util.*;
import org.selveno.host.SelvenoHost;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.*;
import org.selveno.services.render.*;
import org.selveno.services.search.*;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.modules.elasticsearch.search.*;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.settings.*;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.osgi.FrameworkService;

SelvenoHost.start(0);
Thread.sleep(2000); // FileInstall reads the connection file
JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper s) -> {
    s.getRootNode().addNode("roles", "nt:unstructured").addNode("reader", "jnt:role").setProperty("j:permissionNames", new String[] {"jcr:read_live", "jcr:read_default"});
    s.save(); return null; });
ESSettingsService settingsService = (ESSettingsService) SpringContextSingleton.getBeanInModulesContext("esSettingsService");
ESSettings settings = new ESSettings() {};
settings.setEsConnectionId("local");
settingsService.store(settings);
// what start() does once the licence check passes
var load = ESSettingsService.class.getDeclaredMethod("load"); load.setAccessible(true); load.invoke(settingsService);
var context = FrameworkService.getBundleContext();
var tracker = new ServiceTracker<>(context, context.createFilter(String.format(ESConstants.ES_CONNECTOR_FILTER, "local")), null);
tracker.open(); tracker.waitForService(10000);
var field = ESSettingsService.class.getDeclaredField("configuredTransportClientTracker"); field.setAccessible(true); field.set(settingsService, tracker);
FrameworkService.sendEvent("org/selveno/dx/modules/search-provider-elasticsearch", Map.of("type", "transportClientServiceAvailable"), false);
Thread.sleep(2000);

// a site of three pages and a facet, imported as a user would (POST .../sites.import.do does the same)
String site = "<acme xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en' j:inactiveLiveLanguages=''>" +
    "<j:acl jcr:primaryType='jnt:acl'><guest jcr:primaryType='jnt:ace' j:principal='u:guest' j:aceType='GRANT' j:roles='reader'/></j:acl>" +
    "<home jcr:primaryType='jnt:page' jcr:title='Home'><intro jcr:primaryType='jnt:bigText' text='Welcome to our elastic universe'/></home>" +
    "<news jcr:primaryType='jnt:page' jcr:title='Company news'><results jcr:primaryType='jnt:bigText' text='Quarterly results are excellent'/></news>" +
    "<search jcr:primaryType='jnt:page' jcr:title='Search'><type jcr:primaryType='jnt:esFieldFacet' j:field='nt:base.jcr:primaryType'/></search></acme>";
JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper s) -> {
    try {
        s.importXML("/sites", new java.io.ByteArrayInputStream(site.getBytes()), javax.jcr.ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
    } catch (java.io.IOException e) {
        throw new javax.jcr.RepositoryException(e);
    }
    s.save(); return null; });
Thread.sleep(5000); // the indexing queue

// the search page's part: its render context and the criteria of its form
javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
    SelvenoHost.class.getClassLoader(), new Class<?>[] {javax.servlet.http.HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getContextPath") ? "" : null);
RenderContext ctx = new RenderContext(request, null, new SelvenoUser("guest"));
ctx.setWorkspace("default");
ctx.setMainResource(new Resource(JCRSessionFactory.getInstance().login(null, "default", Locale.ENGLISH).getNode("/sites/acme/search"), "html", null, null));
ESSearchProvider provider = (ESSearchProvider) SpringContextSingleton.getBeanInModulesContext("ESSearchProvider");
SearchCriteria criteria = new SearchCriteria();
criteria.getSites().setValue("acme");
criteria.getTerms().add(new SearchCriteria.Term("elastic", SearchCriteria.Term.MatchType.ALL_WORDS));
SearchResponse response = provider.search(criteria, ctx);
for (Hit<?> hit : response.getResults()) {
    System.out.println("hit: " + hit.getLink() + " " + ((ESHit) hit).getRawHit().getInnerHits().get("jfs:nodes").getAt(0).getHighlightFields());
}
for (SearchResponse.FacetedResult facet : response.getFacetedResults()) {
    facet.getFacets().forEach(f -> System.out.println("facet: " + f.getValueAsString() + " " + f.getCount()));
}
criteria.getTerms().set(0, new SearchCriteria.Term("quartely", SearchCriteria.Term.MatchType.ALL_WORDS));
System.out.println("did you mean: " + provider.suggest(criteria, ctx, 1).getSuggestedQuery());
/exit
