/*
 * Wraps one Elasticsearch SearchHit as a GraphQL search hit and reads node metadata from the hit's
 * document fields under jgql: keys, which are captured once at construction. The plain getters
 * turn a field's value into a string, convert date fields through Instant, and return null when
 * the field is absent. Excerpts, keywords and tags first look at the top-level hit and fall back
 * to its inner hits, merging values without duplicates. The JCR node itself is loaded on demand
 * through the current user's session, and the link is built from the workspace, locale, node type
 * and path.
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

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.URLGeneratorHelper;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedTypesHandler;
import org.selveno.modules.graphql.provider.dxm.util.ContextUtil;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLName("searchHit")
@GraphQLDescription("Detailed information about search hit")
public class GqlSearchHit {
    private static Logger logger = LoggerFactory.getLogger(GqlSearchHit.class);
    private final SearchHit hit;
    /**
     * Taken from hit.getFields() once; the string and date getters look their keys up here, so a
     * key missing from the hit's returned fields gives null.
     */
    private final Map<String, DocumentField> fields;
    private JCRSiteNode siteNode;
    private NodeQueryExtensions.Workspace workspace;
    private String locale;
    /**
     * Only getNode uses this session, to resolve the hit's id, so node access runs with this
     * session's permissions.
     */
    private JCRSessionWrapper currentUserSession;

    public GqlSearchHit(SearchHit hit, JCRSiteNode siteNode, NodeQueryExtensions.Workspace workspace, String locale, JCRSessionWrapper currentUserSession) {
        this.hit = hit;
        this.siteNode = siteNode;
        this.workspace = workspace;
        this.locale = locale;
        this.currentUserSession = currentUserSession;
        this.fields = hit.getFields();
    }

    /**
     * Information about JCR node, lookup {@link org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode} for deeper insight
     */
    @GraphQLField
    @GraphQLName("node")
    @GraphQLDescription("Information about JCR node, lookup JCRNode in API docs for deeper insight")
    public GqlJcrNode getNode() {
        try {
            // Looks the node up by the jgql:id value in the current user's session and lets
            // SpecializedTypesHandler pick the GraphQL node type; a RepositoryException from the
            // lookup is rethrown unchecked as DataFetchingException.
            return SpecializedTypesHandler.getNode(currentUserSession.getNodeByIdentifier(hit.getFields().get("jgql:id").getValue().toString()));
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    /**
     * Node UUID
     */
    @GraphQLField
    @GraphQLName("id")
    @GraphQLDescription("ID of the node")
    public String getId() {
        return getStringValue(fields.get("jgql:id"));
    }

    /**
     * Node path
     */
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
        // When the node type field holds several values, only the first one is used.
        return field != null ? field.getValues().get(0).toString() : null;
    }

    @GraphQLField
    @GraphQLName("mimeType")
    @GraphQLDescription("Mime type of the node")
    public String getMimeType(){
        DocumentField field = fields.get("jgql:mimeType");
        // The jgql:mimeType field wins; jcr:mimeType is read only when jgql:mimeType is absent,
        // and the method returns null when neither field exists.
        if(field != null){
            return field.getValue().toString();
        }
        field = fields.get("jcr:mimeType");
        return getStringValue(field);
    }

    @GraphQLField
    @GraphQLName("created")
    @GraphQLDescription("Date when node was created")
    public String getCreated() {
        // Date values go through getDateValue, so the stored text must be an ISO-8601 instant or
        // the request fails.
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
        Collection<String> fragments = new ArrayList<>();
        // Highlights on the top-level hit are tried first; inner hits are consulted only when the
        // top-level hit yields no fragment.
        processHighlightFields(hit.getHighlightFields(), fragments, false);

        if(fragments.isEmpty()) {
            Map<String, SearchHits> innerHits = hit.getInnerHits();
            if( innerHits != null) {
                getExcerptFromInnerHits(innerHits, fragments);
            }
        }

        // Fragments are joined with an HTML line break, so fragments a and b give "a<br/>b"; with
        // no fragments the result is the empty string.
        return Joiner.on("<br/>").skipNulls().join(fragments);
    }
    @GraphQLField
    @GraphQLName("link")
    @GraphQLDescription("Formatted link to the node")
    public String getLink(DataFetchingEnvironment environment) {
        // The node type and path come from this hit's own fields, and workspace.getValue()
        // supplies the workspace part of the URL.
        String link = URLGeneratorHelper.generateUrl(workspace.getValue(), locale, getNodeType(), getPath());
        HttpServletResponse httpResponse = ContextUtil.getHttpServletResponse(environment.getContext());
        // encodeURL lets the servlet container add session information when it needs to; without
        // an HTTP response in the context, the raw link is returned.
        return httpResponse != null ? httpResponse.encodeURL(link) : link;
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
        // A NaN score is returned as 0, so this field always holds a number.
        return Double.isNaN(score) ? 0 : score;
    }

    @GraphQLField
    @GraphQLName("keywords")
    @GraphQLDescription("Keywords associated with this hit")
    public Collection<String> getKeywords() {
        Collection<String> keywords = new ArrayList<>();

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

    private void extractCollectionFromHits(Collection<String> strings, String key){
        DocumentField field = fields.get(key);

        // A top-level field is used on its own; inner hits are read only when the hit has no such
        // field at all, even if the top-level field holds no values.
        if (field != null) {
            filterField(strings, field);
        } else {
            Map<String, SearchHits> innerHitsMap = hit.getInnerHits();
            if (innerHitsMap != null) {
                for (Map.Entry<String, SearchHits> innerHits : innerHitsMap.entrySet()) {
                    for (SearchHit innerHit : innerHits.getValue().getHits()) {
                        // Inner hits store the value under a prefixed name, e.g.
                        // "jgql:nodes.jgql:tags" for the tags key; values from every inner hit in
                        // every inner-hit group are merged.
                        field = innerHit.getFields().get("jgql:nodes." + key);
                        if (field != null) {
                            filterField(strings, field);
                        }
                    }
                }
            }
        }
    }

    private void filterField(Collection<String> strings, DocumentField field) {
        // Skips null values and any value whose string form is already collected, keeping
        // first-seen order; e.g. values x, null, x, y added to [y] leave [y, x].
        field.getValues().stream()
                .filter(Objects::nonNull)
                .filter(f -> !strings.contains(f.toString()))
                .map(Object::toString)
                .forEach(strings::add);
    }

    private String getStringValue(DocumentField field) {
        return field != null ? field.getValue().toString() : null;
    }

    private String getDateValue(DocumentField field) {
        if (field != null) {
            // An empty string counts as no date. Any other text goes to Instant.parse, which
            // throws DateTimeParseException for input that is not in ISO form, and the result is
            // Instant's canonical UTC text.
            if (StringUtils.isNotEmpty(field.getValue().toString())) {
                return Instant.parse(field.getValue().toString()).toString();
            }
        }
        return null;
    }

    private void processHighlightFields(Map<String, HighlightField>  highlightFieldsMap, Collection<String> fragments, boolean nested) {
        if (!highlightFieldsMap.isEmpty()) {
            // Highlight keys in priority order: the content fields first, then main, then
            // metadata, each group in its three variants as listed.
            List<String> keys = Arrays.asList(ESConfig.BoostableField.CONTENT_NGRAM.getASFieldName(),
                    ESConfig.BoostableField.CONTENT.getASFieldName(),
                    ESConfig.BoostableField.CONTENT_PHRASE.getASFieldName(),
                    ESConfig.BoostableField.MAIN.getASFieldName(),
                    ESConfig.BoostableField.MAIN_NGRAM.getASFieldName(),
                    ESConfig.BoostableField.MAIN_PHRASE.getASFieldName(),
                    ESConfig.BoostableField.METADATA.getASFieldName(),
                    ESConfig.BoostableField.METADATA_NGRAM.getASFieldName(),
                    ESConfig.BoostableField.METADATA_PHRASE.getASFieldName());

            for (String key : keys) {
                if(highlightFieldsMap.containsKey(key)) {
                    processFragments(fragments, highlightFieldsMap.get(key));
                    // Stops at the first key after which the shared collection is non-empty, so
                    // one hit normally contributes the fragments of a single field. Because the
                    // check looks at the shared collection, once an earlier inner hit has added
                    // fragments, each later inner hit contributes only its highest-priority
                    // highlighted field, even if that field adds nothing new.
                    if (!fragments.isEmpty()) {
                        return;
                    }
                }
            }
        }
    }

    private void processFragments(Collection<String> fragments, HighlightField allHighlight) {
        // Adds the text of each non-null fragment unless the same text is already collected.
        Arrays.stream(allHighlight
                .fragments())
                .filter(Objects::nonNull)
                .filter(f -> !fragments.contains(f.string()))
                .map(Text::string)
                .forEach(fragments::add);
    }

    private void getExcerptFromInnerHits(Map<String, SearchHits> innerHitsMap, Collection<String> fragments) {
        // The inner hits of all groups write into the same collection, so their fragments
        // accumulate in the map's iteration order.
        for(Map.Entry<String, SearchHits> innerHits : innerHitsMap.entrySet()) {
            for (SearchHit innerHit : innerHits.getValue().getHits()) {
                processHighlightFields(innerHit.getHighlightFields(), fragments, true);
            }
        }
    }
}
