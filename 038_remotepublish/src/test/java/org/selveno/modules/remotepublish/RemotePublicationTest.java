/*
 * Runs remote publication end to end between the two hosts. Configurations are created, updated,
 * run, compared, force-published and deleted through the settings screen's handler bean. Each
 * outcome is read back from the configuration's execution result nodes and from pages the target
 * serves. Shared helpers set up a site on both servers, wait for the source's journal to settle
 * (awaitJournal) and wait for the n-th execution result (awaitResult), so every run starts from
 * journalled changes and every check waits for its run. hosts() must run first, because it sets
 * the session and render context that the handler calls take.
 */
package org.selveno.modules.remotepublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java.io.StringReader;

import javax.mail.internet.MimeMessage;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.util.ISO8601;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.commons.encryption.EncryptionUtils;
import org.selveno.modules.remotepublish.webflow.NodeSelection;
import org.selveno.modules.remotepublish.webflow.RemotePublication;
import org.selveno.modules.remotepublish.webflow.RemotePublicationFlowHandler;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.binding.message.DefaultMessageContext;
import org.springframework.context.MessageSource;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * Publication from this JVM's host to a second host: the settings screen's handler (as its flow calls it) creates
 * the configuration and runs it; the journalled changes of the source site then stand on the target.
 */
class RemotePublicationTest {

    /**
     * Root's session on the default workspace, shared by every test here and in JournalTest; it is
     * refreshed before reads so it sees what the handler and its jobs saved.
     */
    static JCRSessionWrapper session;
    static RenderContext renderContext;

    @BeforeAll
    static synchronized void hosts() throws Exception {
        // Returns at once after the first call, so both test classes can call it.
        if (session != null) {
            return;
        }
        Hosts.start();
        // The settings screen runs in a request of its signed-in user.
        JCRSessionFactory.getInstance().setCurrentUser(new SelvenoUser("root"));
        session = JCRSessionFactory.getInstance().login(new SelvenoUser("root"), "default", Locale.ENGLISH);
        renderContext = new RenderContext(null, null, new SelvenoUser("root"));
        // Every handler call uses this render context, based on /sites/acme as main resource and
        // site, whichever site the configuration publishes.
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
        return awaitJournal("/sites/acme", rowsBefore);
    }

    static long awaitJournal(String basePath, long rowsBefore) throws Exception {
        long rows = rowsBefore;
        long stableSince = System.currentTimeMillis();
        long giveUp = stableSince + 60000;
        // Loops until the count has differed from rowsBefore and then stayed unchanged for 1.5 s.
        // For example, with rowsBefore 5 and a count of 9 first seen at 0.3 s that stays at 9, the
        // method returns 9 at about 1.8 s. After 60 s it fails, even if rows were still arriving.
        while (System.currentTimeMillis() - stableSince < 1500 || rows == rowsBefore) {
            if (System.currentTimeMillis() > giveUp) {
                throw new AssertionError("Nothing journalled for " + basePath);
            }
            Thread.sleep(100);
            // The count is the sum of event counts over every journal whose base path matches, so
            // several journals with that base path add up.
            long now = JournalService.getInstance().getJournalInfos().stream()
                    .filter(info -> basePath.equals(info.getBasePath()))
                    .mapToLong(JournalInfo::getEventCount).sum();
            if (now != rows) {
                rows = now;
                stableSince = System.currentTimeMillis();
            }
        }
        return rows;
    }

    /** A configuration of the site to the same site on the target, as the settings screen fills it. */
    static RemotePublication form(String site, String name, String password) throws Exception {
        // Starts from the handler's own initial form for the site, then fills what the screen asks
        // for: the target host's URL, the same site path on the target, and the root user.
        RemotePublication rp = handler().initRemotePublication((JCRSiteNode) session.getNode("/sites/" + site));
        rp.setName(name);
        rp.setRemoteUrl(Hosts.target);
        rp.setRemotePath("/sites/" + site);
        rp.setRemoteUser("root");
        rp.setRemotePassword(password);
        return rp;
    }

    /** The site on both servers (the source's with the module and pages, published), its journal written. */
    static void sites(String site) throws Exception {
        // The root element's name is the site key, which Hosts.site reads up to the first space;
        // the target gets the bare site, the source gets home with its about and news pages.
        String root = "<" + site + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:defaultLanguage='en' j:installedModules='remotepublish'";
        Hosts.site(Hosts.target, root + "/>");
        Hosts.site(Hosts.source, root + "><home jcr:primaryType='jnt:page' title='Home'><about jcr:primaryType="
                + "'jnt:page' title='About'/><news jcr:primaryType='jnt:page' title='News'/></home></" + site + ">");
        // The wait starts from zero rows, so it relies on the source's publish journalling the new
        // pages.
        awaitJournal("/sites/" + site, 0);
    }

    /** The site on both servers and a configuration of its name, run once; answers the configuration's identifier. */
    static String publishedOnce(String site) throws Exception {
        sites(site);
        // The configuration is named after the site and is created without a settings test; its
        // first run must succeed before the id is returned.
        assertTrue(handler().create(form(site, site, "root1234"), renderContext, messages()));
        String id = session.getNode("/remotePublications/" + site).getIdentifier();
        handler().execute(id, renderContext, messages());
        awaitResult("/remotePublications/" + site, 1);
        return id;
    }

    /** Waits for the configuration's n-th execution result and answers its details. */
    static JSONObject awaitResult(String configuration, int n) throws Exception {
        for (int i = 0; i < 300; i++) {
            // refresh(false) drops this session's unsaved changes and lets it see the result nodes
            // saved by the run.
            session.refresh(false);
            List<JCRNodeWrapper> results = new ArrayList<>();
            for (JCRNodeWrapper child : session.getNode(configuration).getNodes()) {
                if (child.isNodeType("jnt:remotePublicationExecutionResults")) {
                    results.add(child);
                }
            }
            // Results are kept in child order, so the n-th one (counted from 1) belongs to the
            // n-th run; each try waits 100 ms, for up to 300 tries (about 30 s).
            if (results.size() >= n) {
                JCRNodeWrapper result = results.get(n - 1);
                // A failed run fails the test here, with the run's details as the message.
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
        // Keeps acme's journal count from before any run, so the wait after the edits below can
        // tell when new rows have arrived.
        long rows = awaitJournal(0);
        RemotePublicationFlowHandler handler = handler();
        RemotePublication rp = form("acme", "target", "root1234");
        // create asks the target before saving; if create fails, its first message explains why.
        rp.setTestSettings(true);
        DefaultMessageContext messages = messages();
        assertTrue(handler.create(rp, renderContext, messages), messages.getAllMessages()[0].getText());
        String id = session.getNode("/remotePublications/target").getIdentifier();

        handler.execute(id, renderContext, messages);
        JSONObject first = awaitResult("/remotePublications/target", 1);
        assertEquals(3, first.getInt("nodesAdded"), first.toString());
        assertTrue(Hosts.get(Hosts.target, "/cms/render/live/en/sites/acme/home/about.html").contains("About us"));

        session.refresh(false);
        // A change, an addition and a removal, saved in the default workspace and published from
        // home, give the second run three kinds of change to replay.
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
        assertTrue(Hosts.get(Hosts.target, "/cms/render/live/en/sites/acme/home/contact.html").contains(">Contact<"));
        assertEquals(404, Hosts.status(Hosts.target, "/cms/render/live/en/sites/acme/home/news.html"));

        // A run with nothing journalled since the previous run replays no entries.
        handler.execute(id, renderContext, messages);
        JSONObject third = awaitResult("/remotePublications/target", 3);
        assertEquals(0, third.getInt("logEntriesCount"), third.toString());
    }

    @Test
    void wrongTargetPasswordIsReported() throws Exception {
        // With testSettings on, create asks the target, which refuses the wrong password with 401;
        // create then answers false, reports the status in its message and saves no node.
        RemotePublication rp = form("acme", "wrong", "not-the-password");
        rp.setTestSettings(true);
        DefaultMessageContext messages = messages();
        assertFalse(handler().create(rp, renderContext, messages));
        assertEquals("Remote publication failed: 401Unauthorized", messages.getAllMessages()[0].getText());
        assertFalse(session.nodeExists("/remotePublications/wrong"));
    }

    @Test
    void replacingTheJournalMovesTheLastReplay() throws Exception {
        sites("beta");
        RemotePublication rp = form("beta", "beta", "root1234");
        // Asks for a new journal when the configuration is created. The test waits up to 30 s for
        // the configuration's lastReplay, which must equal the lastReplay that the target's
        // prepare-replay form reports for the site's source identifier, parsed from ISO 8601 to
        // milliseconds.
        rp.setRegenerateJournal(true);
        assertTrue(handler().create(rp, renderContext, messages()));
        JCRNodeWrapper config = session.getNode("/remotePublications/beta");
        for (int i = 0; i < 300 && !config.hasProperty("lastReplay"); i++) {
            Thread.sleep(100);
            session.refresh(false);
        }
        JSONObject target = new JSONObject(Hosts.form(Hosts.target, "/cms/render/live/en/sites/beta.preparereplay.do",
                "sourceUuid", session.getNode("/sites/beta").getIdentifier(), "getLastReplay", "true").body());
        assertEquals(config.getProperty("lastReplay").getLong(),
                ISO8601.parse(target.getString("lastReplay")).getTimeInMillis());

        handler().execute(config.getIdentifier(), renderContext, messages());
        JSONObject result = awaitResult("/remotePublications/beta", 1);
        // After the journal is replaced, the first run still adds the site's three nodes, and the
        // news page is served by the target.
        assertEquals(3, result.getInt("nodesAdded"), result.toString());
        assertEquals(200, Hosts.status(Hosts.target, "/cms/render/live/en/sites/beta/home/news.html"));
    }

    @Test
    void compareForceAndHistory() throws Exception {
        String id = publishedOnce("epsilon");

        // Changes about's title as the system user and returns the node's identifier, which is
        // kept for the force publication below.
        String about = JCRTemplate.getInstance().doExecuteWithSystemSession(edit -> {
            edit.getNode("/sites/epsilon/home/about").setProperty("title", "About (republished)");
            edit.save();
            return edit.getNode("/sites/epsilon/home/about").getIdentifier();
        });
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/epsilon/home/about.publish.do", "");
        // A new NodeSelection compares the whole site ("site" is its default scope); only about
        // differs, by hash.
        handler().compare(new NodeSelection(), id, renderContext, messages());
        JSONArray differences = awaitResult("/remotePublications/epsilon", 2).getJSONArray("compare");
        assertEquals(1, differences.length(), differences.toString());
        assertEquals("HASH_NOT_EQUALS", differences.getJSONObject(0).getString("compareType"));
        assertEquals("/sites/epsilon/home/about", differences.getJSONObject(0).getString("compareRemotePath"));
        // The result is stored just before the job ends.
        String running = "";
        // Thread.sleep is in the loop's update step, so every try after the first waits 100 ms,
        // for up to 100 tries.
        for (int i = 0; i < 100 && !running.equals("{\"compareJobRunning\":false}"); i++, Thread.sleep(100)) {
            running = Hosts.post(Hosts.source, "/cms/render/default/en/sites/epsilon.checkCompareJob.do", "").body();
        }
        assertEquals("{\"compareJobRunning\":false}", running);
        NodeSelection news = new NodeSelection();
        // A subTree scope on the news path compares only that branch, where nothing changed.
        news.setComparisonScope("subTree");
        news.setPath("/sites/epsilon/home/news");
        handler().compare(news, id, renderContext, messages());
        assertEquals(0, awaitResult("/remotePublications/epsilon", 3).getJSONArray("compare").length());

        // Published anew from a backup: the node is sent whole and the target keeps no backup.
        handler().forceRemotePublication(id, new String[] {about}, renderContext, messages());
        // Waits up to 30 s for a journal entry mentioning Backup before running, so that the run
        // carries the forced node.
        for (int i = 0; i < 300 && !RemotePublishUtils.getJournalEntries("/sites/epsilon", 0, 0, 1000).toString()
                .contains("Backup"); i++) {
            Thread.sleep(100);
        }
        handler().execute(id, renderContext, messages());
        awaitResult("/remotePublications/epsilon", 4);
        String home = Hosts.get(Hosts.target, "/cms/render/live/en/sites/epsilon/home.html");
        // The target's home page must list about and no node whose name contains "backup-".
        assertTrue(home.contains(">about<") && !home.contains("backup-"), home);
        assertTrue(Hosts.get(Hosts.target, "/cms/render/live/en/sites/epsilon/home/about.html")
                .contains("About (republished)"));

        RemotePublication rp = handler().loadRemotePublication(id, renderContext);
        // Fills rp's executions from the configuration's history; after clearing with "all",
        // loading the same page gives an empty list.
        handler().loadHistory(rp, "1", "0", renderContext);
        assertEquals(1, rp.getExecutions().size());
        assertEquals("success", rp.getExecutions().get(0).getStatus());
        handler().clearHistory(rp, "all", null, null, renderContext);
        handler().loadHistory(rp, "1", "0", renderContext);
        assertEquals(0, rp.getExecutions().size());
    }

    @Test
    void updateAndDeleteConfigurations() throws Exception {
        assertTrue(handler().create(form("acme", "staging", "secret"), renderContext, messages()));
        RemotePublication rp = handler().loadRemotePublication(
                session.getNode("/remotePublications/staging").getIdentifier(), renderContext);
        rp.setRemoteUser("publisher");
        // A Quartz expression with second 0, minute 30, hour 2 and any day, which is a daily run
        // at 02:30.
        rp.setSchedule("0 30 2 * * ?");
        assertTrue(handler().update(rp, renderContext, messages()));
        session.refresh(false);
        assertEquals("publisher", session.getNode("/remotePublications/staging").getProperty("remoteUser").getString());
        // The stored password is encrypted; after the update, decrypting it still gives "secret".
        assertEquals("secret", EncryptionUtils.passwordBaseDecrypt(
                session.getNode("/remotePublications/staging").getProperty("remotePassword").getString()));
        assertTrue(handler().getRemotePublications(renderContext, true).stream()
                .anyMatch(publication -> "staging".equals(publication.getName())));

        handler().delete(rp.getId(), renderContext, messages());
        session.refresh(false);
        assertFalse(session.nodeExists("/remotePublications/staging"));
    }

    @Test
    void refusedDefinitionsAreMailedToTheAdministrator() throws Exception {
        sites("theta");
        // Created without a settings test, so the refusal below comes from the run and not from
        // create.
        assertTrue(handler().create(form("theta", "theta", "root1234"), renderContext, messages()));
        // Content of a node type that only the source knows, published.
        JCRTemplate.getInstance().doExecuteWithSystemSession(edit -> {
            try {
                // Registers the node type in the source's repository only, through the real JCR
                // session under the wrapper, so the target does not know the type.
                CndImporter.registerNodeTypes(new StringReader("<test = 'http://example.org/test'>\n"
                        + "[test:sourceOnly] > nt:unstructured"), edit.getNode("/").getRealNode().getSession());
            } catch (Exception e) {
                throw new javax.jcr.RepositoryException(e);
            }
            edit.getNode("/sites/theta/home").addNode("widget", "test:sourceOnly");
            edit.save();
            return null;
        });
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/theta/home.publish.do", "");
        awaitJournal("/sites/theta", 0);

        DefaultMessageContext messages = messages();
        // The target refuses the run because of the unknown type. The flow's first message names
        // the type, and the source sends one mail to its mail.to recipient whose HTML body lists
        // the type in an li element.
        handler().execute(session.getNode("/remotePublications/theta").getIdentifier(), renderContext, messages);
        assertEquals("These node types are missing on the target: [\"test:sourceOnly\"]",
                messages.getAllMessages()[0].getText());
        MimeMessage[] mails = Hosts.mail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("admin@example.org", mails[0].getAllRecipients()[0].toString());
        assertTrue(mails[0].getSubject().startsWith("Remote publication of /sites/theta refused by "));
        assertTrue(GreenMailUtil.getBody(mails[0]).contains("<li>test:sourceOnly</li>"), GreenMailUtil.getBody(mails[0]));
    }

    @Test
    void pagesAddedInOnePublicationAreReplayedInTheSourcesOrder() throws Exception {
        String id = publishedOnce("kappa");
        long rows = awaitJournal("/sites/kappa", 0);
        // Four pages are imported one by one under home; this import order is the order the target
        // must show.
        for (String page : new String[] {"spit", "marsh", "dune", "lagoon"}) {
            Hosts.post(Hosts.source, "/cms/render/default/en/sites/kappa/home.import.do", "<" + page
                    + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:page' title='" + page + "'/>");
        }
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/kappa/home.publish.do", "");
        rows = awaitJournal("/sites/kappa", rows);
        handler().execute(id, renderContext, messages());
        JSONObject result = awaitResult("/remotePublications/kappa", 2);
        // The run's result includes a comparison of source and target, which must find no
        // difference.
        assertEquals(0, result.getJSONArray("compare").length(), result.toString());
        assertEquals(List.of("spit", "marsh", "dune", "lagoon"), targetPages("kappa"));

        // a publication by identifier marks the source's node (j:published ...), which neither journal nor compare has
        JCRPublicationService.getInstance().publishByMainId(session.getNode("/sites/kappa/home/spit").getIdentifier(),
                "default", "live", null, true, null);
        awaitJournal("/sites/kappa", rows);
        handler().execute(id, renderContext, messages());
        result = awaitResult("/remotePublications/kappa", 3);
        assertEquals(0, result.getJSONArray("compare").length(), result.toString());

        // pages put between published ones, published with their parent
        rows = awaitJournal("/sites/kappa", rows);
        for (String page : new String[] {"reed", "cove"}) {
            Hosts.post(Hosts.source, "/cms/render/default/en/sites/kappa/home.import.do", "<" + page
                    + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:page' title='" + page + "'/>");
        }
        session.refresh(false);
        // orderBefore puts reed before marsh and cove before lagoon, between pages that already
        // stand on the target.
        session.getNode("/sites/kappa/home").orderBefore("reed", "marsh");
        session.getNode("/sites/kappa/home").orderBefore("cove", "lagoon");
        session.save();
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/kappa/home.publish.do", "");
        awaitJournal("/sites/kappa", rows);
        handler().execute(id, renderContext, messages());
        result = awaitResult("/remotePublications/kappa", 4);
        assertEquals(0, result.getJSONArray("compare").length(), result.toString());
        assertEquals(List.of("spit", "reed", "marsh", "dune", "cove", "lagoon"), targetPages("kappa"));
    }

    @Test
    void aMixinRemovedAtTheSourceLeavesTheTarget() throws Exception {
        String id = publishedOnce("lambda");
        long rows = awaitJournal("/sites/lambda", 0);
        session.refresh(false);
        // Two mixins are added and published; afterwards the target's rendering of about must
        // contain jmix:hiddenNode.
        session.getNode("/sites/lambda/home/about").addMixin("jmix:hiddenNode");
        session.getNode("/sites/lambda/home/about").addMixin("jmix:editorialContent");
        session.save();
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/lambda/home/about.publish.do", "");
        rows = awaitJournal("/sites/lambda", rows);
        handler().execute(id, renderContext, messages());
        awaitResult("/remotePublications/lambda", 2);
        assertTrue(Hosts.get(Hosts.target, "/cms/render/live/en/sites/lambda/home/about.html").contains("jmix:hiddenNode"));

        // Removing only one of the two mixins checks that the run takes it off the target and
        // keeps the other.
        session.getNode("/sites/lambda/home/about").removeMixin("jmix:hiddenNode");
        session.save();
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/lambda/home/about.publish.do", "");
        awaitJournal("/sites/lambda", rows);
        handler().execute(id, renderContext, messages());
        awaitResult("/remotePublications/lambda", 3);
        String about = Hosts.get(Hosts.target, "/cms/render/live/en/sites/lambda/home/about.html");
        assertTrue(about.contains("jmix:editorialContent") && !about.contains("jmix:hiddenNode"), about);
    }

    /** The names of the site's pages below home, in the target's live order. */
    static List<String> targetPages(String site) throws Exception {
        // Matches only these six page names, in the order they appear in the target's home page
        // HTML.
        java.util.regex.Matcher pages = java.util.regex.Pattern.compile(">(spit|reed|marsh|dune|cove|lagoon)<")
                .matcher(Hosts.get(Hosts.target, "/cms/render/live/en/sites/" + site + "/home.html"));
        List<String> order = new ArrayList<>();
        while (pages.find()) {
            order.add(pages.group(1));
        }
        return order;
    }

    /** The configuration's execution results. */
    static List<JCRNodeWrapper> results(String configuration) throws Exception {
        // Collects the same result nodes as awaitResult, without waiting and without checking
        // their status.
        session.refresh(false);
        List<JCRNodeWrapper> results = new ArrayList<>();
        for (JCRNodeWrapper child : session.getNode(configuration).getNodes()) {
            if (child.isNodeType("jnt:remotePublicationExecutionResults")) {
                results.add(child);
            }
        }
        return results;
    }

    @Test
    void scheduledPublicationRunsOnItsCron() throws Exception {
        sites("iota");
        RemotePublication rp = form("iota", "iota", "root1234");
        // Runs every second, starting at second 0; the loop below waits up to 30 s for the first
        // scheduled result.
        rp.setSchedule("0/1 * * * * ?");
        assertTrue(handler().create(rp, renderContext, messages()));
        for (int i = 0; i < 300 && results("/remotePublications/iota").isEmpty(); i++) {
            Thread.sleep(100);
        }
        JCRNodeWrapper first = results("/remotePublications/iota").get(0);
        // A run started by the scheduler is marked as scheduled.
        assertTrue(first.getProperty("scheduled").getBoolean());
        assertEquals("success", first.getProperty("status").getString(), first.getProperty("details").getString());
        assertEquals(200, Hosts.status(Hosts.target, "/cms/render/live/en/sites/iota/home/about.html"));

        // Without a schedule it runs no more.
        rp = handler().loadRemotePublication(session.getNode("/remotePublications/iota").getIdentifier(),
                renderContext);
        rp.setRemoteUser("root");
        // An empty schedule means none, so the update must stop the scheduled runs.
        rp.setSchedule("");
        assertTrue(handler().update(rp, renderContext, messages()));
        // Sleeps past any run already due, then waits until the scheduler is running no job, so
        // that a run already under way is not counted as a later one.
        Thread.sleep(1500);
        while (!ServicesRegistry.getInstance().getSchedulerService().getScheduler().getCurrentlyExecutingJobs()
                .isEmpty()) {
            Thread.sleep(100);
        }
        int runs = results("/remotePublications/iota").size();
        // At the old one-second schedule, 2.5 s would have added runs, so the count must stay the
        // same.
        Thread.sleep(2500);
        assertEquals(runs, results("/remotePublications/iota").size());
    }
}
