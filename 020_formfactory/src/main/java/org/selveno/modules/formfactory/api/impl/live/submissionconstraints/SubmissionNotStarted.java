/*
 * Submission constraint that refuses a form while the current moment is earlier than its
 * startDate, and builds the 403 response for that case. The response prefers a prioritized global
 * message from the display node over the form's startDateMessage.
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

public class SubmissionNotStarted extends SubmissionConstraint {
    public static final String SUBMISSION_NOT_STARTED = "submissionNotStarted";

    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints")) {
            String startDate = form.getPropertyAsString("startDate");
            // An absent or empty startDate means the form has no opening time.
            if (startDate != null && !Objects.equals(startDate, "")) {
                DateTime nowTimeZoneAdjusted = new DateTime().withZone(DateTimeZone.forID(form.getPropertyAsString("timeZone")));
                DateTime startTime = new DateTime(startDate);
                // isBefore compares instants, so the zone applied to now changes nothing in the
                // outcome. startDate is parsed by Joda from its string form, and at exactly the
                // start instant a submission is allowed.
                return nowTimeZoneAdjusted.isBefore(startTime);
            }
        }

        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        String message = null;
        // The global message is used, after macro expansion, only when prioritize is true.
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage")) {
            if (formDisplay.getProperty("prioritize").getBoolean())
                message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }
        if (message == null)
            message = form.getPropertyAsString("startDateMessage");
        return Response.status(Response.Status.FORBIDDEN)
                .entity(new SubmissionConstraintsError(SUBMISSION_NOT_STARTED, message).getJson()).build();
    }
}
