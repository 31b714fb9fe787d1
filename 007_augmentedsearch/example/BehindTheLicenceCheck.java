/*
 * Example: the host with 007_augmentedsearch, tried from behind its licence check. The licence is refused, so the
 * settings service never loads its connection; this starts the host (as ./start does), then does what the settings
 * service's start and setDbConnection do once the check passes (connection "augmentedsearch" of the connector
 * stand-in, Elasticsearch on 127.0.0.1:9561) and what the role manager of the platform holds (a role "reader" that
 * reads live). Each site key typed on the input is then added and indexed as the admin mutations addSite and
 * startIndex do past their check. Nothing else differs.
 *   java -cp 007_augmentedsearch/target/007_augmentedsearch-1.0-SNAPSHOT.jar:$(cat 007_augmentedsearch/target/classpath.txt) \
 *       007_augmentedsearch/example/BehindTheLicenceCheck.java
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.JCRTemplate;

public class BehindTheLicenceCheck {

    public static void main(String[] args) throws Exception {
        SelvenoHost host = SelvenoHost.start(null);
        BundleContext context = FrameworkUtil.getBundle(ESSettingsService.class).getBundleContext();
        ServiceTracker<?, ?> tracker = new ServiceTracker<>(context, context.createFilter(
                String.format(ESSettingsService.ELASTICSEARCH_DATABASE_CONNECTOR_FILTER, "augmentedsearch")), null);
        tracker.open();
        ESSettingsService settings = BundleUtils.getOsgiService(ESSettingsService.class, null);
        Method load = ESSettingsService.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(settings);
        ESSettings connection = settings.getSettings();
        connection.setEsConnectionId("augmentedsearch");
        settings.store(connection);
        load.invoke(settings);
        Field field = ESSettingsService.class.getDeclaredField("configuredTransportClientTracker");
        field.setAccessible(true);
        field.set(settings, tracker);
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            if (!session.nodeExists("/roles/reader")) {
                (session.nodeExists("/roles") ? session.getNode("/roles") : session.getRootNode().addNode("roles"))
                        .addNode("reader", "jnt:role").setProperty("j:permissionNames", new String[] {"jcr:read_live"});
                session.save();
            }
            return null;
        });
        FrameworkService.sendEvent("org/selveno/modules/augmented-search", Map.of("type", "transportClientServiceAvailable"), false);
        System.out.println("Serving on port " + host.getPort() + " with Augmented Search connected; type a site key to index it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String siteKey = in.readLine(); siteKey != null; siteKey = in.readLine()) {
            String key = siteKey.trim();
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                session.getNode("/sites/" + key).addMixin("jmix:augmentedSearchIndexableSite");
                if (!session.getNode("/sites/systemsite").hasNode("augmentedSearchErrors")) {
                    session.getNode("/sites/systemsite").addNode("augmentedSearchErrors", "jnt:augmentedSearchError");
                }
                session.save();
                return null;
            });
            BundleUtils.getOsgiService(ESService.class, null).reIndexUsingJob(key, null, true);
            System.out.println("Indexing " + key);
        }
        Thread.currentThread().join();
    }
}
