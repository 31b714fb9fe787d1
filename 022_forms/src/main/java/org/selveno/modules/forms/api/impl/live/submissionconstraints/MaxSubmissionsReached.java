/*
 * Refuses a submission once a form's stored submission count has reached its configured maximum,
 * and builds the 403 reply for that case. The check reads the maxSubmissions and numOfSubmissions
 * properties, and the manager's counter raises numOfSubmissions after each accepted submission.
 */
package org.selveno.modules.forms.api.impl.live.submissionconstraints;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.model.SubmissionConstraintsError;
import org.selveno.modules.forms.utils.MacroHandler;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public class MaxSubmissionsReached extends SubmissionConstraint {
    public static final String NUMBER_OF_SUBMISSIONS_REACHED = "numberOfSubmissions";

    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints")) {
            if (form.hasProperty("maxSubmissions")) {
                int max = (int) form.getProperty("maxSubmissions").getValue().getLong();
                // A maximum of zero switches the limit off instead of blocking every submission.
                if (max == 0) {
                    return false;
                }
                // A missing count is taken as zero; e.g. max 5 with count 5 refuses, while count 4
                // lets the submission through.
                int num = form.hasProperty("numOfSubmissions")?(int) form.getProperty("numOfSubmissions").getValue().getLong():0;
                if (num >= max) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        String message = null;

        // A prioritized global message from the display node, with its macros resolved, wins over
        // the form's own limitMessage.
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage") && formDisplay.getProperty("prioritize").getBoolean()) {
            message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }

        if (message == null) {
            message = form.getPropertyAsString("limitMessage");
        }
        return Response.status(Response.Status.FORBIDDEN).entity(new SubmissionConstraintsError(NUMBER_OF_SUBMISSIONS_REACHED, message).getJson()).build();
    }
}
