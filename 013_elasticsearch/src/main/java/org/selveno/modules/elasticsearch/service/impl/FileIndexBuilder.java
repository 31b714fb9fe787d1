/*
 * Decides which file nodes enter the file indices, and builds their mappings and documents. A node
 * qualifies when it is a jnt:file whose name does not end in .css or .js, or a jnt:resource other
 * than the two thumbnail renditions. An accepted resource is indexed under its parent's path, so a
 * content change reindexes the owning file. Mappings add a multi-field jfs:fileName and a long
 * jfs:contentLength. Documents gain the content type, and for sub-resources also the file name,
 * length and extracted text.
 */
package org.selveno.modules.elasticsearch.service.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.lang.StringUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.indexer.generator.JSONMappingGenerator;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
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
        return "jfs:file";
    }

    @Override
    public boolean isNodeAccepted(JCRNodeWrapper node) throws RepositoryException {
        // Null input is rejected here, so getNodePathsToIndex can pass any node through.
        if (node == null) {
            return false;
        }
        // Resources are tested first: a resource named thumbnail or thumbnail2 is rejected, and
        // any other name is accepted.
        if (node.isNodeType("jnt:resource")) {
            return !StringUtils.equals(node.getName(), "thumbnail") && !StringUtils.equals(node.getName(), "thumbnail2");
        } else if (node.isNodeType("jnt:file")) {
            // Only the name suffix is checked, so "site.css" and "app.js" are rejected while
            // "app.json" is accepted.
            return !node.getName().endsWith(".css") && !node.getName().endsWith(".js");
        } else {
            return false;
        }
    }

    @Override
    public Set<String> getIndexedMainResourceNodeTypes() {
        return Collections.singleton("jnt:file");
    }

    @Override
    public void populateCustomMappingProperties(JSONObject mappingProperties, boolean isMainResource) throws JSONException {
        // Both fields are added whether or not the mapping is for a main resource.
        addFileNameCustomMapping(mappingProperties);
        JSONObject propertyMapping = new JSONObject();
        propertyMapping.put("type", "long");
        mappingProperties.put("jfs:contentLength", propertyMapping);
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
                // For a resource below /files/report.pdf the indexed path is /files/report.pdf,
                // the file node that holds it.
                nodeToIndex = node.getParent();
            } else {
                nodeToIndex = node;
            }
        }
        // Gives zero or one path; rejected nodes produce an empty set.
        return nodeToIndex != null ? Collections.singleton(nodeToIndex.getPath()) : Collections.emptySet();
    }

    @Override
    public String getIndicesPrefix() {
        // With a configured prefix "dx" this yields "dx__file__".
        return getEsConfig().getIndicesPrefix() + "__" + "file" + "__";
    }

    @Override
    public JSONObject createMapping() {
        try {
            return JSONMappingGenerator.convert(getEsConfig().getFileMappedNodeTypesAndProperties(), true, this);
        } catch (NoSuchNodeTypeException | ESNotConfiguredException | JSONException e) {
            logger.error("unable to create mapping", e);
            throw new SelvenoRuntimeException(e);
        }
    }

    @Override
    public void populateCustomNodeProperties(JCRNodeWrapper node, Map<String, Object> nodeRepresentation, boolean isMainResource) throws JSONException, RepositoryException {
        if (!isMainResource) {
            nodeRepresentation.put("jfs:fileName", node.getName());
        }

        // Precondition: the node must be a JCRFileNode, or the cast throws ClassCastException.
        // Without file content, only the file name is recorded, and only for sub-resources.
        JCRFileNode fileNode = (JCRFileNode) node;
        JCRFileContent fileContent = fileNode.getFileContent();
        if (fileContent != null) {
            String extractedText = fileContent.getExtractedText();
            // Length and text are recorded only when text was extracted and the node is not a main
            // resource.
            if (StringUtils.isNotEmpty(extractedText) && !isMainResource) {
                nodeRepresentation.put("jfs:contentLength", fileContent.getContentLength());
                addExtractedTextToAll(extractedText, nodeRepresentation);
            }

            if (StringUtils.isNotEmpty(fileContent.getContentType())) {
                nodeRepresentation.put("jfs:contentType", fileContent.getContentType());
            } else {
                // An empty or missing content type falls back to the generic binary type.
                nodeRepresentation.put("jfs:contentType", "application/octet-stream");
            }
        }
    }

    @Override
    Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException {
        return getEsConfig().getFileMappedNodeTypesAndProperties();
    }

    private void addExtractedTextToAll(String extractedText, Map<String, Object> nodeRepresentation) {
        // Appends after a single space when jfs:all already holds a value, e.g. "intro" plus "pdf
        // body" becomes "intro pdf body"; otherwise the text is stored alone.
        nodeRepresentation.put("jfs:all", (nodeRepresentation.containsKey("jfs:all") ? nodeRepresentation.get("jfs:all") + " " : "") + extractedText);
    }

    private void addFileNameCustomMapping(JSONObject mappingProperties) throws JSONException {
        // The top-level text field is paired with two stored sub-fields: one analysed by the
        // word_delimited analyzer and one exact keyword value of the name.
        JSONObject fileNameMapping = new JSONObject();
        fileNameMapping.put("type", "text");

        JSONObject wordDelimitedAnalyzer = new JSONObject();
        wordDelimitedAnalyzer.put("type", "text");
        wordDelimitedAnalyzer.put("analyzer", "word_delimited");
        wordDelimitedAnalyzer.put("store",true);

        JSONObject keyword = new JSONObject();
        keyword.put("type", "keyword");
        keyword.put("store",true);


        JSONObject fields = new JSONObject();
        fields.put("word_delimited", wordDelimitedAnalyzer);
        fields.put("keyword", keyword);

        fileNameMapping.put("fields", fields);
        mappingProperties.put("jfs:fileName", fileNameMapping);
    }
}
