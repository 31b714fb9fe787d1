/*
 * Stand-in of the platform: opens content sessions on the in-memory Jackrabbit repository for the current user.
 * A request's sessions are kept per thread and closed by the host when the request ends.
 */
package org.selveno.services.content;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.selveno.services.usermanager.SelvenoUser;

public class JCRSessionFactory {

    private static JCRSessionFactory instance;

    private final Repository repository;
    private final ThreadLocal<SelvenoUser> currentUser = new ThreadLocal<>();
    private final ThreadLocal<Map<String, JCRSessionWrapper>> userSessions = ThreadLocal.withInitial(HashMap::new);

    public JCRSessionFactory(Repository repository) {
        this.repository = repository;
        instance = this;
    }

    public static JCRSessionFactory getInstance() {
        return instance;
    }

    public SelvenoUser getCurrentUser() {
        return currentUser.get();
    }

    public void setCurrentUser(SelvenoUser user) {
        currentUser.set(user);
    }

    /** The current user's session of the default (edit) workspace. */
    public JCRSessionWrapper getCurrentUserSession() throws RepositoryException {
        return getCurrentUserSession("default", null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace) throws RepositoryException {
        return getCurrentUserSession(workspace, null);
    }

    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale) throws RepositoryException {
        return threadSession(getCurrentUser(), workspace, locale);
    }

    /** The current user's session; the fallback locale is the session's (see JCRSessionWrapper). */
    public JCRSessionWrapper getCurrentUserSession(String workspace, Locale locale, Locale fallbackLocale)
            throws RepositoryException {
        JCRSessionWrapper session = getCurrentUserSession(workspace, locale);
        session.setFallbackLocale(fallbackLocale);
        return session;
    }

    /** A system session kept until the end of the request; the fallback locale is not used by the stand-in. */
    public JCRSessionWrapper getCurrentSystemSession(String workspace, Locale locale, Locale fallbackLocale)
            throws RepositoryException {
        return threadSession(null, workspace, locale);
    }

    private JCRSessionWrapper threadSession(SelvenoUser user, String workspace, Locale locale)
            throws RepositoryException {
        String key = (user == null ? "" : user.getUsername()) + "/" + workspace + "/" + locale;
        JCRSessionWrapper session = userSessions.get().get(key);
        if (session == null) {
            session = login(user, workspace, locale, user == null);
            userSessions.get().put(key, session);
        }
        return session;
    }

    /** A new system session, on behalf of the given user when not null; the caller logs it out. */
    public JCRSessionWrapper login(SelvenoUser user, String workspace, Locale locale) throws RepositoryException {
        return login(user, workspace, locale, true);
    }

    /** A new session of the user, a system session when system is true; the caller logs it out. */
    JCRSessionWrapper login(SelvenoUser user, String workspace, Locale locale, boolean system)
            throws RepositoryException {
        String userId = user == null ? "admin" : user.getUsername();
        Session session = repository.login(new SimpleCredentials(userId, userId.toCharArray()), workspace);
        Map<String, Object> extras = new HashMap<>();
        extras.put("getLocale", locale);
        extras.put("getFallbackLocale", null);
        extras.put("getUser", user);
        extras.put("getUuidMapping", new HashMap<String, String>());
        extras.put("isSystem", system);
        return JCRWrapping.session(session, extras);
    }

    public void closeAllSessions() {
        userSessions.get().values().forEach(Session::logout);
        userSessions.remove();
        currentUser.remove();
    }

    /** The provider holding the path: the stand-in's one provider, the repository. */
    public JCRStoreProvider getProvider(String path, boolean includeMountPoints) {
        return JCRStoreProvider.DEFAULT;
    }
}
