/* Stand-in of the platform: a content node as the modules see it (a Jackrabbit node behind JCRWrapping). */
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.ServletRequest;

import org.selveno.bin.Selveno;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.utils.LanguageCodeConverters;

public interface JCRNodeWrapper extends Node {

    @Override
    String getPath();

    @Override
    String getName();

    @Override
    JCRSessionWrapper getSession() throws RepositoryException;

    @Override
    JCRNodeWrapper getNode(String relPath) throws RepositoryException;

    @Override
    JCRNodeWrapper getParent() throws RepositoryException;

    @Override
    ExtendedNodeType[] getMixinNodeTypes() throws RepositoryException;

    @Override
    JCRNodeIteratorWrapper getNodes() throws RepositoryException;

    @Override
    JCRNodeWrapper addNode(String relPath, String primaryNodeTypeName) throws RepositoryException;

    @Override
    JCRPropertyWrapper getProperty(String relPath) throws RepositoryException;

    /** The property's value, values joined by a space when it has several, or null when it is not set. */
    default String getPropertyAsString(String name) {
        try {
            if (!hasProperty(name)) {
                return null;
            }
            Property property = getProperty(name);
            if (!property.isMultiple()) {
                return property.getString();
            }
            List<String> values = new ArrayList<>();
            for (Value value : property.getValues()) {
                values.add(value.getString());
            }
            return String.join(" ", values);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The node's title (jcr:title), or its name when it has none. */
    default String getDisplayableName() {
        String title = getPropertyAsString("jcr:title");
        return title != null ? title : getName();
    }

    /** When the node was last modified (jcr:lastModified), or null when that is not recorded. */
    default Date getLastModifiedAsDate() throws RepositoryException {
        return hasProperty("jcr:lastModified") ? getProperty("jcr:lastModified").getDate().getTime() : null;
    }

    default void saveSession() throws RepositoryException {
        getSession().save();
    }

    /** The languages of the node's translations (its j:translation_<language> children). */
    default List<Locale> getExistingLocales() throws RepositoryException {
        List<Locale> locales = new ArrayList<>();
        for (NodeIterator translations = getNodes("j:translation_*"); translations.hasNext();) {
            locales.add(LanguageCodeConverters.languageCodeToLocale(
                    translations.nextNode().getName().substring("j:translation_".length())));
        }
        return locales;
    }

    /** The render URL of this node in its session's workspace and language. */
    default String getUrl() {
        try {
            JCRSessionWrapper session = getSession();
            return Selveno.getContextPath() + "/cms/render/" + session.getWorkspace().getName() + "/"
                    + session.getLocale() + getPath() + ".html";
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content of this file node (its jcr:content child). */
    default JCRFileContent getFileContent() throws RepositoryException {
        return new JCRFileContent(getNode("jcr:content"));
    }

    /** The Jackrabbit node behind this platform node. */
    default Node getRealNode() {
        return (Node) JCRWrapping.unwrap(this);
    }

    default String getPrimaryNodeTypeName() throws RepositoryException {
        return getPrimaryNodeType().getName();
    }

    /** Renames the node in place (a move within its parent). */
    default void rename(String newName) throws RepositoryException {
        getSession().move(getPath(), getParent().getPath() + "/" + newName);
    }

    default Date getCreationDateAsDate() throws RepositoryException {
        return hasProperty("jcr:created") ? getProperty("jcr:created").getDate().getTime() : null;
    }

    default String getCreationUser() {
        return getPropertyAsString("jcr:createdBy");
    }

    default String getModificationUser() {
        return getPropertyAsString("jcr:lastModifiedBy");
    }

    /**
     * Whether the session's user holds the permission on this node. The stand-in has no roles: system sessions and
     * the root user hold every permission, other users none.
     */
    default boolean hasPermission(String permission) {
        try {
            SelvenoUser user = getSession().getUser();
            return user == null || "root".equals(user.getUsername());
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The render URL of this node with the scheme, host and port of the request. */
    default String getAbsoluteUrl(ServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + getUrl();
    }

    /** The site this node belongs to, or null outside a site. */
    default JCRSiteNode getResolveSite() throws RepositoryException {
        Node node = this;
        while (!(node instanceof JCRSiteNode)) {
            if (node.getDepth() == 0) {
                return null;
            }
            node = node.getParent();
        }
        return (JCRSiteNode) node;
    }

    /**
     * The access entries that apply to the node, by principal (u:name, g:name): rows of [path of the ACL's node,
     * GRANT or DENY, role], nearest first. They come from the j:acl children (jnt:ace: j:principal, j:aceType,
     * j:roles) of the node and of its ancestors, up to an ACL that does not inherit (j:inherit false).
     */
    default Map<String, List<String[]>> getAclEntries() throws RepositoryException {
        Map<String, List<String[]>> entries = new LinkedHashMap<>();
        for (Node node = this; ; node = node.getParent()) {
            if (node.hasNode("j:acl")) {
                Node acl = node.getNode("j:acl");
                for (NodeIterator aces = acl.getNodes(); aces.hasNext();) {
                    Node ace = aces.nextNode();
                    if (ace.hasProperty("j:principal") && ace.hasProperty("j:roles")) {
                        String type = ace.hasProperty("j:aceType") ? ace.getProperty("j:aceType").getString() : "GRANT";
                        for (Value role : ace.getProperty("j:roles").getValues()) {
                            entries.computeIfAbsent(ace.getProperty("j:principal").getString(), p -> new ArrayList<>())
                                    .add(new String[] {node.getPath(), type, role.getString()});
                        }
                    }
                }
                if (acl.hasProperty("j:inherit") && !acl.getProperty("j:inherit").getBoolean()) {
                    break;
                }
            }
            if (node.getDepth() == 0) {
                break;
            }
        }
        return entries;
    }
}
