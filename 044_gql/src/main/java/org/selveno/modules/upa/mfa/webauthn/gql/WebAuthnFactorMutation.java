/*
 * Removes a user's WebAuthn credentials for a site administrator, either one by its credential id
 * or all at once. Each mutation gets its session from WebAuthnAdminAccess.requireSiteAdmin,
 * resolves the user node under /users through user(), removes credential nodes under that user's
 * webauthn child and then saves the session. Any RepositoryException is rethrown as a
 * DataFetchingException.
 */
package org.selveno.modules.upa.mfa.webauthn.gql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * The WebAuthn factor mutations that a site administrator runs on a user's registered credentials. A user's
 * credentials are the child nodes of {@code webauthn} under the user node, each named by its credential id.
 */
@GraphQLName("WebAuthnFactorMutation")
@GraphQLDescription("Mutations of the WebAuthn factor")
public class WebAuthnFactorMutation {

    private static final String CREDENTIALS = "webauthn";

    @GraphQLField
    @GraphQLName("removeCredential")
    @GraphQLNonNull
    @GraphQLDescription("Removes one registered credential of the user; false when the user has no such credential")
    public boolean removeCredential(@GraphQLName("siteKey") @GraphQLNonNull String siteKey,
            @GraphQLName("username") @GraphQLNonNull String username,
            @GraphQLName("credentialId") @GraphQLNonNull String credentialId) {
        JCRSessionWrapper session = WebAuthnAdminAccess.requireSiteAdmin(siteKey);
        try {
            JCRNodeWrapper user = user(session, username);
            // The id is checked as a plain name before it joins the relative path, so an id such
            // as ".." or "a/b" cannot reach a node outside webauthn. Such ids answer false, like
            // an absent credential, and nothing is saved.
            if (!isPlainName(credentialId) || !user.hasNode(CREDENTIALS + "/" + credentialId)) {
                return false;
            }
            user.getNode(CREDENTIALS + "/" + credentialId).remove();
            // The removal stays pending in the session until this save; the false paths above
            // never save.
            session.save();
            return true;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("removeCredentials")
    @GraphQLNonNull
    @GraphQLDescription("Removes every registered credential of the user and answers how many there were")
    public int removeCredentials(@GraphQLName("siteKey") @GraphQLNonNull String siteKey,
            @GraphQLName("username") @GraphQLNonNull String username) {
        JCRSessionWrapper session = WebAuthnAdminAccess.requireSiteAdmin(siteKey);
        try {
            JCRNodeWrapper user = user(session, username);
            int removed = 0;
            // A user without a webauthn node answers 0 and saves nothing. After key1 of three is
            // gone, the loop removes key2 and key3 and answers 2.
            if (user.hasNode(CREDENTIALS)) {
                for (JCRNodeWrapper credential : user.getNode(CREDENTIALS).getNodes()) {
                    credential.remove();
                    removed++;
                }
                session.save();
            }
            return removed;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    private static JCRNodeWrapper user(JCRSessionWrapper session, String username) throws RepositoryException {
        String path = "/users/" + username;
        // Usernames get the same plain-name check before they join /users. A bad name and an
        // absent user both end in the userNotFound error key rather than an answer.
        if (!isPlainName(username) || !session.nodeExists(path)) {
            throw new DataFetchingException(WebAuthnAdminAccess.ERROR_PREFIX + "userNotFound");
        }
        return session.getNode(path);
    }

    private static boolean isPlainName(String name) {
        // Accepts a single non-empty path segment other than "." and "..". For example, "key1"
        // passes, while "a/b", "." and ".." fail.
        return !name.isEmpty() && name.indexOf('/') < 0 && !".".equals(name) && !"..".equals(name);
    }
}
