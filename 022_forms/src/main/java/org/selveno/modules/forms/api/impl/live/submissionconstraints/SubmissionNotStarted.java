/*
 * Refuses a submission while the form's start date still lies in the future, and builds the 403
 * reply with the submissionNotStarted code. Only forms with the submission-constraints mixin and a
 * non-empty startDate are checked; every other form passes.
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

public class SubmissionNotStarted extends SubmissionConstraint {

    public static final String SUBMISSION_NOT_STARTED = "submissionNotStarted";

    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints")) {
            String startDate = form.getPropertyAsString("startDate");
            if (startDate != null && !Objects.equals(startDate, "")) {
                // The current time is moved into the form's configured time zone; Joda's isBefore
                // compares instants, so the zone changes only how the value is shown.
                DateTime nowTimeZoneAdjusted = new DateTime().withZone(DateTimeZone.forID(form.getPropertyAsString("timeZone")));
                // The stored startDate string is parsed by Joda; e.g. a start of tomorrow gives
                // true and blocks submissions until that instant.
                DateTime startTime = new DateTime(startDate);
                    return nowTimeZoneAdjusted.isBefore(startTime);
            }
        }
        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        String message = null;

        // A prioritized global message on the display node, with macros resolved, overrides the
        // form's startDateMessage.
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage") && formDisplay.getProperty("prioritize").getBoolean()) {
            message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }

        if (message == null) {
            message = form.getPropertyAsString("startDateMessage");
        }
        return Response.status(Response.Status.FORBIDDEN).entity(new SubmissionConstraintsError(SUBMISSION_NOT_STARTED, message).getJson()).build();
    }
}
