/*
 * Rejects a payload whose listed source identifiers include the target node's own identifier,
 * except when the target is the system site node. validate reports such a case as a SELF_PUBLISH
 * error, handleError logs only that error type and returns true for it, and prepare does nothing.
 */
package org.selveno.modules.remotepublish.validation;

import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.modules.remotepublish.PrepareReplayAction;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.modules.remotepublish.RemotePublicationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the payload is not trying to publish the same node onto itself (the system site is excepted).
 */
public class SelfPublishValidator implements Validator {

    private static final Logger logger = LoggerFactory.getLogger(SelfPublishValidator.class);
    private static final String PARAM = "sourceUuid";

    @Override
    public boolean handleError(JCRNodeWrapper source, String targetUrl, PrepareReplayException prepareReplayException) {
        if (prepareReplayException.getErrorType() != RemotePublicationService.ErrorType.SELF_PUBLISH) {
            return false;
        }
        logger.error("The remote self-pubication is not allowed on the same node {}", source.getPath());
        return true;
    }

    @Override
    public void prepare(PrepareContext ctx) throws RepositoryException {}

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject validate(ValidationContext ctx) throws RepositoryException {
        JSONObject validationErrors = null;
        // The "sourceUuid" request parameter is read as a list of identifiers; when it is absent
        // the value is null and no check is made.
        List<String> sourceUuid = (List<String>) ctx.getParameters().get(PARAM);
        // Example: with sourceUuid [a, b] and a target node identified as b, an error is produced
        // unless the target path equals the system site path.
        if (sourceUuid != null && sourceUuid.contains(ctx.getTargetNode().getIdentifier()) && !ctx.getTargetNode().getPath().equals(JCRContentUtils.getSystemSitePath())) {
            // Unlike the blocked and client IP checks, the error object carries only the error
            // type, with no details entry.
            validationErrors = PrepareReplayAction.toJson(new Object[][] { { "error", RemotePublicationService.ErrorType.SELF_PUBLISH } });
        }
        return validationErrors;
    }
    
}
