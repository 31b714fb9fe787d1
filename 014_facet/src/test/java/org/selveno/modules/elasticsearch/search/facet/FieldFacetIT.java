/*
 * Integration tests for field facets placed on a search page. Before the tests, a page is created
 * under the site holding two jnt:esFieldFacet nodes: one on the primary type, and one on the
 * bigText text sorted by label. Their identifiers serve as facet ids in criteria, in responses and
 * in request parameters. search() runs the provider and also stores the criteria and the response
 * on the request, before Functions.getFacetData is called with the same context. counts turns one
 * facet's results into a map from value to count.
 */
package org.selveno.modules.elasticsearch.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.elasticsearch.SearchHost;
import org.selveno.modules.elasticsearch.search.ESHit;
import org.selveno.modules.elasticsearch.search.ESSearchProvider;
import org.selveno.modules.elasticsearch.search.facets.FacetRenderingData;
import org.selveno.modules.elasticsearch.search.taglib.Functions;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.selveno.services.content.nodetypes.initializers.ModuleChoiceListInitializer;
import org.selveno.services.render.RenderContext;
import org.selveno.services.search.SearchCriteria;
import org.selveno.services.search.SearchCriteriaFactory;
import org.selveno.services.search.SearchResponse;
import org.selveno.services.search.SearchUtils;

/** Field facets placed on a search page: counts per value, a chosen value filtering, and their view data. */
class FieldFacetIT {

    /**
     * Set in searchPage() from the saved facet nodes. Tests look up facet results and build
     * parameter names with them.
     */
    private static String typeFacet;
    private static String textFacet;

    @BeforeAll
    static void searchPage() throws Exception {
        SearchHost.start();
        JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) -> {
            var page = session.getNode("/sites/acme").addNode("search", "jnt:page");
            var type = page.addNode("type", "jnt:esFieldFacet");
            // The field is given as a node type, a dot, then a property. "nt:base" makes the
            // primary-type facet apply to any content.
            type.setProperty("j:field", "nt:base.jcr:primaryType");
            var text = page.addNode("text", "jnt:esFieldFacet");
            text.setProperty("j:field", "jnt:bigText.text");
            // Sorting by label is switched on only for the text facet. The view-data test checks
            // that its values come out in alphabetical order.
            text.setProperty("j:sortByLabel", true);
            session.save();
            typeFacet = type.getIdentifier();
            textFacet = text.getIdentifier();
            return null;
        });
    }

    /**
     * Changes the caller's criteria by setting the site to "acme". Both request attributes are set
     * after the search, so they describe this exact search.
     */
    private static SearchResponse search(RenderContext context, SearchCriteria criteria) {
        criteria.getSites().setValue("acme");
        SearchResponse response = ((ESSearchProvider) SearchHost.bean("ESSearchProvider")).search(criteria, context);
        context.getRequest().setAttribute(SearchCriteriaFactory.ATTRIBUTE, criteria);
        context.getRequest().setAttribute(SearchUtils.ATTRIBUTE, response);
        return response;
    }

    private static Map<String, Long> counts(SearchResponse response, String facetId) {
        // Throws if the response holds no result for the facet id. Collectors.toMap also throws if
        // two facet entries have the same string value.
        return response.getFacetedResults().stream().filter(result -> result.getId().equals(facetId)).findFirst().get()
                .getFacets().stream().collect(Collectors.toMap(SearchResponse.Facet::getValueAsString, SearchResponse.Facet::getCount));
    }

    @Test
    void aFacetCountsTheResultsPerValueOfItsField() throws Exception {
        // Polls until the primary-type facet counts 4 pages, so the exact count maps below are not
        // checked against an index that is still being updated.
        SearchHost.waitFor(() -> counts(search(context(Map.of()), new SearchCriteria()), typeFacet).getOrDefault("jnt:page", 0L) == 4);
        SearchResponse response = search(context(Map.of()), new SearchCriteria());
        assertEquals(Map.of("jnt:page", 4L), counts(response, typeFacet));
        // Each text value occurs on one page only, so every count is 1.
        assertEquals(Map.of("Welcome to our elastic universe", 1L, "Quarterly results are excellent", 1L, "Secret merger minutes", 1L),
                counts(response, textFacet));
    }

    @Test
    void aChosenValueKeepsTheResultsThatHaveIt() throws Exception {
        SearchCriteria criteria = new SearchCriteria();
        // The chosen value is keyed by the facet id and then by "value". Only the page whose text
        // equals it, the news page, remains.
        criteria.getActiveFacetValues().put(textFacet, Map.of("value", new SearchCriteria.FacetValue("Quarterly results are excellent")));
        List<String> paths = search(context(Map.of()), criteria).getResults().stream().map(hit -> ((ESHit) hit).getPath()).collect(Collectors.toList());
        assertEquals(List.of("/sites/acme/news"), paths);
    }

    @Test
    void theViewDataOfAFacetGivesItsValuesSortedByLabelWithTheChosenOneActive() throws Exception {
        // The value is chosen through a request parameter named "src_facet.", then the facet id,
        // then ".value", as a visitor's request would carry it.
        RenderContext context = context(Map.of("src_facet." + textFacet + ".value", new String[] {"Secret merger minutes"}));
        search(context, new SearchCriteria());
        FacetRenderingData data = Functions.getFacetData(textFacet, context);
        // Labels come out in alphabetical order because the facet sorts by label. For example,
        // "Quarterly..." comes before "Secret..." and "Welcome...".
        assertEquals(List.of("Quarterly results are excellent", "Secret merger minutes", "Welcome to our elastic universe"),
                data.getFacetValues().stream().map(FacetRenderingData.FacetValueRenderingData::getLabel).collect(Collectors.toList()));
        // Only the value chosen in the request parameter, "Secret merger minutes", is marked
        // active. It is second in the sorted order.
        assertEquals(List.of(false, true, false),
                data.getFacetValues().stream().map(FacetRenderingData.FacetValueRenderingData::isActive).collect(Collectors.toList()));
    }

    @Test
    void theFacetFieldChoiceListOffersTheMappedAndSystemProperties() {
        // Only the locale is given. The display names come in English, as "Any content type - "
        // plus a property for the system properties, then "Content type", then the mapped
        // "jnt:bigText - text".
        List<ChoiceListValue> values = ((ModuleChoiceListInitializer) SearchHost.bean("esFacetFieldInitializer"))
                .getChoiceListValues(null, null, null, Locale.ENGLISH, null);
        assertEquals(List.of("Any content type - jcr:created", "Any content type - jcr:createdBy", "Any content type - jcr:lastModified",
                "Any content type - jcr:lastModifiedBy", "Content type", "jnt:bigText - text"),
                values.stream().map(ChoiceListValue::getDisplayName).collect(Collectors.toList()));
    }

    @Test
    void theValueRendererChoiceListOffersNoneThenTheRegisteredRenderers() {
        List<ChoiceListValue> values = ((ModuleChoiceListInitializer) SearchHost.bean("esFacetValueRendererInitializer"))
                .getChoiceListValues(null, null, null, Locale.ENGLISH, null);
        assertEquals(List.of("-none-", "esContentType"), values.stream().map(ChoiceListValue::getDisplayName).collect(Collectors.toList()));
        // The "-none-" entry comes first and has a null value, so choosing it sets no value
        // renderer.
        assertNull(values.get(0).getValue());
    }

    private static RenderContext context(Map<String, String[]> parameters) {
        try {
            // Every context is anchored at the search page as root. Checked failures are wrapped
            // so the helper can be used inside expressions and lambdas.
            return SearchHost.renderContext("/sites/acme/search", "root", parameters);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
