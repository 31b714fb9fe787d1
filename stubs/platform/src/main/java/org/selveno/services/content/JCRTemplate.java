/* Stand-in of the platform: runs callbacks in a system session that is closed afterwards. */
package org.selveno.services.content;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.services.usermanager.SelvenoUser;

public class JCRTemplate implements org.selveno.api.content.JCRTemplate {

    private static final JCRTemplate INSTANCE = new JCRTemplate();

    public static JCRTemplate getInstance() {
        return INSTANCE;
    }

    public JCRSessionFactory getSessionFactory() {
        return JCRSessionFactory.getInstance();
    }

    /** Runs the callback in a system session of the default workspace. */
    public <X> X doExecuteWithSystemSession(JCRCallback<X> callback) throws RepositoryException {
        return doExecuteWithSystemSession(null, "default", callback);
    }

    /** Runs the callback in a system session of the workspace, on behalf of username when it is not null. */
    public <X> X doExecuteWithSystemSession(String username, String workspace, JCRCallback<X> callback)
            throws RepositoryException {
        JCRSessionWrapper session = JCRSessionFactory.getInstance()
                .login(username == null ? null : new SelvenoUser(username), workspace, null);
        try {
            return callback.doInJCR(session);
        } finally {
            session.logout();
        }
    }

    /** Runs the callback in a system session of the workspace and locale, on behalf of username when not null. */
    public <X> X doExecuteWithSystemSession(String username, String workspace, Locale locale, JCRCallback<X> callback)
            throws RepositoryException {
        return doExecuteWithSystemSessionAsUser(username == null ? null : new SelvenoUser(username), workspace, locale,
                callback);
    }

    /** Runs the callback in a session of the user in the workspace and language, closed afterwards. */
    public <X> X doExecute(SelvenoUser user, String workspace, Locale locale, JCRCallback<X> callback)
            throws RepositoryException {
        JCRSessionWrapper session = JCRSessionFactory.getInstance().login(user, workspace, locale, false);
        try {
            return callback.doInJCR(session);
        } finally {
            session.logout();
        }
    }

    /** Runs the callback in a system session of the workspace and locale, on behalf of user when it is not null. */
    public <X> X doExecuteWithSystemSessionAsUser(SelvenoUser user, String workspace, Locale locale,
            JCRCallback<X> callback) throws RepositoryException {
        JCRSessionWrapper session = JCRSessionFactory.getInstance().login(user, workspace, locale);
        try {
            return callback.doInJCR(session);
        } finally {
            session.logout();
        }
    }
}
