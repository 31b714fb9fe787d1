package org.selveno.modules.remotepublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.remotepublish.webflow.RemotePublication;
import org.selveno.modules.remotepublish.webflow.RemotePublicationFlowHandler;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.binding.message.DefaultMessageContext;
import org.springframework.context.MessageSource;

/**
 * Publication from this JVM's host to a second host: the settings screen's handler (as its flow calls it) creates
 * the configuration and runs it; the journalled changes of the source site then stand on the target.
 */
class RemotePublicationTest {

    private static JCRSessionWrapper session;
    private static RenderContext renderContext;

    @BeforeAll
    static void hosts() throws Exception {
        Hosts.start();
        // The settings screen runs in a request of its signed-in user.
        JCRSessionFactory.getInstance().setCurrentUser(new SelvenoUser("root"));
        session = JCRSessionFactory.getInstance().login(new SelvenoUser("root"), "default", Locale.ENGLISH);
        renderContext = new RenderContext(null, null, new SelvenoUser("root"));
        renderContext.setMainResource(new Resource(session.getNode("/sites/acme"), "html", "default", "page"));
        renderContext.setSite((JCRSiteNode) session.getNode("/sites/acme"));
    }

    /** The messages of a flow, resolved in the module's bundle. */
    static DefaultMessageContext messages() {
        return new DefaultMessageContext((MessageSource) SpringContextSingleton.getBeanInModulesContext("messageSource"));
    }

    static RemotePublicationFlowHandler handler() {
        return (RemotePublicationFlowHandler) SpringContextSingleton
                .getBeanInModulesContext("remotePublicationFlowHandler");
    }

    /** Waits until the site's journal has had no new rows for a while, and answers how many it has. */
    static long awaitJournal(long rowsBefore) throws Exception {
        long rows = rowsBefore;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - stableSince < 1500 || rows == rowsBefore) {
            Thread.sleep(100);
            long now = JournalService.getInstance().getJournalInfos().stream()
                    .filter(info -> "/sites/acme".equals(info.getBasePath()))
                    .mapToLong(JournalInfo::getEventCount).sum();
            if (now != rows) {
                rows = now;
                stableSince = System.currentTimeMillis();
            }
        }
        return rows;
    }

    /** Waits for the configuration's n-th execution result and answers its details. */
    static JSONObject awaitResult(String configuration, int n) throws Exception {
        for (int i = 0; i < 300; i++) {
            session.refresh(false);
            List<JCRNodeWrapper> results = new ArrayList<>();
            for (JCRNodeWrapper child : session.getNode(configuration).getNodes()) {
                if (child.isNodeType("jnt:remotePublicationExecutionResults")) {
                    results.add(child);
                }
            }
            if (results.size() >= n) {
                JCRNodeWrapper result = results.get(n - 1);
                assertEquals("success", result.getProperty("status").getString(),
                        result.getProperty("details").getString());
                return new JSONObject(result.getProperty("details").getString());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No execution result " + n);
    }

    @Test
    void publishesJournalledChanges() throws Exception {
        long rows = awaitJournal(0);
        RemotePublicationFlowHandler handler = handler();
        RemotePublication rp = handler.initRemotePublication((JCRSiteNode) session.getNode("/sites/acme"));
        rp.setName("target");
        rp.setRemoteUrl(Hosts.target);
        rp.setRemotePath("/sites/acme");
        rp.setRemoteUser("root");
        rp.setRemotePassword("root1234");
        rp.setTestSettings(true);
        DefaultMessageContext messages = messages();
        assertTrue(handler.create(rp, renderContext, messages), messages.getAllMessages()[0].getText());
        String id = session.getNode("/remotePublications/target").getIdentifier();

        handler.execute(id, renderContext, messages);
        JSONObject first = awaitResult("/remotePublications/target", 1);
        assertEquals(3, first.getInt("nodesAdded"), first.toString());
        assertTrue(Hosts.get(Hosts.target, "/cms/render/live/en/sites/acme/home/about.html").contains("About us"));

        session.refresh(false);
        session.getNode("/sites/acme/home/about").setProperty("title", "About the company");
        session.getNode("/sites/acme/home").addNode("contact", "jnt:page").setProperty("title", "Contact");
        session.getNode("/sites/acme/home/news").remove();
        session.save();
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/acme/home.publish.do", "");
        awaitJournal(rows);

        handler.execute(id, renderContext, messages);
        JSONObject second = awaitResult("/remotePublications/target", 2);
        assertTrue(Hosts.get(Hosts.target, "/cms/render/live/en/sites/acme/home/about.html")
                .contains("About the company"), second.toString());
        assertEquals(200, Hosts.status(Hosts.target, "/cms/render/live/en/sites/acme/home/contact.html"));
        assertEquals(404, Hosts.status(Hosts.target, "/cms/render/live/en/sites/acme/home/news.html"));

        handler.execute(id, renderContext, messages);
        JSONObject third = awaitResult("/remotePublications/target", 3);
        assertEquals(0, third.getInt("logEntriesCount"), third.toString());
    }
}
