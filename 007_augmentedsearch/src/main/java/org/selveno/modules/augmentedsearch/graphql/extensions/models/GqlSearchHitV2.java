/*
 * Wraps one Elasticsearch search hit and exposes its stored fields as the fields of a GraphQL
 * search hit. Each getter looks up a "jgql:" key in the field map captured at construction, and
 * getStringValue or getDateValue turn an absent field into null. The excerpt and the keyword and
 * tag lists first use the hit's own highlights or fields and fall back to its inner hits, adding
 * each distinct string only once. The link is built from the workspace, language, node type and
 * path fields, then passed through the servlet response's encodeURL when the GraphQL context holds
 * a response.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import com.google.common.base.Joiner;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.schema.DataFetchingEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.URLGeneratorHelper;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.util.ContextUtil;
import org.json.simple.JSONArray;

/**
 * Class that represents hit objects in GraphQL schema
 */
@GraphQLName("searchHitV2")
@GraphQLDescription("Detailed information about search hit")
public class GqlSearchHitV2 {

    /**
     * Kept for the score, highlight fields and inner hits, which are not part of the field map.
     */
    private final SearchHit hit;
    /**
     * Stored fields of the hit, fetched once in the constructor; every field getter reads its key
     * from this map.
     */
    private final Map<String, DocumentField> fields;

    public GqlSearchHitV2(SearchHit hit) {
        this.hit = hit;
        this.fields = hit.getFields();
    }

    @GraphQLField
    @GraphQLName("id")
    @GraphQLDescription("ID of the node")
    public String getId() {
        return getStringValue(fields.get("jgql:id"));
    }

    @GraphQLField
    @GraphQLName("path")
    @GraphQLDescription("Path of the node")
    public String getPath() {
        return getStringValue(fields.get("jgql:nodePath"));
    }

    @GraphQLField
    @GraphQLName("nodeType")
    @GraphQLDescription("Main type of the node, e.g jnt:page")
    public String getNodeType() {
        DocumentField field = fields.get("jgql:nodeType");
        // Reads entry 0 of the value list, so a multi-valued node type yields only its first
        // value; an absent field gives null.
        return field != null ? field.getValues().get(0).toString() : null;
    }

    @GraphQLField
    @GraphQLName("mimeType")
    @GraphQLDescription("Mime type of the node")
    public String getMimeType() {
        DocumentField field = fields.get("jgql:mimeType");
        // The jgql:mimeType field wins; jcr:mimeType is read only when that field is absent, and
        // null comes back when neither exists.
        return field != null ? field.getValue().toString() : getStringValue(fields.get("jcr:mimeType"));
    }

    @GraphQLField
    @GraphQLName("created")
    @GraphQLDescription("Date when node was created")
    public String getCreated() {
        // Returned as normalised ISO-8601 instant text, or null when the field is absent or empty.
        return getDateValue(fields.get("jgql:created"));
    }

    @GraphQLField
    @GraphQLName("createdBy")
    @GraphQLDescription("User who created the node")
    public String getCreatedBy() {
        return getStringValue(fields.get("jgql:createdBy"));
    }

    @GraphQLField
    @GraphQLName("lastModified")
    @GraphQLDescription("Date and time of last modification")
    public String getLastModified() {
        return getDateValue(fields.get("jgql:lastModified"));
    }

    @GraphQLField
    @GraphQLName("lastModifiedBy")
    @GraphQLDescription("User who modified the node last")
    public String getLastModifiedBy() {
        return getStringValue(fields.get("jgql:lastModifiedBy"));
    }

    @GraphQLField
    @GraphQLName("lastPublished")
    @GraphQLDescription("Date and time of last publication")
    public String getLastPublished() {
        return getDateValue(fields.get("jgql:lastPublished"));
    }

    @GraphQLField
    @GraphQLName("lastPublishedBy")
    @GraphQLDescription("User who published the node last")
    public String getLastPublishedBy() {
        return getStringValue(fields.get("jgql:lastPublishedBy"));
    }

    @GraphQLField
    @GraphQLName("excerpt")
    @GraphQLDescription("Short extract from the hit")
    public String getExcerpt() {

        // Shared by the highlight helpers, which append fragments in the order found and skip any
        // text already present.
        Collection<String> fragments = new ArrayList<>();

        // priority should be given to displaying the main content fields
        processHighlightFields(hit.getHighlightFields(), fragments);

        // Inner hits are read only when the hit's own highlights gave nothing, so a hit with both
        // shows only its own fragments.
        if (fragments.isEmpty()) {
            // if main fields are empty, check inner hits
            Map<String, SearchHits> innerHits = hit.getInnerHits();
            if (innerHits != null) {
                getExcerptFromInnerHits(innerHits, fragments);
            }
        }
        // Fragments are joined with an HTML line break, e.g. ["a <em>x</em>", "b"] becomes "a
        // <em>x</em><br/>b"; no fragments gives the empty string.
        return Joiner.on("<br/>").skipNulls().join(fragments);
    }

    @GraphQLField
    @GraphQLName("displayableName")
    @GraphQLDescription("Prettified displayable name of the node")
    public String getDisplayableName() {
        return getStringValue(fields.get("jgql:displayableName"));
    }

    @GraphQLField
    @GraphQLName("score")
    @GraphQLDescription("Determines how relevant a match is to the query")
    public double getScore() {
        double score = hit.getScore();
        // A NaN score, which Elasticsearch reports when scores were not computed, is returned as 0
        // so the value stays a number.
        return Double.isNaN(score) ? 0 : score;
    }

    @GraphQLField
    @GraphQLName("keywords")
    @GraphQLDescription("Keywords associated with this hit")
    public Collection<String> getKeywords() {
        Collection<String> keywords = new ArrayList<>();
        // Values found directly on the hit are used alone; otherwise values from all inner hits
        // are merged without duplicates.
        extractCollectionFromHits(keywords, "jgql:keywords");
        return keywords;
    }

    @GraphQLField
    @GraphQLName("tags")
    @GraphQLDescription("Tags associated with this hit")
    public Collection<String> getTags() {
        Collection<String> tags = new ArrayList<>();
        extractCollectionFromHits(tags, "jgql:tags");
        return tags;
    }

    @GraphQLField
    @GraphQLName("link")
    @GraphQLDescription("Formatted link to the node")
    public String getLink(DataFetchingEnvironment environment) {
        // Any of the four inputs may be null when its field is absent; they are handed to the
        // helper as they are.
        String link = URLGeneratorHelper.generateUrl(getStringValue(fields.get("jgql:workspace")), getStringValue(fields.get("jgql:language")), getNodeType(), getPath());
        HttpServletResponse httpResponse = ContextUtil.getHttpServletResponse(environment.getContext());
        // encodeURL lets the servlet container add session information to the link; without a
        // response in the context the raw link is returned.
        return httpResponse != null ? httpResponse.encodeURL(link) : link;
    }

    @GraphQLField
    @GraphQLName("property")
    @GraphQLDescription("Fetch the value of the requested property, property name can be pass as an alias or as an argument")
    public String getProperty(@GraphQLName("name")  @GraphQLDescription("Name of the property to return") String name, DataFetchingEnvironment environment) {
        DocumentField field;
        // An explicit name takes precedence over the alias under which the field was queried.
        if (StringUtils.isNotEmpty(name))  {
            field = fields.get(name);
        } else {
            // no identifier provided, look up for property name passed as an alias
            field = fields.get(environment.getField().getAlias());
        }
        if (field == null) {
            return null;
        }
        // Several values are serialised as a JSON array of strings, e.g. values a and b give
        // ["a","b"]; a single value is returned as plain text.
        if (field.getValues().size() > 1) {
            return JSONArray.toJSONString(field.getValues().stream().map(Object::toString).collect(Collectors.toList()));
        }
        return field.getValue().toString();
    }

    public String getPropertyValue(String propertyName) {
        if (StringUtils.isEmpty(propertyName)) {
            // The name is required here because the alias fallback in getProperty needs the
            // environment, which this method passes as null.
            throw new UnsupportedOperationException("property name can not be null or empty");
        }
        return getProperty(propertyName, null);
    }

    /**
     * A field on the hit itself decides the result alone. Only when it is absent are all inner
     * hits of every group scanned, under the key prefixed with "jgql:nodes.", e.g.
     * "jgql:nodes.jgql:tags", and their values merged.
     */
    private void extractCollectionFromHits(Collection<String> strings, String key) {
        DocumentField field = fields.get(key);
        if (field != null) {
            filterField(strings, field);
            return;
        }

        // not found in main field, check inner hits
        Map<String, SearchHits> innerHitsMap = hit.getInnerHits();
        if (innerHitsMap != null) {
            for (Map.Entry<String, SearchHits> innerHits : innerHitsMap.entrySet()) {
                SearchHit[] hits = innerHits.getValue().getHits();
                for (SearchHit innerHit : hits) {
                    field = innerHit.getFields().get("jgql:nodes." + key);
                    if (field != null) {
                        filterField(strings, field);
                    }
                }
            }
        }
    }

    /**
     * Null values and strings already in the collection are skipped, so each string appears once,
     * in order of first appearance.
     */
    private void filterField(Collection<String> strings, DocumentField field) {
        field.getValues().stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .filter(o -> !strings.contains(o)).forEach(strings::add);
    }

    private String getStringValue(DocumentField field) {
        return field != null ? field.getValue().toString() : null;
    }

    private String getDateValue(DocumentField field) {
        // An empty value is treated like an absent one; other text must be an ISO-8601 instant or
        // Instant.parse throws DateTimeParseException. Re-printing normalises the text, e.g. a
        // zero fraction of a second is dropped.
        if (field != null && StringUtils.isNotEmpty(field.getValue().toString())) {
            return Instant.parse(field.getValue().toString()).toString();
        }
        return null;
    }

    private void processHighlightFields(Map<String, HighlightField> highlightFieldsMap, Collection<String> fragments) {
        // An empty highlight map leaves the fragments untouched, so the caller can go on to inner
        // hits.
        if (!highlightFieldsMap.isEmpty()) {

            // Allowed highlight fields; the list only filters, it does not set priority, and it is
            // rebuilt on each call.
            final List<String> keys = Arrays.asList(ESConfig.BoostableField.CONTENT_NGRAM.getASFieldName(),
                    ESConfig.BoostableField.CONTENT.getASFieldName(),
                    ESConfig.BoostableField.CONTENT_PHRASE.getASFieldName(),
                    ESConfig.BoostableField.MAIN.getASFieldName(),
                    ESConfig.BoostableField.MAIN_NGRAM.getASFieldName(),
                    ESConfig.BoostableField.MAIN_PHRASE.getASFieldName(),
                    ESConfig.BoostableField.METADATA.getASFieldName(),
                    ESConfig.BoostableField.METADATA_NGRAM.getASFieldName(),
                    ESConfig.BoostableField.METADATA_PHRASE.getASFieldName(),
                    ESConfig.BoostableField.FILE_CONTENT.getASFieldName(),
                    ESConfig.BoostableField.FILE_CONTENT_PHRASE.getASFieldName());

            // only the content fields and the language-specific file content fields are used, the first one giving fragments wins
            for (Map.Entry<String, HighlightField> highlightFieldEntry : highlightFieldsMap.entrySet()) {
                // Which allowed field wins depends on the iteration order of the highlight map,
                // not on the order of the keys list.
                if (keys.contains(highlightFieldEntry.getKey()) || FILE_CONTENT_FIELD_PATTERN.matcher(highlightFieldEntry.getKey()).matches()) {
                    processFragments(fragments, highlightFieldEntry.getValue());
                    // The first allowed field that leaves the collection non-empty ends the
                    // search. Because the collection is shared, once earlier inner hits added
                    // fragments, each later call stops after its first allowed field.
                    if (!fragments.isEmpty()) {
                        return;
                    }
                }
            }
        }
    }

    private void processFragments(Collection<String> fragments, HighlightField allHighlight) {
        // Null fragments and fragments whose text is already collected are skipped; the rest are
        // added as plain strings in order.
        Arrays.stream(allHighlight.fragments())
                .filter(Objects::nonNull)
                .filter(f -> !fragments.contains(f.string()))
                .map(Text::string)
                .forEach(fragments::add);
    }

    /**
     * Every inner hit of every group is visited with the same collection, so the first inner hit
     * with fragments seeds it and each later one adds at most one field's new fragments.
     */
    private void getExcerptFromInnerHits(Map<String, SearchHits> innerHitsMap, Collection<String> fragments) {
        for (Map.Entry<String, SearchHits> innerHits : innerHitsMap.entrySet()) {
            SearchHit[] hits = innerHits.getValue().getHits();
            for (SearchHit innerHit : hits) {
                processHighlightFields(innerHit.getHighlightFields(), fragments);
            }
        }
    }

    /**
     * Matches the file content field name followed by a two- or three-letter lowercase suffix and
     * an optional ".phrase", e.g. name + ".fr" or name + ".de.phrase"; matches() requires the
     * whole key to fit.
     */
    private static final Pattern FILE_CONTENT_FIELD_PATTERN = Pattern.compile(ESConfig.BoostableField.FILE_CONTENT.getASFieldName() + "\\.[a-z]{2,3}(\\.phrase)?$");
}
