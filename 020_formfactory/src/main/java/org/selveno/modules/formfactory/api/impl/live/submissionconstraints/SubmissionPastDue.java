/*
 * Submission constraint that refuses a form once the current moment is later than its endDate, and
 * builds the 403 response for that case. The response prefers a prioritized global message from
 * the display node over the form's endDateMessage.
 */
package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import java.util.Objects;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.model.SubmissionConstraintsError;
import org.selveno.modules.formfactory.utils.MacroHandler;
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
            // An absent or empty endDate means the form never closes.
            if (endDate != null && !Objects.equals(endDate, "")) {
                DateTime nowTimeZoneAdjusted = new DateTime().withZone(DateTimeZone.forID(form.getPropertyAsString("timeZone")));
                DateTime endTime = new DateTime(endDate);
                // isAfter compares instants, so the zone applied to now does not change the
                // outcome, and at exactly the end instant a submission is still allowed.
                return nowTimeZoneAdjusted.isAfter(endTime);
            }
        }

        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        String message = null;
        // The display's message, after macro expansion, wins only when prioritize is true;
        // otherwise the form's endDateMessage is used.
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage")) {
            if (formDisplay.getProperty("prioritize").getBoolean())
                message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }
        if (message == null)
            message = form.getPropertyAsString("endDateMessage");
        return Response.status(Response.Status.FORBIDDEN)
                .entity(new SubmissionConstraintsError(SUBMISSION_PAST_DUE, message).getJson()).build();
    }
}
