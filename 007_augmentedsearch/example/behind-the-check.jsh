// The host with 007 (./start's class path) on the running Elasticsearch node, on http://127.0.0.1:8080, taken behind
// the licence check as the tests do (BehindTheLicenceCheck): the settings service's start and setDbConnection on the
// connection "augmentedsearch", then the event of its connection tracker. At the prompt, addSite("acme") and
// startIndex("acme") do what the admin mutations of the same names do past their check; addReaderRole() adds the
// role that lets guests read a site granting it (the search example of the README).
import java.util.Map;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.*;

SelvenoHost host = SelvenoHost.start(null);
var context = FrameworkUtil.getBundle(ESSettingsService.class).getBundleContext();
var tracker = new ServiceTracker<>(context, context.createFilter(String.format(ESSettingsService.ELASTICSEARCH_DATABASE_CONNECTOR_FILTER, "augmentedsearch")), null);
tracker.open(); tracker.waitForService(60000);
ESSettingsService settings = BundleUtils.getOsgiService(ESSettingsService.class, null);
var load = ESSettingsService.class.getDeclaredMethod("load"); load.setAccessible(true); load.invoke(settings);
var connection = settings.getSettings(); connection.setEsConnectionId("augmentedsearch"); settings.store(connection);
load.invoke(settings);
var field = ESSettingsService.class.getDeclaredField("configuredTransportClientTracker"); field.setAccessible(true); field.set(settings, tracker);
settings.setUpIngestionPipelines(); settings.setUpIndexTemplates();
FrameworkService.sendEvent("org/selveno/modules/augmented-search", Map.of("type", "transportClientServiceAvailable"), false);

String addSite(String siteKey) throws Exception {
    return JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
        JCRNodeWrapper site = session.getNode("/sites/" + siteKey);
        if (site.isNodeType("jmix:augmentedSearchIndexableSite")) {
            return "Exist already";
        }
        site.addMixin("jmix:augmentedSearchIndexableSite");
        if (!session.getNode("/sites/systemsite").hasNode("augmentedSearchErrors")) {
            session.getNode("/sites/systemsite").addNode("augmentedSearchErrors", "jnt:augmentedSearchError");
        }
        session.save();
        return "Successful";
    });
}
String startIndex(String siteKey) {
    return BundleUtils.getOsgiService(ESService.class, null).reIndexUsingJob(siteKey, null, false).getName();
}
// The role "reader" (reads live) that the platform's role manager holds; example/travel.xml grants it to guests.
String addReaderRole() throws Exception {
    return JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
        var roles = session.nodeExists("/roles") ? session.getNode("/roles") : session.getRootNode().addNode("roles");
        roles.addNode("reader", "jnt:role").setProperty("j:permissionNames", new String[] {"jcr:read_live"});
        session.save();
        return "Successful";
    });
}
System.out.println("Serving on http://127.0.0.1:" + host.getPort() + "/ with Augmented Search behind its licence check");
