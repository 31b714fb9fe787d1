/*
 * Stand-in of the platform: the user manager. Users are jnt:user nodes under /users, with a SHA-256 hex digest of
 * their password in j:password; "guest" is the user of requests without credentials.
 */
package org.selveno.services.usermanager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.jcr.RepositoryException;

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

    /** The root user's node. */
    public JCRUserNode lookupRootUser() {
        return lookupUser("root");
    }


    /** The user of that name for the site; the stand-in's users are all server users. */
    public JCRUserNode lookupUser(String name, String siteKey) {
        return lookupUser(name);
    }
}
