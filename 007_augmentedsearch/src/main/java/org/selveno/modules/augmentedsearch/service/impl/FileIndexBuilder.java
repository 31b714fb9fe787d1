/*
 * Decides which repository nodes count as indexable files and builds both the search mapping and
 * the document fields for them. A change to a resource node is redirected to its parent file
 * through getNodePathsToIndex, so the file node is what gets indexed. The mapping comes from the
 * configured file node types and properties, plus custom entries for the file name and content
 * length. populateCustomNodeProperties fills the matching fields and appends extracted text to the
 * shared all-text field.
 */
package org.selveno.modules.augmentedsearch.service.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.lang.StringUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONMappingGenerator;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRFileContent;
import org.selveno.services.content.decorator.JCRFileNode;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIndexBuilder extends AbstractIndexBuilder {

    private static Logger logger = LoggerFactory.getLogger(FileIndexBuilder.class);

    @Override
    public String getTypeKey() {
        return "jgql:file";
    }

    @Override
    public boolean isNodeAccepted(JCRNodeWrapper node) throws RepositoryException {
        if (node == null) return false;
        // Resource nodes are rejected only when named thumbnail or thumbnail2. Any other resource
        // is accepted here without looking at its parent.
        if (node.isNodeType("jnt:resource")) {
            return !StringUtils.equals(node.getName(), "thumbnail") && !StringUtils.equals(node.getName(), "thumbnail2");
        } else if (node.isNodeType("jnt:file")) {
            // .css and .js files are not indexed
            return !node.getName().endsWith(".css") && !node.getName().endsWith(".js");
        }
        // Nodes that are neither resources nor files are always rejected.
        return false;
    }

    @Override
    public Set<String> getIndexedMainResourceNodeTypes() {
        return Collections.singleton("jnt:file");
    }

    @Override
    public void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException {
        addFileNameCustomMapping(mappingProperties);

        JSONObject propertyMapping = new JSONObject();
        // A numeric type matching the content length value written by
        // populateCustomNodeProperties.
        propertyMapping.put("type", "long");
        mappingProperties.put("jgql:contentLength", propertyMapping);
    }

    @Override
    public Set<String> getIndexedSubNodeTypes() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException {
        JCRNodeWrapper nodeToIndex = null;
        if (isNodeAccepted(node)) {
            if (node.isNodeType("jnt:resource")) {
                // A resource stands for the file that holds it. For example, a resource child of
                // /files/report.pdf yields /files/report.pdf.
                nodeToIndex = node.getParent();
            } else {
                nodeToIndex = node;
            }
        }
        // Rejected nodes give an empty set, so nothing is queued for them.
        return nodeToIndex != null ? Collections.singleton(nodeToIndex.getPath()) : Collections.emptySet();
    }

    @Override
    public String getIndicesPrefix() {
        // For example, a configured prefix "idx" gives "idx__file__".
        return getEsConfig().getIndicesPrefix() + "__" + "file" + "__";
    }

    @Override
    public JSONObject createMapping(ESConstants.IndexType indexType) {
        try {
            return JSONMappingGenerator.convert(getEsConfig().getFileMappedNodeTypesAndProperties(), indexType, true, this);
        } catch (NoSuchNodeTypeException | ESNotConfiguredException | JSONException e) {
            // Checked failures are logged and rethrown unchecked, so callers of createMapping need
            // not handle them.
            logger.error("unable to create mapping", e);
            throw new SelvenoRuntimeException(e);
        }
    }

    @Override
    public void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource)
            throws JSONException, RepositoryException {
        if (isMainResource) {
            // The file name is a copy of the system name and is set only for the main resource. If
            // the system name is absent, null is stored.
            nodeRepresentation.put("jgql:fileName", nodeRepresentation.get("jgql:systemName"));
        }

        // The cast assumes every node reaching here is a JCRFileNode. Any other node fails with
        // ClassCastException.
        final JCRFileNode fileNode = (JCRFileNode) node;
        final JCRFileContent fileContent = fileNode.getFileContent();
        if (fileContent != null) {
            final String extractedText = fileContent.getExtractedText();
            // Content length and text go in only for main resources with non-empty extracted
            // text.
            if (StringUtils.isNotEmpty(extractedText) && isMainResource) {
                nodeRepresentation.put("jgql:contentLength", fileContent.getContentLength());
                addExtractedTextToAll(extractedText, nodeRepresentation);
            }
            // The MIME type is set for main and non-main resources alike. It falls back to a
            // generic binary type when the content type is null or empty.
            if (StringUtils.isNotEmpty(fileContent.getContentType())) {
                nodeRepresentation.put("jgql:mimeType", fileContent.getContentType());
            } else {
                nodeRepresentation.put("jgql:mimeType", "application/octet-stream");
            }
        }
    }

    @Override
    Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getFileMappedNodeTypesAndProperties();
    }

    private void addExtractedTextToAll(String extractedText, Map<String, Object> nodeRepresentation) {
        // Appends with a single space, so an existing value "Annual report" plus text "Revenue
        // grew" becomes "Annual report Revenue grew". When the key is absent, the extracted text
        // is stored alone.
        nodeRepresentation.put("jgql:all",
                (nodeRepresentation.containsKey("jgql:all") ? nodeRepresentation.get("jgql:all") + " " : "") + extractedText);
    }

    private void addFileNameCustomMapping(JSONObject mappingProperties) throws JSONException {
        JSONObject fileNameMapping = new JSONObject();
        // The file name is indexed three ways: as analyzed text, through the word_delimited
        // sub-field, and as an exact keyword. Both sub-fields are stored.
        fileNameMapping.put("type", "text");

        JSONObject wordDelimitedAnalyzer = new JSONObject();
        wordDelimitedAnalyzer.put("type", "text");
        wordDelimitedAnalyzer.put("analyzer", "word_delimited");
        wordDelimitedAnalyzer.put("store", true);

        JSONObject keyword = new JSONObject();
        keyword.put("type", "keyword");
        keyword.put("store", true);

        JSONObject fields = new JSONObject();
        fields.put("word_delimited", wordDelimitedAnalyzer);
        fields.put("keyword", keyword);
        fileNameMapping.put("fields", fields);

        mappingProperties.put("jgql:fileName", fileNameMapping);
    }
}
