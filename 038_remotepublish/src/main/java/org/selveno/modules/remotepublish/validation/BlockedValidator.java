/*
 * Rejects an incoming remote publication when the target node has the boolean blocked flag set to
 * true, and on the sending side recognises the resulting BLOCKED error. validate returns null when
 * publication is allowed, or a JSON object holding the BLOCKED error and the request URL as
 * details. handleError claims only BLOCKED errors, logs them and returns true, returning false for
 * any other type; prepare does nothing.
 */
package org.selveno.modules.remotepublish.validation;

import javax.jcr.RepositoryException;

import org.selveno.modules.remotepublish.PrepareReplayAction;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.modules.remotepublish.RemotePublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates if remote publication is blocked on the target system. Remote publication is blocked when the target node has
 * the boolean property "j:incomingRemotePublicationBlocked" set to true; an optional "j:comment" property is added to the
 * error details.
 */
public class BlockedValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(BlockedValidator.class);

    private static final String BLOCKED = "j:incomingRemotePublicationBlocked";
    private static final String PROP_NAME_COMMENT = "j:comment";

    @Override
    public boolean handleError(JCRNodeWrapper source, String targetUrl, PrepareReplayException prepareReplayException) {
        // Other error types are left unclaimed by returning false.
        if (prepareReplayException.getErrorType() == RemotePublicationService.ErrorType.BLOCKED) {
            logger.error(
                    "The remote publication is temporary blocked on the target URL {}, so the remote publication from {} is rejected.",
                    targetUrl, source.getPath());
            return true;
        }
        return false;
    }

    @Override
    public void prepare(PrepareContext ctx) throws RepositoryException {
        // do nothing
    }

    @Override
    public JSONObject validate(ValidationContext ctx) throws RepositoryException {
        JSONObject validationErrors = null;
        JCRNodeWrapper node = ctx.getTargetNode();
        // The hasProperty check comes first because JCR getProperty throws when the property is
        // absent; a missing flag or a false value lets the publication through.
        if (node.hasProperty(BLOCKED) && node.getProperty(BLOCKED).getBoolean()) {
            // Details start from the incoming request URL; a non-null comment is appended in
            // brackets, so a comment "maintenance" gives the URL followed by " [maintenance]".
            StringBuffer details = ctx.getRequest().getRequestURL();
            String comments = node.getPropertyAsString(PROP_NAME_COMMENT);
            if (comments != null) {
                details.append(" [").append(comments).append("]");
            }
            validationErrors = PrepareReplayAction.toJson(new Object[] { "error", RemotePublicationService.ErrorType.BLOCKED }, new Object[] {
                    "details", details.toString() });
        }
        // Null means this validator found no error.
        return validationErrors;
    }

}
