/* Stand-in of the platform: content helpers. */
package org.selveno.services.content;

import javax.jcr.Value;
import javax.jcr.PropertyType;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;

public final class JCRContentUtils {

    private static final int DEFAULT_NAME_LENGTH = 32;

    private JCRContentUtils() {
    }

    /** The closest ancestor of node that is of the given type, or null (also when the ancestors can't be read). */
    public static JCRNodeWrapper getParentOfType(JCRNodeWrapper node, String type) {
        try {
            JCRNodeWrapper parent = node;
            while (parent.getDepth() > 0) {
                parent = (JCRNodeWrapper) parent.getParent();
                if (parent.isNodeType(type)) {
                    return parent;
                }
            }
        } catch (RepositoryException e) {
            return null;
        }
        return null;
    }

    public static boolean isNodeType(JCRNodeWrapper node, String... types) throws RepositoryException {
        return isNodeType(node, Arrays.asList(types));
    }

    /** The nodes of the given type below node, at any depth. */
    public static NodeIterator getDescendantNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        return node.getSession().getWorkspace().getQueryManager().createQuery("SELECT * FROM [" + type
                + "] WHERE ISDESCENDANTNODE('" + node.getPath().replace("'", "''") + "')", Query.JCR_SQL2)
                .execute().getNodes();
    }

    public static String generateNodeName(String text) {
        return generateNodeName(text, DEFAULT_NAME_LENGTH);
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

    /** The path of the system site, which holds what all sites share. */
    public static String getSystemSitePath() {
        return "/sites/systemsite";
    }

    /** The key of the site a path lies in ("acme" for /sites/acme/home), or null outside /sites. */
    public static String getSiteKey(String path) {
        if (path == null || !path.startsWith("/sites/")) {
            return null;
        }
        return StringUtils.substringBefore(path.substring("/sites/".length()), "/");
    }

    public static boolean isNodeType(JCRNodeWrapper node, Collection<String> types) throws RepositoryException {
        for (String type : types) {
            if (node.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }

    /** The name itself when the node has no child of that name, else the name with the first free suffix "-n". */
    public static String findAvailableNodeName(JCRNodeWrapper node, String name) throws RepositoryException {
        String available = name;
        for (int i = 1; node.hasNode(available); i++) {
            available = name + "-" + i;
        }
        return available;
    }

    /** A node name made of the text: lower case, other characters than letters, digits, '-' and '_' as '-'. */
    public static String generateNodeName(String text, int maxLength) {
        String name = text.trim().toLowerCase().replaceAll("[^\\p{L}\\p{N}_-]+", "-");
        return name.length() > maxLength ? name.substring(0, maxLength) : name;
    }

    /** The first children of the node that are of the type, at most limit of them. */
    public static List<JCRNodeWrapper> getChildrenOfType(JCRNodeWrapper node, String type, int limit)
            throws RepositoryException {
        List<JCRNodeWrapper> children = getNodes(node, type);
        return children.size() > limit ? children.subList(0, limit) : children;
    }

    /** The children of the node that are of the type. */
    public static List<JCRNodeWrapper> getNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        List<JCRNodeWrapper> nodes = new ArrayList<>();
        for (JCRNodeWrapper child : node.getNodes()) {
            if (child.isNodeType(type)) {
                nodes.add(child);
            }
        }
        return nodes;
    }

    /** The path with the characters that JCR names may not hold ([ ] * |) escaped as %XX in each segment. */
    public static String escapeNodePath(String path) {
        StringBuilder escaped = new StringBuilder();
        for (char c : path.toCharArray()) {
            escaped.append("[]*|".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
        }
        return escaped.toString();
    }

    /** The text as a JCR-SQL2 string literal's content. */
    public static String sqlEncode(String text) {
        return text.replace("'", "''");
    }

    /** The children of the node that are of the type. */
    public static List<JCRNodeWrapper> getChildrenOfType(JCRNodeWrapper node, String type) {
        List<JCRNodeWrapper> children = new ArrayList<>();
        try {
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                JCRNodeWrapper child = (JCRNodeWrapper) it.nextNode();
                if (child.isNodeType(type)) {
                    children.add(child);
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return children;
    }

    /** The node at the relative path below node, the missing ones added with that type. */
    public static JCRNodeWrapper getOrAddPath(JCRSessionWrapper session, JCRNodeWrapper node, String path, String type)
            throws RepositoryException {
        JCRNodeWrapper current = node;
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                current = current.hasNode(name) ? (JCRNodeWrapper) current.getNode(name) : current.addNode(name, type);
            }
        }
        return current;
    }

    /** The path of the parent ("/" for a child of the root). */
    public static String getParentJCRPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /** A value as a Java object: String, Long, Double, Boolean, Calendar, BigDecimal. */
    public static Object getValue(Value value) throws RepositoryException {
        switch (value.getType()) {
            case PropertyType.LONG:
                return value.getLong();
            case PropertyType.DOUBLE:
                return value.getDouble();
            case PropertyType.BOOLEAN:
                return value.getBoolean();
            case PropertyType.DATE:
                return value.getDate();
            case PropertyType.DECIMAL:
                return value.getDecimal();
            default:
                return value.getString();
        }
    }
}
