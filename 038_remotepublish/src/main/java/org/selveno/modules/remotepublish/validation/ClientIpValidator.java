package org.selveno.modules.remotepublish.validation;

import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.modules.remotepublish.PrepareReplayAction;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.modules.remotepublish.RemotePublicationConfig;
import org.selveno.modules.remotepublish.RemotePublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates if remote publication incoming request source address is allowed for this target.
 *
 * <p>This is done by checking if the allowed IP addresses set has been configured and in case it is, checking if the
 * remote address of the incoming request is in this set. If no set is configured, every address is accepted.</p>
 */
public class ClientIpValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(ClientIpValidator.class);

    private RemotePublicationConfig remotePublicationConfig;

    @Override
    public boolean handleError(JCRNodeWrapper source, String targetUrl, PrepareReplayException prepareReplayException) {
        // Only INVALID_CLIENT_IP is claimed; false lets another validator handle the error.
        if (prepareReplayException.getErrorType() != RemotePublicationService.ErrorType.INVALID_CLIENT_IP) {
            return false;
        }
        logger.error(
                "A remote publication couldn't be executed from the site {} to target URL {} because the IP address of the source server ({}) is not allowed by this remote server",
                new Object[] { source.getPath(), targetUrl, prepareReplayException.getDetails().toString() });
        return true;
    }

    @Override
    public void prepare(PrepareContext ctx) throws RepositoryException {
        // nothing to do
    }

    @Override
    public JSONObject validate(ValidationContext ctx) throws RepositoryException {
        JSONObject validationErrors = null;
        Set<String> allowedIncomingRemotePublicationIPs = remotePublicationConfig.getAllowedIncomingRemotePublicationIPs();
        // A null set disables the check entirely. An empty set rejects every address, because
        // contains is then always false.
        if (allowedIncomingRemotePublicationIPs != null) {
            // This is the address of the immediate peer of the servlet request, so a proxy in
            // between is seen instead of the source server.
            String clientIP = ctx.getRequest().getRemoteAddr();
            // Matching is by exact string, so the configured entries must be written exactly as
            // getRemoteAddr reports the address.
            if (!allowedIncomingRemotePublicationIPs.contains(clientIP)) {
                validationErrors = PrepareReplayAction.toJson(new Object[] { "error", RemotePublicationService.ErrorType.INVALID_CLIENT_IP }, new Object[] {
                        "details", clientIP });
            }
        }
        // Null means the address is accepted.
        return validationErrors;
    }

    public void setRemotePublicationConfig(RemotePublicationConfig remotePublicationConfig) {
        this.remotePublicationConfig = remotePublicationConfig;
    }
}
