/*
 * Submission constraint that refuses a form once its stored submission count has reached its
 * configured maximum, and builds the 403 response returned in that case. The count it reads is
 * raised by SubmissionConstraintsManager.updateNumberOfSubmissions after every constraint has
 * passed.
 */
package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.model.SubmissionConstraintsError;
import org.selveno.modules.formfactory.utils.MacroHandler;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public class MaxSubmissionsReached extends SubmissionConstraint {
    public static final String NUMBER_OF_SUBMISSIONS_REACHED = "numberOfSubmissions";

    /**
     * Checks if the form has reached the maximum number of allowed submissions
     *
     * @return true if the maximum number of submission has been reached.
     */
    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        // Forms without the constraints mixin or without maxSubmissions are never limited.
        if (form.isNodeType("fcmix:submissionConstraints")) {
            if (form.hasProperty("maxSubmissions")) {
                int max = (int) form.getProperty("maxSubmissions").getValue().getLong();
                if (max == 0)
                    return false;// no limit

                // A missing count counts as 0. With maxSubmissions 3, counts 0 to 2 pass and 3
                // blocks, while a maximum of 0 was already treated as no limit above.
                int num = form.hasProperty("numOfSubmissions") ? (int) form.getProperty("numOfSubmissions").getValue().getLong() : 0;
                if (num >= max) {
                    return true;// forbidden
                }
            }
        }
        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        // get message
        String message = null;
        // The display's global message wins only when its prioritize flag is true, and it is run
        // through the macro handler. Otherwise the form's own limitMessage is used as stored.
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage")) {
            if (formDisplay.getProperty("prioritize").getBoolean())
                message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }
        if (message == null)
            message = form.getPropertyAsString("limitMessage");

        return Response.status(Response.Status.FORBIDDEN)
                .entity(new SubmissionConstraintsError(NUMBER_OF_SUBMISSIONS_REACHED, message).getJson()).build();
    }
}
