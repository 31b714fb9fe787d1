/*
 * Builds a link to a node under the servlet context path. File nodes get a files URL without
 * language or ".html". Every other node, including one whose type is unknown, gets a render URL
 * for the given workspace and language.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.util;

import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.bin.Selveno;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;

/**
 * Helper class for URL generation.
 */
public final class URLGeneratorHelper {

    /**
     * Workspace and path are joined with no separator, so the path must start with "/": workspace
     * "live" and path "/sites/a/doc.pdf" give "<context>/files/live/sites/a/doc.pdf".
     */
    private static final String FILES_FORMAT = "%s/files/%s%s";

    /**
     * Example: workspace "live", language "en" and path "/sites/a/home" give
     * "<context>/cms/render/live/en/sites/a/home.html".
     */
    private static final String STAGED_RENDER_FORMAT = "%s/cms/render/%s/%s%s.html";

    private URLGeneratorHelper() {
    }

    /**
     * Generate URL using available parameters.
     * @param workspace workspace
     * @param language language
     * @param nodeType node type
     * @param path path
     * @return generated URL
     */
    public static String generateUrl(String workspace, String language, String nodeType, String path) {
        String contextPath = Selveno.getContextPath();
        // The render URL is built up front because it is the result on every path except a file
        // node.
        String nonFileURL = String.format(STAGED_RENDER_FORMAT, contextPath, workspace, language, path);
        try {
            ExtendedNodeType extendedNodeType = NodeTypeRegistry.getInstance().getNodeType(nodeType, false);
            if (extendedNodeType != null && extendedNodeType.isNodeType("jnt:file")) {
                return String.format(FILES_FORMAT, contextPath, workspace, path);
            }
        } catch (NoSuchNodeTypeException e) {
            // An unregistered node type falls back to the render URL instead of failing the
            // request.
            return nonFileURL;
        }
        return nonFileURL;
    }

}
