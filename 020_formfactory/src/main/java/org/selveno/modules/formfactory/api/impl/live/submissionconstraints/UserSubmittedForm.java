/*
 * Submission constraint that refuses a form the current user has already sent, applied only when
 * the form has rememberUser set to true. Signed-in users are matched against the form IDs listed
 * on their user node, and guests against a cookie named after the form's identifier.
 * SubmissionConstraintsManager.canSubmit records both after a successful check, setting the cookie
 * for guests and appending the ID for others.
 */
package org.selveno.modules.formfactory.api.impl.live.submissionconstraints;

import javax.jcr.RepositoryException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.model.SubmissionConstraintsError;
import org.selveno.modules.formfactory.utils.MacroHandler;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public class UserSubmittedForm extends SubmissionConstraint {
    public static final String USER_ALREADY_SUBMITTED = "alreadySubmitted";

    /**
     * Checks if the current user has already submitted the form.
     *
     * @return true if the user has already submitted the form.
     */
    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints") && form.hasProperty("rememberUser") &&
                form.getProperty("rememberUser").getBoolean()) {
            // The literal name "guest" marks the anonymous user, the same test canSubmit uses to
            // choose the cookie path.
            if (!session.getUser().getName().equals("guest")) {
                JCRNodeWrapper userNode = session.getUserNode();
                // The stored list is split on single whitespace characters, so "a b" yields the
                // IDs a and b. A user node without the property has no remembered forms.
                String[] s = userNode.hasProperty("rememberedForms") ? userNode.getPropertyAsString("rememberedForms").split("\\s")
                        : new String[]{};
                return contains(s, form.getIdentifier());
            } else {
                // The servlet API returns null rather than an empty array when the request carries
                // no cookies.
                Cookie[] cookies = request.getCookies();
                if (cookies == null) {
                    return false;
                }
                for (int i = 0; i < cookies.length; i++) {
                    // Only the cookie's name is checked, and its value is ignored.
                    if (cookies[i].getName().equals(form.getIdentifier())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {

        String message = null;
        if (formDisplay.isNodeType("fcmix:globalSubmissionMessage")) {
            if (formDisplay.getProperty("prioritize").getBoolean())
                message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }
        if (message == null)
            message = form.getPropertyAsString("userSubmittedMessage");

        return Response.status(Response.Status.FORBIDDEN)
                .entity(new SubmissionConstraintsError(USER_ALREADY_SUBMITTED, message).getJson()).build();
    }
}
