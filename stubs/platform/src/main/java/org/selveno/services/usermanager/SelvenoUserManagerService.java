/*
 * Stand-in of the platform: the user manager. Users are jnt:user nodes under /users, with a SHA-256 hex digest of
 * their password in j:password; "guest" is the user of requests without credentials.
 */
package org.selveno.services.usermanager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRUserNode;

public class SelvenoUserManagerService {

    public static final String GUEST_USERNAME = "guest";

    private static final SelvenoUserManagerService INSTANCE = new SelvenoUserManagerService();

    public static SelvenoUserManagerService getInstance() {
        return INSTANCE;
    }

    public static boolean isGuest(SelvenoUser user) {
        return user == null || GUEST_USERNAME.equals(user.getUsername());
    }

    /** The user node at path in the default workspace, or null. */
    public JCRUserNode lookupUserByPath(String path) {
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentSystemSession("default", null, null);
            return session.nodeExists(path) && session.getNode(path) instanceof JCRUserNode
                    ? (JCRUserNode) session.getNode(path) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** The users that match the criteria (see search); the stand-in's users are the server's, of no site. */
    public Set<JCRUserNode> searchUsers(Properties criteria, String siteKey, String providerKey,
            JCRSessionWrapper session) {
        return siteKey != null ? new LinkedHashSet<>() : searchUsers(criteria, providerKey, session);
    }

    public Set<JCRUserNode> searchUsers(Properties criteria, String providerKey, JCRSessionWrapper session) {
        return new LinkedHashSet<>(search("/users", "jnt:user", criteria, session));
    }

    /**
     * The nodes of the type below the folder whose name or one of whose properties matches a criterion (value with *
     * wildcards; "*" as the key means any of them, "*" as the value any node).
     */
    @SuppressWarnings("unchecked")
    static <T> Set<T> search(String folder, String type, Properties criteria, JCRSessionWrapper session) {
        Set<T> found = new LinkedHashSet<>();
        try {
            if (!session.nodeExists(folder)) {
                return found;
            }
            for (JCRNodeWrapper node : session.getNode(folder).getNodes()) {
                if (!node.isNodeType(type)) {
                    continue;
                }
                boolean match = criteria == null || criteria.isEmpty();
                for (String key : criteria == null ? Set.<String>of() : criteria.stringPropertyNames()) {
                    String pattern = "(?i)" + criteria.getProperty(key).replace("*", ".*");
                    match |= node.getName().matches(pattern) || matches(node, key, pattern);
                }
                if (match) {
                    found.add((T) node);
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static boolean matches(JCRNodeWrapper node, String key, String pattern) throws RepositoryException {
        for (javax.jcr.PropertyIterator it = "*".equals(key) ? node.getProperties() : node.getProperties(key);
                it.hasNext(); ) {
            javax.jcr.Property property = it.nextProperty();
            if (!property.isMultiple() && property.getString().matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /** The user node at path, read in the given session, or null. */
    public JCRUserNode lookupUserByPath(String path, JCRSessionWrapper session) {
        try {
            return session.nodeExists(path) && session.getNode(path) instanceof JCRUserNode
                    ? (JCRUserNode) session.getNode(path) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    /** The node of the user with that name, or null. */
    public JCRUserNode lookupUser(String username) {
        return lookupUserByPath("/users/" + username);
    }

    /** The node of the user with that name, or null. */
    public JCRUserNode lookup(String username) {
        return lookupUser(username);
    }

    /** The user whose password matches, or null. */
    public SelvenoUser authenticate(String username, String password) {
        JCRUserNode user = lookupUserByPath("/users/" + username);
        try {
            if (user != null && user.hasProperty("j:password")
                    && user.getProperty("j:password").getString().equals(digest(password))) {
                return new SelvenoUser(username);
            }
        } catch (RepositoryException e) {
            return null;
        }
        return null;
    }

    public static String digest(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the user /users/<name> with the digest of its password and the properties, in the session (unsaved). */
    public JCRUserNode createUser(String name, String password, Properties properties, JCRSessionWrapper session)
            throws RepositoryException {
        JCRNodeWrapper user = session.getNode("/users").addNode(name, "jnt:user");
        user.setProperty("j:password", digest(password));
        for (String key : properties.stringPropertyNames()) {
            user.setProperty(key, properties.getProperty(key));
        }
        return (JCRUserNode) session.getNode(user.getPath());
    }

    /** The root user's node. */
    public JCRUserNode lookupRootUser() {
        return lookupUser("root");
    }


    /** The user of that name for the site; the stand-in's users are all server users. */
    public JCRUserNode lookupUser(String name, String siteKey) {
        return lookupUser(name);
    }
}
