/*
 * Integration tests for ESSearchProvider over the site held by the started SearchHost. The
 * provider is looked up once and kept in a static field that every test uses. The criteria helper
 * fixes the site and one ALL_WORDS term, and paths runs the search as a given user at the home
 * page, keeping only each hit's path. Tests that change content, by uploading a file or by adding,
 * removing or moving nodes, poll with SearchHost.waitFor until the index shows the change, then
 * assert. The uncheckedPaths helper lets them do so inside lambdas.
 */
package org.selveno.modules.elasticsearch.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.elasticsearch.SearchHost;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.search.SearchCriteria;
import org.selveno.services.search.SearchResponse;
import org.selveno.services.search.Suggestion;

/** Search and suggestions of the provider over the site indexed when it was imported, and indexing of its changes. */
class ESSearchProviderIT {

    /**
     * Set once in site() and shared by all tests. It is null until the host has started.
     */
    private static ESSearchProvider provider;

    @BeforeAll
    static void site() throws Exception {
        SearchHost.start();
        provider = SearchHost.bean("ESSearchProvider");
    }

    /**
     * No language or workspace is set here, so the provider's defaults for the render context
     * apply.
     */
    static SearchCriteria criteria(String term) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.getSites().setValue("acme");
        criteria.getTerms().add(new SearchCriteria.Term(term, SearchCriteria.Term.MatchType.ALL_WORDS));
        return criteria;
    }

    static List<String> paths(SearchCriteria criteria, String user) throws Exception {
        // The user is the only thing that varies between calls, so differences in results between
        // users come from their read permissions.
        SearchResponse response = provider.search(criteria, SearchHost.renderContext("/sites/acme/home", user, Map.of()));
        return response.getResults().stream().map(hit -> ((ESHit) hit).getPath()).collect(Collectors.toList());
    }

    @Test
    void aWordOfAPageFindsThePageWithTheWordHighlighted() throws Exception {
        SearchResponse response = provider.search(criteria("elastic"), SearchHost.renderContext("/sites/acme/home", "root", Map.of()));
        assertEquals(1, response.getResults().size());
        ESHit hit = (ESHit) response.getResults().get(0);
        assertEquals("/sites/acme/home", hit.getPath());
        // The link is built from the default workspace, the "en" language and the page path,
        // ending in ".html".
        assertEquals("/cms/render/default/en/sites/acme/home.html", hit.getLink());
        // The highlight sits on the first inner hit of "jfs:nodes", not on the top-level hit. The
        // matched word is wrapped in a span with the class searchHighlightedText.
        SearchHit node = hit.getRawHit().getInnerHits().get("jfs:nodes").getAt(0);
        assertEquals("Welcome to our <span class=\"searchHighlightedText\">elastic</span> universe",
                node.getHighlightFields().get("jfs:nodes.jfs:all.i18n").fragments()[0].string());
    }

    @Test
    void aMisspeltWordGetsTheIndexedWordSuggested() throws Exception {
        // "quartely" is not in any page, so the suggestion must come from an indexed word,
        // "quarterly".
        Suggestion suggestion = provider.suggest(criteria("quartely"), SearchHost.renderContext("/sites/acme/home", "root", Map.of()), 1);
        assertEquals("quarterly", suggestion.getSuggestedQuery());
    }

    @Test
    void usersOnlyFindWhatTheirReaderRoleLetsThemRead() throws Exception {
        // Each user sees one page and not the other: john finds the board page but not the news
        // page, and the guest the reverse. Each read is filtered per user.
        assertEquals(List.of("/sites/acme/board"), paths(criteria("merger"), "john"));
        assertEquals(List.of(), paths(criteria("merger"), "guest"));
        assertEquals(List.of("/sites/acme/news"), paths(criteria("quarterly"), "guest"));
        assertEquals(List.of(), paths(criteria("quarterly"), "john"));
    }

    @Test
    void anUploadedFileIsFoundByItsText() throws Exception {
        // A PUT under /files/default/... creates the file and must answer 201 Created. Its text is
        // indexed later, which is why the search below polls.
        assertEquals(201, SearchHost.put("/files/default/sites/acme/files/report.txt", "text/plain", "Annual report of the orchestra"));
        SearchCriteria criteria = criteria("orchestra");
        // File search must be switched on, or the uploaded file is not among the results. The
        // second search shows that the file name alone also finds it.
        criteria.setFileSearch(true);
        SearchHost.waitFor(() -> uncheckedPaths(criteria).size() == 1);
        assertEquals(List.of("/sites/acme/files/report.txt"), uncheckedPaths(criteria));
        SearchCriteria byName = criteria("report.txt");
        byName.setFileSearch(true);
        assertEquals(List.of("/sites/acme/files/report.txt"), uncheckedPaths(byName));
    }

    @Test
    void aPageOfResultsStartsAtItsOffset() throws Exception {
        SearchCriteria criteria = criteria("elastic");
        // Replaces the single term with an ANY_WORD term of three words, so several pages match
        // and there is more than one page of results.
        criteria.getTerms().set(0, new SearchCriteria.Term("elastic quarterly merger", SearchCriteria.Term.MatchType.ANY_WORD));
        List<String> all = paths(criteria, "root");
        // With offset 1 and limit 1 the result is the second entry of the full list. For example,
        // if all is [a, b, c], the paged search must return [b]. This relies on both searches
        // ordering the hits the same way.
        criteria.setOffset(1);
        criteria.setLimit(1);
        assertEquals(all.subList(1, 2), paths(criteria, "root"));
    }

    @Test
    void aDeletedPageLeavesTheResultsAndAMovedPageIsFoundAtItsNewPath() throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
            // Two pages, each holding a text node, one to delete and one to move. A third text
            // node sits directly under the news page, so the test also covers deleting content
            // that is not a page.
            session.getNode("/sites/acme/home").addNode("gone", "jnt:page").addNode("text", "jnt:bigText").setProperty("text", "ephemeral banana");
            session.getNode("/sites/acme/home").addNode("moving", "jnt:page").addNode("text", "jnt:bigText").setProperty("text", "travelling kiwi");
            session.getNode("/sites/acme/news").addNode("aside", "jnt:bigText").setProperty("text", "fleeting durian");
            session.save();
            return null;
        });
        // All three words must be findable before the changes below. Otherwise a later empty
        // result could mean the content was never indexed.
        SearchHost.waitFor(() -> uncheckedPaths(criteria("banana")).size() == 1 && uncheckedPaths(criteria("kiwi")).size() == 1
                && uncheckedPaths(criteria("durian")).size() == 1);
        assertEquals(List.of("/sites/acme/home/gone"), uncheckedPaths(criteria("banana")));

        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
            session.getNode("/sites/acme/home/gone").remove();
            session.getNode("/sites/acme/news/aside").remove();
            // The move changes the path of the page and its text, so the index must drop the old
            // path and hold the new one.
            session.move("/sites/acme/home/moving", "/sites/acme/news/moved");
            session.save();
            return null;
        });
        // Waits until every removal and the move show up together. A single condition could pass
        // while another change is still pending.
        SearchHost.waitFor(() -> uncheckedPaths(criteria("banana")).isEmpty() && uncheckedPaths(criteria("kiwi")).contains("/sites/acme/news/moved")
                && uncheckedPaths(criteria("durian")).isEmpty());
        assertEquals(List.of(), uncheckedPaths(criteria("banana")));
        assertEquals(List.of("/sites/acme/news/moved"), uncheckedPaths(criteria("kiwi")));
        assertEquals(List.of(), uncheckedPaths(criteria("durian")));
    }

    /**
     * Always searches as root, so only indexing, and never permissions, decides what these tests
     * see.
     */
    private static List<String> uncheckedPaths(SearchCriteria criteria) {
        try {
            return paths(criteria, "root");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
