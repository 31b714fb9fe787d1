/*
 * Integration tests for search over the live workspace, run against the shared SearchHost. Before
 * any test, the site is published through an HTTP request, and the tests only query "live" after
 * that. Both paths helpers build criteria for one site, one language and one ALL_WORDS term,
 * search as a given user in a given workspace, and return the hit paths in result order. Index
 * changes reach search only after a delay, so every assertion on changed content first polls with
 * SearchHost.waitFor. The tests share the host and its content, so a test that changes roles or
 * languages puts them back.
 */
package org.selveno.modules.elasticsearch.indexer.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.elasticsearch.SearchHost;
import org.selveno.modules.elasticsearch.search.ESHit;
import org.selveno.modules.elasticsearch.search.ESSearchProvider;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.rules.FlushCacheOnNodeBackgroundAction;
import org.selveno.services.render.RenderContext;
import org.selveno.services.search.SearchCriteria;

/** The live workspace's index (filled on publication), re-indexing on a visibility change, and new site languages. */
class LiveIndexingIT {

    /**
     * Runs once for the class. The host must be started before any bean lookup, and the publish
     * call must answer 200, or no test can find anything in the live index.
     */
    @BeforeAll
    static void published() throws Exception {
        SearchHost.start();
        assertEquals(200, SearchHost.post("/cms/render/default/en/sites/acme.publish.do", ""));
    }

    private static List<String> paths(String workspace, String language, String term) {
        // Searches as "root", so access control hides nothing and only the workspace and the term
        // decide the hits.
        return paths(workspace, language, term, "root");
    }

    private static List<String> paths(String workspace, String language, String term, String user) {
        try {
            SearchCriteria criteria = new SearchCriteria();
            criteria.getSites().setValue("acme");
            criteria.getLanguages().setValue(language);
            criteria.getTerms().add(new SearchCriteria.Term(term, SearchCriteria.Term.MatchType.ALL_WORDS));
            // The render context is anchored at /sites/acme/home. The user passed here decides
            // which pages the provider may return.
            RenderContext context = SearchHost.renderContext("/sites/acme/home", user, Map.of());
            // The workspace is given to the provider only through the render context, so this line
            // picks the live or default index that is searched.
            context.setWorkspace(workspace);
            return ((ESSearchProvider) SearchHost.bean("ESSearchProvider")).search(criteria, context).getResults().stream()
                    .map(hit -> ((ESHit) hit).getPath()).collect(Collectors.toList());
        } catch (Exception e) {
            // Wraps checked exceptions so that these helpers can be called inside the waitFor
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void aVisibilityChangeIndexesTheNodeAgainInLive() throws Exception {
        // Publication may still be indexing when the test starts, so it waits for the one hit
        // before comparing the exact list.
        SearchHost.waitFor(() -> paths("live", "en", "elastic").size() == 1);
        assertEquals(List.of("/sites/acme/home"), paths("live", "en", "elastic"));
        // Reads the node's identifier with a system session. The delete below uses it as the
        // document id in the live English write index.
        String id = JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper s) -> s.getNode("/sites/acme/home").getIdentifier());
        ESSettingsService settings = SearchHost.bean("esSettingsService");
        // A refresh policy of "true" makes the deletion visible to the very next search, so the
        // empty result asserted next cannot race the index refresh.
        settings.getClient().prepareDelete("dx__content__live__en__write", "content", id).setRefreshPolicy("true").get();
        assertEquals(List.of(), paths("live", "en", "elastic"));

        ((VisibilityListener) SearchHost.bean("visibilityListener")).onApplicationEvent(
                new FlushCacheOnNodeBackgroundAction.CacheFlushedEvent(this, "visibilityChange", "/sites/acme/home"));
        // Only the visibility listener, fed a cache-flush event named "visibilityChange" for the
        // page, can bring the deleted document back. Waiting for one hit proves that the page was
        // indexed again.
        SearchHost.waitFor(() -> paths("live", "en", "elastic").size() == 1);
        assertEquals(List.of("/sites/acme/home"), paths("live", "en", "elastic"));
    }

    @Test
    void aReaderRoleThatNoLongerReadsLiveLetsNoGuestFindTheLivePage() throws Exception {
        // The guest starts by finding the news page in live, so the later empty result comes from
        // the role change alone.
        SearchHost.waitFor(() -> paths("live", "en", "quarterly", "guest").size() == 1);
        assertEquals(List.of("/sites/acme/news"), paths("live", "en", "quarterly", "guest"));
        try {
            // Leaves the reader role only "jcr:read_default". The guest then loses read access to
            // live content and must stop finding the page.
            readerPermissions("jcr:read_default");
            SearchHost.waitFor(() -> paths("live", "en", "quarterly", "guest").isEmpty());
            assertEquals(List.of(), paths("live", "en", "quarterly", "guest"));
        } finally {
            // Restored in a finally block and awaited, so the other tests see the original reader
            // role even when an assertion above fails.
            readerPermissions("jcr:read_live", "jcr:read_default");
            SearchHost.waitFor(() -> paths("live", "en", "quarterly", "guest").size() == 1);
        }
    }

    private static void readerPermissions(String... permissions) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper s) -> {
            // The property is replaced as a whole, so callers must pass every permission the role
            // should keep, not only the ones they change.
            s.getNode("/roles/reader").setProperty("j:permissionNames", permissions);
            s.save();
            return null;
        });
    }

    @Test
    void aNewSiteLanguageGetsItsIndicesAndTheSiteIndexedInItUntilItIsRemoved() throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper s) -> {
            // Adding "fr" to the site's languages must create French indices and index the site in
            // them. No publication is done, so the test searches the default workspace.
            s.getNode("/sites/acme").setProperty("j:languages", new String[] {"en", "fr"});
            s.save();
            return null;
        });
        ESService esService = SearchHost.bean("esService");
        // Polls until the French search finds the news page. That shows the new index exists and
        // has been filled before the index list is checked.
        SearchHost.waitFor(() -> paths("default", "fr", "quarterly").size() == 1);
        assertTrue(esService.getWriteIndices().contains("dx__content__default__fr__write"));
        assertEquals(List.of("/sites/acme/news"), paths("default", "fr", "quarterly"));

        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper s) -> {
            // Setting the languages back to "en" alone also restores the site for the other tests,
            // and it should remove the French indices.
            s.getNode("/sites/acme").setProperty("j:languages", new String[] {"en"});
            s.save();
            return null;
        });
        ESSettingsService settings = SearchHost.bean("esSettingsService");
        // Removal happens later, so the test polls until the French read index is gone. The final
        // assertion shows that English was left in place.
        SearchHost.waitFor(() -> !exists(settings, "dx__content__default__fr__read"));
        assertFalse(exists(settings, "dx__content__default__fr__read"));
        assertTrue(exists(settings, "dx__content__default__en__read"));
    }

    private static boolean exists(ESSettingsService settings, String index) {
        try {
            // Asks the cluster whether an index or alias of that name exists. Checked failures are
            // wrapped so the helper can run inside a waitFor lambda.
            return settings.getClient().admin().indices().prepareExists(index).get().isExists();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
