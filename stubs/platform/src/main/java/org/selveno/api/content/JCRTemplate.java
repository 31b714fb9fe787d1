/* Stand-in of the platform: the API of its content template (the implementation is services.content.JCRTemplate). */
package org.selveno.api.content;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRCallback;
import org.selveno.services.usermanager.SelvenoUser;

public interface JCRTemplate {

    /** Runs the callback in a system session of the workspace that acts as the user. */
    <X> X doExecuteWithSystemSessionAsUser(SelvenoUser user, String workspace, Locale locale, JCRCallback<X> callback)
            throws RepositoryException;
}
