package org.selveno.modules.remotepublish.validation;

import javax.jcr.RepositoryException;

import org.json.JSONObject;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * A check of a remote publication. On the source, prepare adds what the check needs to the prepare request and
 * handleError reports a refusal of its own type (true when it handled it). On the target, validate answers the
 * refusal ({"error": type, "details": ...}) or null when the publication may go on.
 */
public interface Validator {

    boolean handleError(JCRNodeWrapper source, String targetUrl, PrepareReplayException prepareReplayException);

    void prepare(PrepareContext ctx) throws RepositoryException;

    JSONObject validate(ValidationContext ctx) throws RepositoryException;
}
