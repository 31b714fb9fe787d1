package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.es;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.system;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.waitUntil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.rules.FlushCacheOnNodeBackgroundAction;

/**
 * The live workspace: a publication reaches its documents (a component or a page made again included, also once edit
 * moved its sub-node out), and so does a change of visibility.
 */
class LiveIT {

    @Test
    void publishedPagesAndVisibilityChangesAreIndexedInLive() throws Exception {
        BehindTheLicenceCheck.start();
        BehindTheLicenceCheck.indexSite("iota");
        String site = system(session -> session.getNode("/sites/iota").getIdentifier());
        JCRPublicationService.getInstance().publish(site, "default", "live");
        waitUntil("the published pages indexed", () -> live("iota") == 2);
        // a component removed and made again in edit (another identifier): its page's publication indexes its words
        system(session -> {
            session.getNode("/sites/iota/home/intro").remove();
            session.getNode("/sites/iota/home").addNode("intro", "jnt:bigText").setProperty("text", "Harbour cranes");
            session.save();
            return null;
        });
        JCRPublicationService.getInstance().publish(system(session -> session.getNode("/sites/iota/home")
                .getIdentifier()), "default", "live");
        waitUntil("the new words indexed in live", () -> es("POST", "/selveno__en__read/_search", "{\"query\":{\"bool\":"
                + "{\"filter\":[{\"term\":{\"jgql:workspace\":\"live\"}}]}}}").toString().contains("Harbour cranes"));
        // a page removed and made again in edit, published by itself: live holds it once, with its new words alone
        system(session -> {
            session.getNode("/sites/iota/contact").remove();
            session.getNode("/sites/iota").addNode("contact", "jnt:page").addNode("address", "jnt:bigText")
                    .setProperty("text", "Quay side");
            session.save();
            return null;
        });
        JCRPublicationService.getInstance().publish(system(session -> session.getNode("/sites/iota/contact")
                .getIdentifier()), "default", "live");
        waitUntil("the page's new words alone indexed in live", () -> {
            String found = es("POST", "/selveno__en__read/_search", "{\"query\":{\"bool\":{\"filter\":[{\"match\":"
                    + "{\"jgql:originSite\":\"iota\"}},{\"term\":{\"jgql:workspace\":\"live\"}}]}}}").toString();
            return found.contains("Quay side") && !found.contains("Main street") && live("iota") == 2;
        });
        // the page again, once edit moved its sub-node out: live holds it once, the sub-node at its new path
        String contact = system(session -> {
            session.move("/sites/iota/contact/address", "/sites/iota/home/address");
            session.getNode("/sites/iota/contact").remove();
            session.getNode("/sites/iota").addNode("contact", "jnt:page").addNode("map", "jnt:bigText")
                    .setProperty("text", "Dock gates");
            session.save();
            return session.getNode("/sites/iota/contact").getIdentifier();
        });
        JCRPublicationService.getInstance().publish(contact, "default", "live");
        assertEquals(contact + " true false", JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live",
                session -> session.getNode("/sites/iota/contact").getIdentifier() + " " + session.nodeExists(
                        "/sites/iota/home/address") + " " + session.nodeExists("/sites/iota/contact[2]")));
        waitUntil("the page's new words indexed once in live", () -> es("POST", "/selveno__en__read/_search",
                "{\"query\":{\"bool\":{\"filter\":[{\"match\":{\"jgql:originSite\":\"iota\"}},{\"term\":"
                + "{\"jgql:workspace\":\"live\"}}]}}}").toString().contains("Dock gates") && live("iota") == 2);

        es("POST", "/selveno__en__write/_delete_by_query?refresh=true", "{\"query\":{\"bool\":{\"filter\":["
                + "{\"match\":{\"jgql:originSite\":\"iota\"}},{\"term\":{\"jgql:workspace\":\"live\"}}]}}}");
        // the visibility listener: a cache flush for a change of visibility indexes the node in live
        SpringContextSingleton.getInstance().getContext().publishEvent(
                new FlushCacheOnNodeBackgroundAction.CacheFlushedEvent(this, "visibilityChange", "/sites/iota/home"));
        waitUntil("the page indexed again in live", () -> live("iota") == 1);
    }

    private static int live(String siteKey) throws Exception {
        es("POST", "/selveno__en__read/_refresh", null);
        JSONObject count = es("POST", "/selveno__en__read/_count", "{\"query\":{\"bool\":{\"filter\":["
                + "{\"match\":{\"jgql:originSite\":\"" + siteKey + "\"}},{\"term\":{\"jgql:workspace\":\"live\"}}]}}}");
        return count.getInt("count");
    }
}
