/* Stand-in of the platform: content helpers. */
package org.selveno.services.content;

import java.net.URLConnection;
import java.text.Normalizer;
import java.util.Locale;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;

public final class JCRContentUtils {

    private static final int DEFAULT_NAME_LENGTH = 32;

    private JCRContentUtils() {
    }

    /** The closest ancestor of node that is of the given type, or null. */
    public static JCRNodeWrapper getParentOfType(JCRNodeWrapper node, String type) throws RepositoryException {
        JCRNodeWrapper parent = node;
        while (parent.getDepth() > 0) {
            parent = (JCRNodeWrapper) parent.getParent();
            if (parent.isNodeType(type)) {
                return parent;
            }
        }
        return null;
    }

    /** The nodes of the given type below node, at any depth. */
    public static NodeIterator getDescendantNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        return node.getSession().getWorkspace().getQueryManager().createQuery("SELECT * FROM [" + type
                + "] WHERE ISDESCENDANTNODE('" + node.getPath().replace("'", "''") + "')", Query.JCR_SQL2)
                .execute().getNodes();
    }

    /** A value to put between single quotes in a query. */
    public static String sqlEncode(String value) {
        return value.replace("'", "''");
    }

    public static String generateNodeName(String text) {
        return generateNodeName(text, DEFAULT_NAME_LENGTH);
    }

    /** A node name made of text: lower case letters, digits and dashes, at most maxLength long. */
    public static String generateNodeName(String text, int maxLength) {
        String name = Normalizer.normalize(StringUtils.defaultString(text), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-");
        name = StringUtils.strip(StringUtils.left(StringUtils.strip(name, "-"), maxLength), "-");
        return name.isEmpty() ? "untitled" : name;
    }

    /** name when node has no child of that name, else name-1, name-2 … (before the extension). */
    public static String findAvailableNodeName(JCRNodeWrapper node, String name) throws RepositoryException {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; node.hasNode(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /** The MIME type of a file name, or application/octet-stream when unknown. */
    public static String getMimeType(String fileName) {
        return getMimeType(fileName, "application/octet-stream");
    }

    public static String getMimeType(String fileName, String defaultMimeType) {
        String mimeType = fileName == null ? null
                : URLConnection.getFileNameMap().getContentTypeFor(fileName.toLowerCase(Locale.ROOT));
        return mimeType != null ? mimeType : defaultMimeType;
    }

    /** A local node name with the characters JCR forbids escaped. */
    public static String escapeLocalNodeName(String name) {
        return Text.escapeIllegalJcrChars(name);
    }

    /** A relative path whose segments are escaped local names. */
    public static String escapeNodePath(String path) {
        String[] segments = StringUtils.split(path, '/');
        for (int i = 0; i < segments.length; i++) {
            segments[i] = escapeLocalNodeName(segments[i]);
        }
        return (path.startsWith("/") ? "/" : "") + StringUtils.join(segments, '/');
    }
}
