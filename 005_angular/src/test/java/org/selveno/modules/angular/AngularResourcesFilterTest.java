/*
 * Exercises AngularResourcesFilter in two ways. Over HTTP, it imports a site whose home page names
 * the Angular script and fetches that page in two languages. Directly, it takes the filter bean
 * from the modules context and calls addLocaleScripts with a RenderContext built by hand. For the
 * direct call, the filter's module is replaced by one whose Bundle lists only a French ngLocale
 * file. The output for French is then compared with the appended resource tags, and the output for
 * German with the unchanged page.
 */
package org.selveno.modules.angular;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.host.SelvenoHost;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * The locale-scripts filter on the host: its licence is refused, so a page carries the module's message; behind the
 * check, a page gets the locale scripts of its language.
 */
class AngularResourcesFilterTest {

    @Test
    void pageCarriesTheLicenceErrorWithoutTheLicence() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        String base = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        HttpClient client = HttpClient.newHttpClient();
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        String site = "<ng xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<home jcr:primaryType='jnt:page' script='/modules/angular/javascript/angular/angular.min.js'/></ng>";
        // The import posts the XML with root's basic auth and no Content-Type header.
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "default/en/sites.import.do"))
                .header("Authorization", auth).POST(HttpRequest.BodyPublishers.ofString(site)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // The exact same body is expected in both languages.
        for (String language : new String[] {"en", "fr"}) {
            // The page is fetched without credentials.
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "default/" + language
                    + "/sites/ng/home.html")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertEquals("This page needs the marketing factory licence, which this platform does not hold.",
                    page.body());
        }
    }

    @Test
    void behindTheLicenceAFrenchPageGetsItsMomentAndAngularLocales() throws Exception {
        // The bean is looked up by its class name followed by "#0".
        AngularResourcesFilter filter = (AngularResourcesFilter) SpringContextSingleton.getBeanInModulesContext(
                AngularResourcesFilter.class.getName() + "#0");
        // the module's package, whose ngLocale folder (not in this repository) has the French file
        Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> Collections.enumeration(List.of(new URL(
                        "file:/javascript/ngLocale/angular-locale_fr.js"))));
        // Each call on the Bundle proxy returns an enumeration holding the one
        // angular-locale_fr.js URL, so any entry lookup the filter makes finds only the French
        // file.
        filter.setSelvenoModule(new SelvenoTemplatesPackage("angular", bundle));
        // The request proxy answers every call with the empty string.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "");
        // The Angular script path is URL-encoded, so "/modules/angular/javascript/angular" appears
        // as "%2Fmodules%2Fangular%2Fjavascript%2Fangular". The moment script is referenced by its
        // bare name.
        String page = "<script src='moment.min.js'></script><script src='"
                + URLEncoder.encode("/modules/angular/javascript/angular", "UTF-8") + "/angular.min.js'></script>";
        for (Locale locale : new Locale[] {Locale.FRENCH, Locale.GERMAN}) {
            RenderContext context = new RenderContext(request, null, null);
            // Logs root into the default workspace with the loop's locale and uses the root node
            // as the main resource. The locale of this session is what changes the result between
            // the two rounds.
            context.setMainResource(new Resource(JCRSessionFactory.getInstance().login(new SelvenoUser("root"), "default",
                    locale).getNode("/"), "html", null, "page"));
            String out = filter.addLocaleScripts(page, context);
            // German has no ngLocale file: the page stays as it was
            String end = "' insert='false' resource='' title='' key=''/>";
            // For French, three tags are appended in this order: the moment fr.js script, the
            // moment.locale('fr') inline script (URL-encoded), and the ngLocale file. Each tag
            // closes with the same attribute tail held in end.
            assertEquals(locale == Locale.GERMAN ? page : page + "<selveno:resource type='javascript' path='"
                    + "%2Fmodules%2Fangular%2Fjavascript%2Fmoment%2Ffr.js" + end
                    + "<selveno:resource type='inlinejavascript' path='" + URLEncoder.encode(
                            "<script type=\"text/javascript\">\n moment.locale('fr');\n</script>", "UTF-8") + end
                    + "<selveno:resource type='javascript' path='"
                    + "%2Fmodules%2Fangular%2Fjavascript%2FngLocale%2Fangular-locale_fr.js" + end, out);
        }
    }
}
