/*
 * Integration tests for ESSettingsHandler, called directly instead of through a flow execution.
 * The handler is built by hand once, and its service fields are set from the host's beans.
 * messages() builds the message context that the handler reports errors into, over the module's
 * resource bundle. indexBehind reads the cluster state to find the concrete index behind an alias.
 * The re-index test compares it before and after to prove that the aliases moved to a new index
 * and that the old one was deleted.
 */
package org.selveno.modules.elasticsearch.settings.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.elasticsearch.client.transport.TransportClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.elasticsearch.SearchHost;
import org.selveno.modules.elasticsearch.search.ESSearchProvider;
import org.selveno.modules.elasticsearch.settings.ESSettings;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.services.search.SearchCriteria;
import org.springframework.binding.message.DefaultMessageContext;
import org.springframework.context.support.ResourceBundleMessageSource;

/** The settings flow's handler, as the Web Flow engine calls it, and the full re-index it schedules. */
class ESSettingsHandlerIT {

    /**
     * The read alias of the default workspace in English, whose target index changes when a
     * re-index completes.
     */
    private static final String READ_ALIAS = "dx__content__default__en__read";

    private static ESSettingsHandler handler;
    private static ESSettingsService settingsService;

    @BeforeAll
    static void handler() throws Exception {
        SearchHost.start();
        settingsService = SearchHost.bean("esSettingsService");
        handler = new ESSettingsHandler();
        // The fields are assigned directly because the handler is not created by a container here.
        // Both must be set before init, save or reindex is called.
        handler.settingsService = settingsService;
        handler.esService = SearchHost.bean("esService");
    }

    /** The messages of the flow, resolved in the module's bundle as the Web Flow engine does. */
    private static DefaultMessageContext messages() {
        ResourceBundleMessageSource bundle = new ResourceBundleMessageSource();
        // Message keys are resolved in the module's bundle, "resources.013_elasticsearch", the
        // same way the Web Flow engine resolves them.
        bundle.setBasename("resources.013_elasticsearch");
        return new DefaultMessageContext(bundle);
    }

    private static String indexBehind(String alias) throws Exception {
        TransportClient client = settingsService.getClient();
        // Looks the alias up in the cluster metadata and takes the name of the first index it
        // lists. An alias expected to point at one index gives that index.
        return client.admin().cluster().prepareState().get().getState().getMetaData().getAliasAndIndexLookup()
                .get(alias).getIndices().get(0).getIndex().getName();
    }

    @Test
    void initListsTheConnectionsAndAnUnknownConnectionIsNotSaved() {
        DefaultMessageContext messages = messages();
        ESSettings settings = handler.init(messages);
        // init lists the available connection keys. Here only "search" is available, and listing
        // them records no error.
        assertEquals(Set.of("search"), settings.getAvailableESConnectorKeys());
        assertFalse(messages.hasErrorMessages());

        ESSettings unknown = new ESSettings() {
        };
        unknown.setEsConnectionId("elsewhere");
        // Saving a connection id that does not exist must record an error message and leave the
        // stored connection as "search".
        handler.save(unknown, messages);
        assertTrue(messages.hasErrorMessages());
        assertEquals("search", settingsService.getSettings().getEsConnectionId());
    }

    @Test
    void reindexBuildsNewIndicesAndMovesTheAliasesToThem() throws Exception {
        String before = indexBehind(READ_ALIAS);
        ESSettings settings = new ESSettings() {
        };
        settings.setEsConnectionId("search");
        DefaultMessageContext messages = messages();
        // reindex only schedules the work, so the test polls until the read alias points at
        // another index and the old index no longer exists.
        handler.reindex(settings, messages);
        assertFalse(messages.hasErrorMessages());
        SearchHost.waitFor(() -> {
            try {
                return !indexBehind(READ_ALIAS).equals(before) && !settingsService.getClient().admin().indices().prepareExists(before).get().isExists();
            } catch (Exception e) {
                // A failing cluster call counts as not done yet, so a transient error during the
                // swap makes the poll retry instead of failing the test.
                return false;
            }
        });
        String after = indexBehind(READ_ALIAS);
        assertNotEquals(before, after);
        // The write alias must point to the same new index as the read alias, so new writes go
        // into the index that is being searched.
        assertEquals(after, indexBehind("dx__content__default__en__write"));
        assertFalse(settingsService.getClient().admin().indices().prepareExists(before).get().isExists());

        SearchCriteria criteria = new SearchCriteria();
        criteria.getSites().setValue("acme");
        criteria.getTerms().add(new SearchCriteria.Term("elastic", SearchCriteria.Term.MatchType.ALL_WORDS));
        // The page is still found after the re-index, so the new index was filled with the site's
        // content.
        assertEquals(1, ((ESSearchProvider) SearchHost.bean("ESSearchProvider"))
                .search(criteria, SearchHost.renderContext("/sites/acme/home", "root", Map.of())).getResults().size());
    }
}
