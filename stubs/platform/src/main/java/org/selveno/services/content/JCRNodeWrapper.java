/* Stand-in of the platform: a content node as the modules see it (a Jackrabbit node behind JCRWrapping). */
package org.selveno.services.content;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
    JCRNodeIteratorWrapper getNodes() throws RepositoryException;

    @Override
    JCRNodeWrapper addNode(String relPath, String primaryNodeTypeName) throws RepositoryException;

    @Override
    JCRPropertyWrapper getProperty(String relPath) throws RepositoryException;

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

    /** The user owning the node's lock, or null when it is not locked. */
    default String getLockOwner() throws RepositoryException {
        return isLocked() ? getLock().getLockOwner() : null;
    }

    /** The node's locks as "user:type" entries, under the key null (locks are not per language here). */
    default Map<String, List<String>> getLockInfos() throws RepositoryException {
        Map<String, List<String>> infos = new HashMap<>();
        if (isLocked() && hasProperty("j:lockTypes")) {
            List<String> types = new ArrayList<>();
            for (Value value : getProperty("j:lockTypes").getValues()) {
                types.add(value.getString());
            }
            infos.put(null, types);
        }
        return infos;
    }

    /** Locks the saved node for userId with a lock of that type; the lock token is kept on the node. */
    default boolean lockAndStoreToken(String type, String userId) throws RepositoryException {
        JCRSessionWrapper session = getSession();
        if (!isNodeType("jmix:lockable")) {
            addMixin("jmix:lockable");
            session.save();
        }
        if (!isLocked()) {
            Lock lock = session.getWorkspace().getLockManager().lock(getPath(), false, false, Long.MAX_VALUE, userId);
            setProperty("j:locktoken", lock.getLockToken());
        }
        List<String> types = new ArrayList<>(getLockInfos().getOrDefault(null, List.of()));
        types.add(userId + ":" + type);
        setProperty("j:lockTypes", types.toArray(new String[0]));
        session.save();
        return true;
    }

    /** Releases the session user's lock of that type; the node is unlocked when no lock is left. */
    default void unlock(String type) throws RepositoryException {
        List<String> types = new ArrayList<>(getLockInfos().getOrDefault(null, List.of()));
        if (!types.remove(getSession().getUser().getUsername() + ":" + type)) {
            throw new LockException("No " + type + " lock of " + getSession().getUser().getUsername() + " on "
                    + getPath());
        }
        if (types.isEmpty()) {
            clearAllLocks();
        } else {
            addLockToken();
            setProperty("j:lockTypes", types.toArray(new String[0]));
            getSession().save();
        }
    }

    /** Removes every lock of the node. */
    default void clearAllLocks() throws RepositoryException {
        if (!isLocked()) {
            return;
        }
        addLockToken();
        getSession().getWorkspace().getLockManager().unlock(getPath());
        getProperty("j:lockTypes").remove();
        getProperty("j:locktoken").remove();
        getSession().save();
    }

    private void addLockToken() throws RepositoryException {
        LockManager locks = getSession().getWorkspace().getLockManager();
        String token = getProperty("j:locktoken").getString();
        if (!Arrays.asList(locks.getLockTokens()).contains(token)) {
            locks.addLockToken(token);
        }
    }

    /**
     * Whether the session's user holds the permission on the node: the root user and system sessions hold all;
     * others through the roles that the jnt:ace entries of the node's and its ancestors' j:acl grant to them
     * (u:name) or to their groups (g:name); a role is a jnt:role node of that name, its j:permissionNames (separated
     * by spaces) its permissions.
     */
    default boolean hasPermission(String permission) {
        try {
            SelvenoUser user = getSession().getUser();
            if (user == null || "root".equals(user.getUsername())) {
                return true;
            }
            Set<String> principals = new HashSet<>();
            principals.add("u:" + user.getUsername());
            for (String group : SelvenoGroupManagerService.getInstance().getMembershipByPath(user.getUserKey())) {
                principals.add("g:" + group.substring(group.lastIndexOf('/') + 1));
            }
            JCRSessionWrapper session = getSession();
            for (Node node = this; ; node = node.getParent()) {
                if (node.hasNode("j:acl")) {
                    for (NodeIterator aces = node.getNode("j:acl").getNodes(); aces.hasNext();) {
                        Node ace = aces.nextNode();
                        if (ace.hasProperty("j:principal") && ace.hasProperty("j:roles")
                                && principals.contains(ace.getProperty("j:principal").getString())
                                && !"DENY".equals(((JCRNodeWrapper) ace).getPropertyAsString("j:aceType"))) {
                            for (Value role : ace.getProperty("j:roles").getValues()) {
                                for (NodeIterator roles = session.getWorkspace().getQueryManager().createQuery(
                                        "SELECT * FROM [jnt:role] AS r WHERE LOCALNAME(r) = '"
                                        + JCRContentUtils.sqlEncode(role.getString()) + "'", Query.JCR_SQL2)
                                        .execute().getNodes(); roles.hasNext();) {
                                    String permissions = ((JCRNodeWrapper) roles.nextNode())
                                            .getPropertyAsString("j:permissionNames");
                                    if (permissions != null && Arrays.asList(permissions.split(" "))
                                            .contains(permission)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                if (node.getDepth() == 0) {
                    return false;
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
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
}
