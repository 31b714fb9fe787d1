/*
 * Turns a facet's search result into rendering data for page templates. getFacetData finds the
 * faceted result and the matching facet definition, and builds a label for every value, through
 * the configured choice list renderer when one is named or else from the raw value. getFacetValues
 * then drops empty values, flags the active ones from the request's facet data and optionally
 * sorts them with LabelComparator. All members are static and keep no state across calls.
 */
package org.selveno.modules.elasticsearch.search.taglib;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.elasticsearch.search.facets.ESFacetConstants;
import org.selveno.modules.elasticsearch.search.facets.FacetLabel;
import org.selveno.modules.elasticsearch.search.facets.FacetRenderingData;
import org.selveno.modules.elasticsearch.search.facets.FacetRenderingData.FacetValueRenderingData;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.renderer.ChoiceListRenderer;
import org.selveno.services.content.nodetypes.renderer.ChoiceListRendererService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.search.FieldFacetDefinition;
import org.selveno.services.search.SearchCriteria;
import org.selveno.services.search.SearchCriteriaFactory;
import org.selveno.services.search.SearchResponse.Facet;
import org.selveno.services.search.SearchResponse.FacetedResult;
import org.selveno.services.search.SearchUtils;
import org.selveno.taglibs.search.facets.FacetData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Functions {

    /**
     * Orders values by locale-aware collation of a display name, taken from the object label when
     * it has one.
     */
    private static class LabelComparator implements Comparator<FacetValueRenderingData> {

        private Collator collator;

        /**
         * Prefers the displayName entry of the object label; when that entry is absent or renders
         * empty, the string label is used, which for unrendered values is the raw value.
         */
        private static String getLabelForCompare(FacetValueRenderingData facetValue) {
            String label = null;
            Map<String, Object> labelObject = facetValue.getLabelObject();
            if (labelObject != null && labelObject.containsKey("displayName")) {
                label = String.valueOf(labelObject.get("displayName"));
            }
            return StringUtils.defaultIfEmpty(label, facetValue.getLabel());
        }

        LabelComparator(Locale locale) {
            super();
            collator = Collator.getInstance(locale);
            // Tertiary strength makes case and accent differences count, so labels differing only
            // in case compare unequal rather than as ties.
            collator.setStrength(Collator.TERTIARY);
        }

        public int compare(FacetValueRenderingData value1, FacetValueRenderingData value2) {
            return collator.compare(getLabelForCompare(value1), getLabelForCompare(value2));
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Functions.class);

    /**
     * Returns null when no faceted result exists for the id or it holds no facets; otherwise
     * labels are computed first into a map keyed by value string, then looked up when each
     * rendering entry is built.
     */
    public static FacetRenderingData getFacetData(String facetId, RenderContext ctx) {
        FacetRenderingData data = null;

        Map<String, FacetLabel> facetLabels = Collections.emptyMap();
        FacetedResult facetedResult = SearchUtils.getFacetedResult(facetId, ctx);

        if (facetedResult != null && !facetedResult.isResultEmpty()) {

            FacetData facetData = org.selveno.taglibs.search.facets.Functions.getFacetData(facetId, ctx.getRequest());

            SearchCriteria.BaseFacetDefinition facetDefinition = getFacetDefinition(facetId, SearchCriteriaFactory.getInstance(ctx));

            ExtendedPropertyDefinition propertyDefinition = getPropertyDefinition(facetDefinition);
            // Without a matching definition no renderer is looked up, so every label falls back to
            // the raw value.
            ChoiceListRenderer renderer = facetDefinition != null ? getValueRenderer(facetDefinition) : null;

            facetLabels = new HashMap<>();
            for (Facet facet : facetedResult.getFacets()) {
                // Two facets with the same string value share one map key, the later label
                // replacing the earlier.
                facetLabels.put(facet.getValueAsString(), getFacetLabel(facet, propertyDefinition, renderer, ctx));
            }

            data = new FacetRenderingData(facetData, getFacetValues(facetedResult.getFacets(), facetData, facetLabels, facetDefinition, ctx.getMainResourceLocale()));
        }
        return data;
    }

    /**
     * Returns the first definition whose id equals facetId, or null when the criteria are missing
     * or hold no definitions.
     */
    private static SearchCriteria.BaseFacetDefinition getFacetDefinition(String facetId, SearchCriteria criteria) {
        if (criteria != null && criteria.getFacetDefinitions() != null && !criteria.getFacetDefinitions().isEmpty()) {
            return criteria.getFacetDefinitions().stream().filter(def -> def.getId().equals(facetId)).findFirst().orElse(null);
        }
        return null;
    }

    private static FacetLabel getFacetLabel(Facet facet, ExtendedPropertyDefinition propertyDefinition, ChoiceListRenderer renderer, RenderContext ctx) {
        FacetLabel facetLabel = null;
        String facetValue = facet.getValueAsString();
        // Empty values get no rendering; a repository failure is logged and also ends in the
        // raw-value fallback.
        if (renderer != null && !facet.isValueEmpty()) {
            try {
                facetLabel = new FacetLabel(renderer.getStringRendering(ctx, propertyDefinition, facetValue),
                        renderer.getObjectRendering(ctx, propertyDefinition, facetValue));
            } catch (RepositoryException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return facetLabel != null ? facetLabel : new FacetLabel(facetValue);
    }

    private static List<FacetValueRenderingData> getFacetValues(List<Facet> values, FacetData facetData, Map<String, FacetLabel> facetLabels,
            SearchCriteria.BaseFacetDefinition facetDefinition, Locale locale) {
        List<FacetValueRenderingData> result = new LinkedList<>();
        for (Facet value : values) {
            // Empty values are skipped here, so they never reach the page.
            if(!value.isValueEmpty()) {
                String facetValue = value.getValueAsString();
                FacetLabel facetLabel = facetLabels.get(facetValue);
                // A value counts as active when its string form appears among the request's active
                // values.
                result.add(new FacetValueRenderingData(value, facetData.getActiveValues().contains(facetValue), facetLabel));
            }
        }

        // Sorting happens only when the sortByLabel field holds Boolean.TRUE; any other value, a
        // string included, keeps the result order.
        if (!result.isEmpty() && facetDefinition != null
                && Boolean.TRUE.equals(facetDefinition.getField(ESFacetConstants.DEF_FIELD_SORT_BY_LABEL))) {
            Collections.sort(result, new LabelComparator(locale));
        }
        return result;
    }

    /**
     * Only field facets map to a property definition; other kinds yield null and rendering
     * proceeds without one.
     */
    private static ExtendedPropertyDefinition getPropertyDefinition(SearchCriteria.BaseFacetDefinition facetDefinition) {
        if (!(facetDefinition instanceof FieldFacetDefinition)) {
            return null;
        }
        try {
            return Utils.lookupPropertyDefiniton(((FieldFacetDefinition) facetDefinition).getFieldName());
        } catch (RepositoryException e) {
            // anyway we may continue w/o the property definition;
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Resolves the renderer named in the valueRenderer field from the service registry; null when
     * no name is set or the name is not registered.
     */
    private static ChoiceListRenderer getValueRenderer(SearchCriteria.BaseFacetDefinition facetDefinition) {
        return facetDefinition.getField(ESFacetConstants.DEF_FIELD_VALUE_RENDERER) != null
                ? ChoiceListRendererService.getInstance().getRenderers().get(facetDefinition.getField(ESFacetConstants.DEF_FIELD_VALUE_RENDERER)) : null;
    }

    private Functions() {
        super();
    }
}
