/* Stand-in of the platform: a content node as the modules see it (a Jackrabbit node behind JCRWrapping). */
package org.selveno.services.content;

import javax.jcr.PropertyIterator;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.lock.Lock;
import javax.jcr.lock.LockException;
import javax.jcr.lock.LockManager;
import javax.jcr.query.Query;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.servlet.ServletRequest;

import org.apache.jackrabbit.core.NodeImpl;
import org.selveno.bin.Selveno;
import org.selveno.services.content.decorator.JCRFileContent;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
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
    JCRNodeIteratorWrapper getNodes(String namePattern) throws RepositoryException;

    @Override
    JCRNodeIteratorWrapper getNodes() throws RepositoryException;

    /**
     * The ACL entries of this node and its ancestors (their j:acl children of jnt:ace entries), nearest first: by
     * principal ("u:<user>", "g:<group>"), rows of [path of the node holding the entry, GRANT or DENY, role]; an ACL
     * that does not inherit (j:inherit false) is the last one read.
     */
    default Map<String, List<String[]>> getAclEntries() throws RepositoryException {
        Map<String, List<String[]>> entries = new LinkedHashMap<>();
        for (Node node = this; ; node = node.getParent()) {
            if (node.hasNode("j:acl")) {
                for (NodeIterator aces = node.getNode("j:acl").getNodes(); aces.hasNext();) {
                    JCRNodeWrapper ace = (JCRNodeWrapper) aces.nextNode();
                    String roles = ace.getPropertyAsString("j:roles");
                    for (String role : roles == null ? new String[0] : roles.split(" ")) {
                        entries.computeIfAbsent(ace.getPropertyAsString("j:principal"), p -> new ArrayList<>())
                                .add(new String[] {node.getPath(), ace.getPropertyAsString("j:aceType"), role});
                    }
                }
                if ("false".equals(((JCRNodeWrapper) node.getNode("j:acl")).getPropertyAsString("j:inherit"))) {
                    return entries;
                }
            }
            if (node.getDepth() == 0) {
                return entries;
            }
        }
    }

    /** Denies the roles to the principal on this node (unsaved). */
    default boolean denyRoles(String principal, Set<String> roles) throws RepositoryException {
        Map<String, String> changes = new HashMap<>();
        roles.forEach(role -> changes.put(role, "DENY"));
        return changeRoles(principal, changes);
    }

    /**
     * Sets the principal's roles on this node's own ACL (unsaved): each role to GRANT, DENY or REMOVE. The entries
     * are the jnt:ace nodes GRANT_<principal> and DENY_<principal> of its j:acl (":" in the name as "_").
     */
    default boolean changeRoles(String principal, Map<String, String> roles) throws RepositoryException {
        Node acl = hasNode("j:acl") ? getNode("j:acl") : addNode("j:acl", "jnt:acl");
        for (String type : List.of("GRANT", "DENY")) {
            String name = type + "_" + principal.replace(':', '_');
            Set<String> kept = new LinkedHashSet<>();
            if (acl.hasNode(name)) {
                kept.addAll(Arrays.asList(((JCRNodeWrapper) acl.getNode(name)).getPropertyAsString("j:roles")
                        .split(" ")));
                acl.getNode(name).remove();
            }
            roles.forEach((role, change) -> {
                kept.remove(role);
                if (change.equals(type)) {
                    kept.add(role);
                }
            });
            if (!kept.isEmpty()) {
                Node ace = acl.addNode(name, "jnt:ace");
                ace.setProperty("j:principal", principal);
                ace.setProperty("j:aceType", type);
                ace.setProperty("j:roles", kept.toArray(new String[0]));
            }
        }
        return true;
    }

    /** Grants the roles to the principal ("u:<user>", "g:<group>") on this node. */
    default boolean grantRoles(String principal, Set<String> roles) throws RepositoryException {
        Map<String, String> changes = new HashMap<>();
        roles.forEach(role -> changes.put(role, "GRANT"));
        return changeRoles(principal, changes);
    }

    /** The node's translations (its j:translation_<language> children), the repository's own nodes. */
    default NodeIterator getI18Ns() throws RepositoryException {
        return getRealNode().getNodes("j:translation_*");
    }

    @Override
    JCRNodeWrapper addNode(String relPath, String primaryNodeTypeName) throws RepositoryException;

    @Override
    JCRNodeWrapper addNode(String relPath) throws RepositoryException;

    @Override
    ExtendedNodeType getPrimaryNodeType() throws RepositoryException;

    @Override
    JCRPropertyWrapper getProperty(String relPath) throws RepositoryException;

    /** The path, the same for every reference to the node. */
    default String getCanonicalPath() {
        return getPath();
    }

    /** Whether the node has a translation (j:translation_<language> child) in that language. */
    default boolean hasI18N(Locale locale) throws RepositoryException {
        return hasNode("j:translation_" + locale);
    }

    /** Adds a node with the given identifier (when not null); the stand-in lets the repository set the dates. */
    default JCRNodeWrapper addNode(String name, String type, String identifier, Calendar created, String createdBy,
            Calendar lastModified, String lastModifiedBy) throws RepositoryException {
        if (identifier == null) {
            return addNode(name, type);
        }
        return (JCRNodeWrapper) JCRWrapping.wrap(((NodeImpl) JCRWrapping.unwrap(this))
                .addNodeWithUuid(name, type, identifier), Node.class, getSession());
    }

    default String getPrimaryNodeTypeName() throws RepositoryException {
        return getPrimaryNodeType().getName();
    }

    /** The node of the user of this node's session. */
    default JCRUserNode getUser() {
        try {
            return getSession().getUserNode();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    default String getCreationUser() {
        return getPropertyAsString("jcr:createdBy");
    }

    default Date getCreationDateAsDate() throws RepositoryException {
        return hasProperty("jcr:created") ? getProperty("jcr:created").getDate().getTime() : null;
    }

    /** The URLs of the node's thumbnails (its thumbnail* children), by name. */
    default Map<String, String> getThumbnailUrls() throws RepositoryException {
        Map<String, String> urls = new HashMap<>();
        for (NodeIterator thumbnails = getNodes("thumbnail*"); thumbnails.hasNext();) {
            Node thumbnail = thumbnails.nextNode();
            urls.put(thumbnail.getName(), Selveno.getContextPath() + "/files/" + getSession().getWorkspace().getName()
                    + thumbnail.getPath());
        }
        return urls;
    }

    /** Renames the node in place (saved by the caller). */
    default void rename(String newName) throws RepositoryException {
        if (newName.isEmpty()) {
            throw new RepositoryException("An empty name is no node name");
        }
        getSession().move(getPath(), getParent().getPath() + "/" + newName);
    }

    default boolean isVersioned() throws RepositoryException {
        return isNodeType("mix:versionable");
    }

    /** Makes the node versionable. */
    default void versionFile() throws RepositoryException {
        addMixin("mix:versionable");
    }

    /** Records a version of the saved node (making it versionable first) and leaves it checked out. */
    default void checkpoint() throws RepositoryException {
        if (!isVersioned()) {
            versionFile();
            getSession().save();
        }
        getSession().getWorkspace().getVersionManager().checkpoint(getPath());
    }

    /** The content of this file node. */
    default JCRFileContent getFileContent() throws RepositoryException {
        return new JCRFileContent(this);
    }

    /** Stores the data as the file child of that name (created when missing), not saved. */
    default JCRNodeWrapper uploadFile(String name, InputStream data, String mimeType) throws RepositoryException {
        JCRNodeWrapper file = hasNode(name) ? getNode(name) : addNode(name, "jnt:file");
        file.getFileContent().uploadFile(data, mimeType);
        return file;
    }

    /** The user owning the node's first lock, or null when it is not locked. */
    default String getLockOwner() throws RepositoryException {
        Set<String> types = lockTypes();
        return types.isEmpty() ? null : types.iterator().next().split(":")[0];
    }

    /** The node's locks as "owner:type" entries, under the key null (locks are not per language here). */
    default Map<String, List<String>> getLockInfos() throws RepositoryException {
        Map<String, List<String>> infos = new HashMap<>();
        if (!lockTypes().isEmpty()) {
            infos.put(null, new ArrayList<>(lockTypes()));
        }
        return infos;
    }

    /** Releases the session user's lock of that type (unsaved); a user without such a lock gets a LockException. */
    default void unlock(String type) throws RepositoryException {
        String owner = getSession().getUser().getUsername();
        if (!lockTypes().contains(owner + ":" + type)) {
            throw new LockException("No " + type + " lock of " + owner + " on " + getPath());
        }
        unlock(type, owner);
    }

    /** Removes every lock of the node, saved. */
    default void clearAllLocks() throws RepositoryException {
        if (hasProperty("j:lockTypes")) {
            getProperty("j:lockTypes").remove();
            getSession().save();
        }
    }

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

    /** The Jackrabbit node behind this platform node. */
    default Node getRealNode() {
        return (Node) JCRWrapping.unwrap(this);
    }

    default String getModificationUser() {
        return getPropertyAsString("jcr:lastModifiedBy");
    }

    /**
     * Whether the session's user holds the permission on this node: system sessions and the root user hold every
     * permission; another user holds those of the roles (/roles/<role>, else the jnt:role of that name;
     * j:permissionNames) that the node's ACL entries (getAclEntries) grant to "u:<user>" or to "g:<group>" of its
     * groups. For each role the entry nearest to the node decides, so a role denied on a node is not held there even
     * when an ancestor grants it.
     */
    default boolean hasPermission(String permission) {
        try {
            SelvenoUser user = getSession().getUser();
            if (getSession().isSystem() || user == null || user.isRoot()) {
                return true;
            }
            List<String[]> rows = new ArrayList<>();
            Map<String, List<String[]>> entries = getAclEntries();
            rows.addAll(entries.getOrDefault("u:" + user.getUsername(), List.of()));
            for (String group : SelvenoGroupManagerService.getInstance().getMembershipByPath(user.getUserKey())) {
                rows.addAll(entries.getOrDefault("g:" + group.substring(group.lastIndexOf('/') + 1), List.of()));
            }
            rows.sort((a, b) -> b[0].length() - a[0].length());
            Set<String> decided = new HashSet<>();
            Set<String> granted = new HashSet<>();
            for (String[] row : rows) {
                if (decided.add(row[2]) && "GRANT".equals(row[1])) {
                    granted.add(row[2]);
                }
            }
            return JCRTemplate.getInstance().doExecuteWithSystemSession(roles -> {
                for (String role : granted) {
                    Query query = roles.getWorkspace().getQueryManager().createQuery("SELECT * FROM [jnt:role]"
                            + " AS r WHERE LOCALNAME(r) = $role", Query.JCR_SQL2);
                    query.bindValue("role", roles.getValueFactory().createValue(role));
                    NodeIterator named = query.execute().getNodes();
                    JCRNodeWrapper node = roles.nodeExists("/roles/" + role) ? roles.getNode("/roles/" + role)
                            : named.hasNext() ? (JCRNodeWrapper) named.nextNode() : null;
                    String names = node != null ? node.getPropertyAsString("j:permissionNames") : null;
                    if (names != null && Arrays.asList(names.split(" ")).contains(permission)) {
                        return true;
                    }
                }
                return false;
            });
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The render URL of this node with the scheme, host and port of the request. */
    default String getAbsoluteUrl(ServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + getUrl();
    }

    /** The content provider holding the node: the platform's repository. */
    default JCRStoreProvider getProvider() {
        return JCRStoreProvider.DEFAULT;
    }

    /** The definition of the property named so (not a residual one) in the node's types, or null. */
    default PropertyDefinition getApplicablePropertyDefinition(String propertyName) throws RepositoryException {
        List<NodeType> types = new ArrayList<>(List.of(getMixinNodeTypes()));
        types.add(0, getPrimaryNodeType());
        for (NodeType type : types) {
            for (PropertyDefinition definition : type.getPropertyDefinitions()) {
                if (definition.getName().equals(propertyName)) {
                    return definition;
                }
            }
        }
        return null;
    }

    /** Marked for deletion (jmix:markedForDeletion): deleted at its next publication, in the platform. */
    default boolean isMarkedForDeletion() throws RepositoryException {
        return isNodeType("jmix:markedForDeletion");
    }

    /** Marks the node (jmix:markedForDeletionRoot, with the comment) and its subtree for deletion. */
    default void markForDeletion(String comment) throws RepositoryException {
        addMixin("jmix:markedForDeletionRoot");
        setProperty("j:deletionMessage", comment);
        markSubtree(getRealNode(), true);
    }

    default void unmarkForDeletion() throws RepositoryException {
        removeMixin("jmix:markedForDeletionRoot");
        markSubtree(getRealNode(), false);
    }

    private static void markSubtree(Node node, boolean marked) throws RepositoryException {
        if (marked) {
            node.addMixin("jmix:markedForDeletion");
        } else if (node.isNodeType("jmix:markedForDeletion")) {
            node.removeMixin("jmix:markedForDeletion");
        }
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            markSubtree(children.nextNode(), marked);
        }
    }

    /** Locked by the platform: the node holds lock types (j:lockTypes, "owner:type"). */
    @Override
    default boolean isLocked() throws RepositoryException {
        return hasProperty("j:lockTypes");
    }

    /** Locks the node for the owner with that lock type (the platform's locks are kept on the node). */
    default boolean lockAndStoreToken(String type, String owner) throws RepositoryException {
        addMixin("jmix:lockable");
        Set<String> types = lockTypes();
        types.add(owner + ":" + type);
        setProperty("j:lockTypes", types.toArray(new String[0]));
        return true;
    }

    /** Removes the owner's lock of that type; the node is unlocked when it holds no other. */
    default void unlock(String type, String owner) throws RepositoryException {
        Set<String> types = lockTypes();
        types.remove(owner + ":" + type);
        setProperty("j:lockTypes", types.isEmpty() ? null : types.toArray(new String[0]));
    }

    private Set<String> lockTypes() throws RepositoryException {
        Set<String> types = new LinkedHashSet<>();
        if (hasProperty("j:lockTypes")) {
            for (Value value : getProperty("j:lockTypes").getValues()) {
                types.add(value.getString());
            }
        }
        return types;
    }

    /** The path of this node in the workspace (the node of the same identifier there); ItemNotFoundException if none. */
    default String getCorrespondingNodePath(String workspace) throws RepositoryException {
        JCRSessionWrapper session = JCRSessionFactory.getInstance().login(null, workspace, null);
        try {
            return session.getNodeByIdentifier(getIdentifier()).getPath();
        } finally {
            session.logout();
        }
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

    /** Whether the node is a file (nt:file). */
    default boolean isFile() {
        try {
            return isNodeType("nt:file");
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The language of the session the node was read in. */
    default String getLanguage() {
        try {
            Locale locale = getSession().getLocale();
            return locale == null ? null : locale.toString();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the node may be shown in one of the languages: false when all of them are among its j:invalidLanguages. */
    default boolean checkLanguageValidity(Set<String> languages) throws RepositoryException {
        if (!hasProperty("j:invalidLanguages")) {
            return true;
        }
        Set<String> invalid = new HashSet<>();
        for (Value value : getProperty("j:invalidLanguages").getValues()) {
            invalid.add(value.getString());
        }
        return !invalid.containsAll(languages);
    }

    /**
     * The roles each principal has on the node, GRANT or DENY, from the ACL entries of the node and its ancestors:
     * for each role the entry nearest to the node decides.
     */
    default Map<String, Map<String, String>> getActualAclEntries() throws RepositoryException {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        getAclEntries().forEach((principal, rows) -> {
            Map<String, String> roles = new LinkedHashMap<>();
            for (String[] row : rows) {
                roles.putIfAbsent(row[2], row[1]);
            }
            entries.put(principal, roles);
        });
        return entries;
    }

    /** The names of the node's primary type and mixins. */
    default List<String> getNodeTypes() throws RepositoryException {
        List<String> names = new ArrayList<>();
        names.add(getPrimaryNodeType().getName());
        for (NodeType mixin : getMixinNodeTypes()) {
            names.add(mixin.getName());
        }
        return names;
    }

    /** Copies the node with its subtree below dest, under that name, in the node's session (saved with it). */
    default boolean copy(JCRNodeWrapper dest, String name, boolean allowsExternalSharedNodes) throws RepositoryException {
        copyInto(getRealNode(), (Node) JCRWrapping.unwrap(dest), name);
        return true;
    }

    private static void copyInto(Node source, Node destParent, String name) throws RepositoryException {
        Node copy = destParent.addNode(name, source.getPrimaryNodeType().getName());
        for (NodeType mixin : source.getMixinNodeTypes()) {
            if (!copy.isNodeType(mixin.getName())) {
                copy.addMixin(mixin.getName());
            }
        }
        for (PropertyIterator it = source.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (!property.getDefinition().isProtected()) {
                if (property.isMultiple()) {
                    copy.setProperty(property.getName(), property.getValues());
                } else {
                    copy.setProperty(property.getName(), property.getValue());
                }
            }
        }
        for (NodeIterator children = source.getNodes(); children.hasNext();) {
            Node child = children.nextNode();
            if (!child.getDefinition().isProtected()) {
                copyInto(child, copy, child.getName());
            }
        }
    }

    /** The node's translation in that language (its j:translation_<language> child), or null when it has none. */
    default Node getI18N(Locale locale) throws RepositoryException {
        return hasNode("j:translation_" + locale) ? getNode("j:translation_" + locale) : null;
    }

    /** The node's translation in that language, made (jnt:translation, with jcr:language) when it has none. */
    default Node getOrCreateI18N(Locale locale) throws RepositoryException {
        Node translation = getI18N(locale);
        if (translation != null) {
            return translation;
        }
        translation = addNode("j:translation_" + locale, "jnt:translation");
        translation.setProperty("jcr:language", locale.toString());
        return translation;
    }
}
