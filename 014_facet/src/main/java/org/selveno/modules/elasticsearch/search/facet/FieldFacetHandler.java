/*
 * Handles field facets for Elasticsearch searches: buildFacetDefinition turns a jnt:esFieldFacet
 * node into a FieldFacetDefinition, addToRequest adds the matching aggregation to the search
 * source, and extractFromResponse reads its buckets back. handleActiveFacet turns a selected value
 * into query or criteria constraints. Fields listed in TYPES_MAPPINGS are stored directly on the
 * top-level document and use a plain terms aggregation or term query. Every other field is
 * aggregated inside the "jfs:nodes" nested documents, restricted by the caller's filter, and
 * counted per top-level document through a reverse-nested step. The FacetInfo returned by
 * addToRequest carries the names extractFromResponse needs to find the same aggregations.
 */
package org.selveno.modules.elasticsearch.search.facet;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.aggregations.bucket.nested.ReverseNested;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.modules.elasticsearch.search.facets.ActiveFacetHandler;
import org.selveno.modules.elasticsearch.search.facets.FacetDefinitionBuilder;
import org.selveno.modules.elasticsearch.search.facets.FacetHandler;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.search.FieldFacetDefinition;
import org.selveno.services.search.SearchCriteria;
import org.selveno.services.search.SearchCriteria.BaseFacetDefinition;
import org.selveno.services.search.SearchCriteria.FacetValue;
import org.selveno.services.search.SearchCriteria.NodeProperty;
import org.selveno.services.search.SearchCriteria.NodeProperty.Type;
import org.selveno.services.search.SearchCriteria.Term.MatchType;
import org.selveno.services.search.SearchResponse.Facet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldFacetHandler implements FacetHandler, FacetDefinitionBuilder, ActiveFacetHandler {

    /**
     * Maps facet field names written as "declaringType.property" to the field they are indexed
     * under on the top-level document. Being a BiMap, each target field can appear only once, and
     * a put with a value already bound to another key throws.
     */
    public static final BiMap<String, String> TYPES_MAPPINGS = HashBiMap.create();
    
    static {
        TYPES_MAPPINGS.put("nt:base.jcr:primaryType", "jfs:nodeType");
        TYPES_MAPPINGS.put("mix:created.jcr:created", "jfs:created");
        TYPES_MAPPINGS.put("mix:created.jcr:createdBy", "jfs:createdBy");
        TYPES_MAPPINGS.put("mix:lastModified.jcr:lastModified", "jfs:lastModified");
        TYPES_MAPPINGS.put("mix:lastModified.jcr:lastModifiedBy", "jfs:lastModifiedBy");
        TYPES_MAPPINGS.put("jmix:lastPublished.j:lastPublished", "jfs:lastPublished");
        TYPES_MAPPINGS.put("jmix:lastPublished.j:lastPublishedBy", "jfs:lastPublishedBy");
    }

    private static final Logger logger = LoggerFactory.getLogger(FieldFacetHandler.class);

    /**
     * Carries the aggregation name and facet field name from addToRequest to extractFromResponse;
     * the one-argument constructor leaves the field null.
     */
    private static class FacetInfo {
        private String aggregationName;
        private String aggregationField;
        
        public FacetInfo(String aggregationName) {
            this.aggregationName = aggregationName;
        }

        public FacetInfo(String aggregationName, String aggregationField) {
            this(aggregationName);
            this.aggregationField = aggregationField;
        }
        
        public String getAggregationName() {
            return aggregationName;
        }
        
        public String getAggregationField() {
            return aggregationField;
        }
    }
    
    @Override
    public Object addToRequest(SearchSourceBuilder sourceBuilder, BaseFacetDefinition facetDefinition,
            QueryBuilder nestedNodesFilter) {
        // Returning null means no aggregation was added for this definition.
        if (!canHandle(facetDefinition)) {
            // if it cannot handle the given facet definition, just exit
            return null;
        }
        FieldFacetDefinition fieldFacetDefinition = (FieldFacetDefinition) facetDefinition;
        String aggregationName;
        AggregationBuilder aggregationBuilder;
        // special case for system fields mapped directly on the document
        if (TYPES_MAPPINGS.containsKey(fieldFacetDefinition.getFieldName())) {
            String field = TYPES_MAPPINGS.get(fieldFacetDefinition.getFieldName());
            // Example: definition id "abc" on "nt:base.jcr:primaryType" gives a terms aggregation
            // named "field-facet-abc" on "jfs:nodeType", returning at most getMaxFacetResults
            // buckets.
            aggregationName = "field-facet-" + facetDefinition.getId();
            // add terms aggregator on the field
            aggregationBuilder = AggregationBuilders.terms(aggregationName).field(field)
                    .size(fieldFacetDefinition.getMaxFacetResults());
        } else {
            // Nested chain for id "abc": nested "nested-facet-abc" on path "jfs:nodes", then
            // filter "filtered-nested-facet-abc", then terms "term-filtered-nested-facet-abc",
            // then reverse nested "term-filtered-reverse-nestednested-facet-abc", with no dash
            // before the name. extractFromResponse rebuilds these exact names, so both sides must
            // change together.
            aggregationName = "nested-facet-" + facetDefinition.getId();
            // add aggregation on the content nested documents
            aggregationBuilder = AggregationBuilders.nested(aggregationName, "jfs:nodes")
                    .subAggregation(
                            AggregationBuilders
                                    .filter("filtered-" + aggregationName, nestedNodesFilter)
                                    .subAggregation(
                                            AggregationBuilders
                                                    .terms("term-filtered-" + aggregationName)
                                                    .field("jfs:nodes" + "." + getFieldKeyInIndex(fieldFacetDefinition.getFieldName()))
                                                    .size(fieldFacetDefinition.getMaxFacetResults())
                                                    .subAggregation(AggregationBuilders.reverseNested("term-filtered-reverse-nested" + aggregationName))));
        }
        sourceBuilder.aggregation(aggregationBuilder);
        // The field name decides which branch extractFromResponse takes, so it repeats the
        // TYPES_MAPPINGS check made here.
        return new FacetInfo(aggregationName, fieldFacetDefinition.getFieldName());
    }

    /**
     * Only the part after the first dot is used for the index field: "jnt:news.jcr:title" becomes
     * "jcr:title". With no dot, or a dot at the end, the whole name is used. The definition lookup
     * still takes the full name, and a failed lookup is raised as SelvenoRuntimeException.
     */
    private String getFieldKeyInIndex(String propertyName) {
        String actualPropertyName = propertyName;
        int dotPosition = propertyName.indexOf('.');
        if (dotPosition != -1 && dotPosition < propertyName.length() - 1) {
             actualPropertyName = propertyName.substring(dotPosition + 1);
        }
        String fieldName = Utils.getPropertyFieldName(actualPropertyName);
        ExtendedPropertyDefinition propertyDefinition = null;
        try {
            propertyDefinition = Utils.lookupPropertyDefiniton(propertyName);
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
        // The ".keyword" suffix is added only when the field is neither a keyword system property
        // nor indexed as keyword, so the terms aggregation reads that sub-field instead of the
        // field itself.
        if (!ESConstants.KEYWORD_SYSTEM_PROPERTIES.contains(fieldName) && !Utils.isIndexedAsKeyword(propertyDefinition)) {
            return fieldName + "." + "keyword";
        } else {
            return fieldName;
        }
    }

    @Override
    public BaseFacetDefinition buildFacetDefinition(JCRNodeWrapper facetDefinitionNode) {
        try {
            // A node of any other type yields null instead of a definition.
            if (!facetDefinitionNode.isNodeType("jnt:esFieldFacet")) {
                return null;
            }
            FieldFacetDefinition facetDefinition = new FieldFacetDefinition(facetDefinitionNode.getIdentifier(),
                    facetDefinitionNode.getPropertyAsString("j:field"), getMaxGroups(facetDefinitionNode));
            facetDefinition.setField("valueRenderer",
                    facetDefinitionNode.getPropertyAsString("j:valueRenderer"));
            // sortByLabel defaults to false when the node lacks the property; valueRenderer is
            // stored as read.
            facetDefinition.setField("sortByLabel",
                    facetDefinitionNode.hasProperty("j:sortByLabel") ? facetDefinitionNode
                            .getProperty("j:sortByLabel").getBoolean() : false);
            return facetDefinition;
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    private boolean canHandle(BaseFacetDefinition facetDefinition) {
        return facetDefinition instanceof FieldFacetDefinition;
    }

    @Override
    public List<Facet> extractFromResponse(SearchResponse esResponse, Object facetInfo) {
        // facetInfo must be the FacetInfo returned by addToRequest for the same definition, since
        // the cast fails on anything else.
        String aggregationName = ((FacetInfo) facetInfo).getAggregationName();
        String aggregationField = ((FacetInfo) facetInfo).getAggregationField();
        LinkedList<Facet> results = new LinkedList<Facet>();
        if (TYPES_MAPPINGS.containsKey(aggregationField)) {
            Terms terms = (Terms) esResponse.getAggregations().asMap().get(aggregationName);
            if (terms != null) {
                for (Terms.Bucket bucket : terms.getBuckets()) {
                    results.add(new Facet(bucket.getKey(), bucket.getKeyAsString(), bucket.getDocCount()));
                }
            }
        } else {
            Nested nestedAggregation = (Nested) esResponse.getAggregations().asMap().get(aggregationName);
            // A missing aggregation at any level yields an empty list rather than an error.
            if (nestedAggregation == null) {
                return results;
            }
            Filter nestedFilterAggregation = (Filter) nestedAggregation.getAggregations().asMap().get("filtered-" + aggregationName);
            if (nestedFilterAggregation == null) {
                return results;
            }
            Terms nestedFilterTermsAggregation = (Terms) nestedFilterAggregation.getAggregations().asMap().get("term-filtered-" + aggregationName);
            if (nestedFilterTermsAggregation == null) {
                return results;
            }
            for (Terms.Bucket bucket : nestedFilterTermsAggregation.getBuckets()) {
                ReverseNested reverseNested = (ReverseNested) bucket.getAggregations().asMap().get("term-filtered-reverse-nested" + aggregationName);
                // The count comes from the reverse-nested aggregation, the number of top-level
                // documents having this term, rather than the bucket's own count of nested nodes.
                results.add(new Facet(bucket.getKey(), bucket.getKeyAsString(), reverseNested.getDocCount()));
            }
        }
        return results;
    }

    private int getMaxGroups(JCRNodeWrapper node) throws ValueFormatException, RepositoryException {
        try {
            // A stored long outside int range is narrowed by the cast and wraps; an absent
            // j:maxGroups property gives 10.
            return (int) node.getProperty("j:maxGroups").getLong();
        } catch (PathNotFoundException e) {
            return 10;
        }
    }

    @Override
    public boolean handleActiveFacet(BaseFacetDefinition facetDefinition, Map<String, FacetValue> facetData,
            SearchCriteria searchCriteria, BoolQueryBuilder mainFacetQuery) {
        if (!canHandle(facetDefinition)) {
            return false;
        }

        FieldFacetDefinition fieldFacetDefinition = (FieldFacetDefinition) facetDefinition;
        try {
            // Mapped system fields become a must term query on the document field. An absent or
            // empty "value" entry adds nothing, yet the facet still counts as handled.
            if (TYPES_MAPPINGS.containsKey(fieldFacetDefinition.getFieldName())) {
                FacetValue facetValues = facetData.get("value");
                String facetValueAsString = facetValues != null && !facetValues.isEmpty() ? facetValues.getValue() : null;
                if (facetValueAsString != null) {
                    mainFacetQuery.must(new TermQueryBuilder(TYPES_MAPPINGS.get(fieldFacetDefinition.getFieldName()), facetValueAsString));
                }
            } else {
                // Other fields are not added to mainFacetQuery but written into searchCriteria as
                // property constraints.
                handleFieldFacetData(facetData, fieldFacetDefinition, searchCriteria);
            }
            return true;
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    private void handleFieldFacetData(Map<String, FacetValue> facetData, FieldFacetDefinition fieldFacetDefinition,
            SearchCriteria searchCriteria) throws RepositoryException {
        FacetValue facetValues = facetData.get("value");
        // No selected values leaves the criteria untouched.
        if (facetValues == null || facetValues.isEmpty()) {
            return;
        }
        ExtendedPropertyDefinition propertyDefinition = Utils.lookupPropertyDefiniton(fieldFacetDefinition.getFieldName());

        String nodeTypeName = propertyDefinition.getDeclaringNodeType().getName();
        String propertyName = propertyDefinition.getName();
        int propertyType = propertyDefinition.getRequiredType();

        // The NodeProperty entry is keyed by the definition's declaring type name and property
        // name, and is filled in place.
        NodeProperty nodeProperty = searchCriteria.getProperties().get(nodeTypeName).get(propertyName);

        nodeProperty.setNodeType(nodeTypeName);
        nodeProperty.setName(propertyName);
        nodeProperty.setMultiple(propertyDefinition.isMultiple());
        // Every selected value is copied in with ALL_WORDS matching.
        nodeProperty.setMatch(MatchType.ALL_WORDS);
        nodeProperty.setValues(facetValues.getValues());

        if (PropertyType.BOOLEAN == propertyType) {
            nodeProperty.setType(Type.BOOLEAN);
        } else if (PropertyType.STRING == propertyType) {
            nodeProperty.setType(Type.TEXT);
        } else {
            // Only boolean and string properties are supported. Any other type throws
            // IllegalArgumentException, which is not a RepositoryException and so passes through
            // handleActiveFacet's catch unwrapped.
            throw new IllegalArgumentException("Unsupported property type: " + propertyType);
        }

        logger.debug("Converted active field facet {} with values {} into search criteria properties",
                fieldFacetDefinition.getId(), facetValues);
    }
}
