/*
 * Refuses a submission once the form's end date has passed, returning a 403 reply with the
 * submissionPastDue code. Forms without the submission-constraints mixin, or with an empty
 * endDate, never trigger it.
 */
package org.selveno.modules.forms.api.impl.live.submissionconstraints;

import java.util.Objects;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.model.SubmissionConstraintsError;
import org.selveno.modules.forms.utils.MacroHandler;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SubmissionPastDue extends SubmissionConstraint {
    public static final String SUBMISSION_PAST_DUE = "submissionPastDue";

    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints")) {
            String endDate = form.getPropertyAsString("endDate");
            if (endDate != null && !Objects.equals(endDate, "")) {
                DateTime nowTimeZoneAdjusted = new DateTime().withZone(DateTimeZone.forID(form.getPropertyAsString("timeZone")));
                // Joda parses the endDate string into an instant, which is compared with the
                // current instant taken in the form's time zone.
                DateTime endTime = new DateTime(endDate);
                // The test is strictly after, so a submission at the exact end instant is still
                // allowed; e.g. one second past the end returns true.
                return nowTimeZoneAdjusted.isAfter(endTime);
            }
        }
        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        String message = null;
        // The display node's global message is used only when its prioritize flag is set;
        // otherwise the form's endDateMessage is sent.
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage") && formDisplay.getProperty("prioritize").getBoolean()) {
            message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }
        if (message == null) {
            message = form.getPropertyAsString("endDateMessage");
        }
        return Response.status(Response.Status.FORBIDDEN).entity(new SubmissionConstraintsError(SUBMISSION_PAST_DUE, message).getJson()).build();
    }
}
