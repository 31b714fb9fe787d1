/*
 * Checks on the source host what the journal records when live content changes and how journals
 * are listed. It also checks which parts depend on a site having the module installed: the
 * start-up scan of allowed paths, the UGC filter, and dropping the journal once the module is
 * removed. Finally it runs the workflow step that publishes a configuration and the choice list
 * that offers configurations. Hosts and sites come from RemotePublicationTest's helpers, and each
 * step waits with awaitJournal until its events are journalled before it checks them.
 */
package org.selveno.modules.remotepublish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.kie.api.runtime.process.WorkItem;
import org.kie.api.runtime.process.WorkItemManager;
import org.selveno.modules.remotepublish.filter.RemotePublicationUGCFilter;
import org.selveno.modules.remotepublish.initializers.RemotePublicationInitializers;
import org.selveno.modules.remotepublish.jbpm.custom.ExecuteRemotePublish;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.workflow.WorkflowVariable;

/** What the source journals of the live changes, how it is inspected, and the parts that hang on enabled sites. */
class JournalTest {

    @BeforeAll
    static void hosts() throws Exception {
        // Reuses the shared hosts and session of RemotePublicationTest, then creates the zeta site
        // on both servers and waits for its first journal rows.
        RemotePublicationTest.hosts();
        RemotePublicationTest.sites("zeta");
    }

    /** The entries journalled for the site after the time, as "label path detail". */
    private static List<String> entriesSince(long since) throws Exception {
        List<String> entries = new ArrayList<>();
        JSONArray journals = RemotePublishUtils.getJournalEntries("/sites/zeta", since, 0, 100);
        for (int i = 0; i < journals.length(); i++) {
            // Index 0 of each journal row is the key that getEntryDetails takes to list that
            // journal's entries.
            JSONArray details = RemotePublishUtils.getEntryDetails(journals.getJSONArray(i).get(0).toString(), 0, 100);
            for (int j = 0; j < details.length(); j++) {
                JSONArray entry = details.getJSONArray(j);
                // A detail row holds the path at index 1, the label at 2 and the detail at 3; an
                // empty detail leaves a trailing space, as in "Property removed
                // /sites/zeta/home/news/title ".
                entries.add(entry.get(2) + " " + entry.get(1) + " " + entry.get(3));
            }
        }
        return entries;
    }

    private static void live(String script) throws Exception {
        // published (content made or changed in live is its own, not journalled)
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // The default branch removes the contact page, so "remove" only works once "add" has
            // created it.
            switch (script) {
                case "add":
                    session.getNode("/sites/zeta/home").addNode("contact", "jnt:page").setProperty("title", "Contact");
                    break;
                case "change":
                    session.getNode("/sites/zeta/home/about").setProperty("title", "About us");
                    session.getNode("/sites/zeta/home/news").getProperty("title").remove();
                    break;
                case "move":
                    session.move("/sites/zeta/home/news", "/sites/zeta/home/about/news");
                    break;
                default:
                    session.getNode("/sites/zeta/home/contact").remove();
            }
            session.save();
            return null;
        });
        // The edits above were saved in the default workspace; this publish of home over HTTP is
        // what brings them to live.
        Hosts.post(Hosts.source, "/cms/render/default/en/sites/zeta/home.publish.do", "");
    }

    @Test
    void liveChangesAreJournalledAndInspected() throws Exception {
        // Lets zeta's initial rows settle before the start time is taken, so entriesSince sees
        // only the four changes below.
        long rows = RemotePublicationTest.awaitJournal("/sites/zeta", 0);
        long since = System.currentTimeMillis();
        for (String change : new String[] {"add", "change", "move", "remove"}) {
            live(change);
            // Each change is fully journalled before the next one starts, because the wait needs a
            // row count different from the one it was given.
            rows = RemotePublicationTest.awaitJournal("/sites/zeta", rows);
        }
        List<String> entries = entriesSince(since);
        assertTrue(entries.contains("Node added /sites/zeta/home/contact jnt:page"), entries.toString());
        assertTrue(entries.contains("Property added /sites/zeta/home/contact/title Contact"), entries.toString());
        assertTrue(entries.contains("Property changed /sites/zeta/home/about/title About us"), entries.toString());
        assertTrue(entries.contains("Property removed /sites/zeta/home/news/title "), entries.toString());
        // A move is matched by prefix because its detail carries more than the old path; that
        // detail must name the old path as srcAbsPath.
        assertTrue(entries.stream().anyMatch(entry -> entry.startsWith("Node moved /sites/zeta/home/about/news ")
                && entry.contains("srcAbsPath -> /sites/zeta/home/news")), entries.toString());
        assertTrue(entries.contains("Node removed /sites/zeta/home/contact "), entries.toString());
        assertFalse(entries.stream().anyMatch(entry -> entry.contains("Node added /sites/zeta/home/about/news")),
                "a move is one entry: " + entries);

        JSONArray journals = RemotePublishUtils.getJournalsInformation();
        boolean listed = false;
        for (int i = 0; i < journals.length(); i++) {
            // Fields 0 and 3 of a listed journal are its base path and language, so zeta must
            // appear with "en".
            listed |= "/sites/zeta".equals(journals.getJSONArray(i).getString(0))
                    && "en".equals(journals.getJSONArray(i).getString(3));
        }
        assertTrue(listed, journals.toString());
    }

    @Test
    void onlyEnabledSitesAreJournalled() throws Exception {
        JournalService journal = JournalService.getInstance();
        assertTrue(journal.getAllowedPathsForRemotePublication().contains("/sites/zeta"));
        // The start-up scan finds the sites that have the module.
        journal.getAllowedPathsForRemotePublication().remove("/sites/zeta");
        journal.start();
        assertTrue(journal.getAllowedPathsForRemotePublication().contains("/sites/zeta"));

        // Runs the filter on zeta's live home page with a context for root; afterwards the context
        // must report UGC as disabled.
        RenderContext renderContext = new RenderContext(null, null, new SelvenoUser("root"));
        RemotePublicationUGCFilter filter = (RemotePublicationUGCFilter) SpringContextSingleton
                .getBeanInModulesContext("remotePublicationUGCFilter");
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            try {
                filter.prepare(renderContext, new Resource(session.getNode("/sites/zeta/home"), "html", null, "page"),
                        null);
            } catch (Exception e) {
                throw new javax.jcr.RepositoryException(e);
            }
            return null;
        });
        assertFalse(renderContext.isUgcEnabled());

        // Without the module the site is no longer journalled and its journal is dropped.
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            // Replacing the installed modules with "other" in live takes the module off the site.
            session.getNode("/sites/zeta").setProperty("j:installedModules", new String[] {"other"});
            session.save();
            return null;
        });
        // The listener leaves the site out first, then drops its journal.
        java.util.function.BooleanSupplier journalled = () -> journal.getAllowedPathsForRemotePublication()
                .contains("/sites/zeta") || journal.getJournalInfos().stream()
                .anyMatch(info -> "/sites/zeta".equals(info.getBasePath()));
        // Polls up to 100 times, 100 ms apart, until zeta is neither allowed nor has a journal,
        // then asserts each condition on its own so that a failure shows which one remains.
        for (int i = 0; i < 100 && journalled.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertFalse(journal.getAllowedPathsForRemotePublication().contains("/sites/zeta"));
        assertFalse(journal.getJournalInfos().stream().anyMatch(info -> "/sites/zeta".equals(info.getBasePath())));
    }

    @Test
    void workflowStepPublishesAndChoiceListListsConfigurations() throws Exception {
        RemotePublicationTest.sites("eta");
        // Creates the only configuration for eta, which the choice list must then offer.
        assertTrue(RemotePublicationTest.handler().create(RemotePublicationTest.form("eta", "eta", "root1234"),
                RemotePublicationTest.renderContext, RemotePublicationTest.messages()));
        String id = RemotePublicationTest.session.getNode("/remotePublications/eta").getIdentifier();

        // With the context node under /sites/eta, the list holds exactly one choice: the eta
        // configuration, shown by its name and valued by its node identifier.
        List<ChoiceListValue> choices = ((RemotePublicationInitializers) SpringContextSingleton
                .getBeanInModulesContext("remotePublicationInitializers")).getChoiceListValues(null, null, null,
                Locale.ENGLISH, Map.of("contextNode", RemotePublicationTest.session.getNode("/sites/eta/home")));
        assertEquals(1, choices.size());
        assertEquals("eta", choices.get(0).getDisplayName());
        assertEquals(id, choices.get(0).getValue().getString());

        // As the workflow engine calls its step: the work item holds the configuration to run.
        List<Long> completed = new ArrayList<>();
        // getParameter answers the configuration id wrapped in a WorkflowVariable; every other
        // method answers 7L, so the item's id is 7.
        WorkItem item = (WorkItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WorkItem.class},
                (proxy, method, args) -> method.getName().equals("getParameter") ? new WorkflowVariable(id) : 7L);
        // Every call on the manager records its first argument, so completing work item 7 leaves
        // exactly [7].
        WorkItemManager manager = (WorkItemManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WorkItemManager.class}, (proxy, method, args) -> completed.add((Long) args[0]));
        ((ExecuteRemotePublish) SpringContextSingleton.getBeanInModulesContext("executeRemotePublish"))
                .executeWorkItem(item, manager);
        assertEquals(List.of(7L), completed);
        // The step's run must produce a successful first execution result for eta, after which the
        // target serves eta's about page.
        RemotePublicationTest.awaitResult("/remotePublications/eta", 1);
        assertEquals(200, Hosts.status(Hosts.target, "/cms/render/live/en/sites/eta/home/about.html"));
    }
}
