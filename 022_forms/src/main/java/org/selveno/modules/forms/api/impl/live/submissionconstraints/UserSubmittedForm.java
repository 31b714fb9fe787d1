/*
 * Detects that the current user already submitted a form that remembers its submitters, and
 * answers with a 403 alreadySubmitted reply. A signed-in user is recognised through the
 * rememberedForms list on their user node, which the manager fills after a submission. A query
 * must also confirm that a result they created still exists. A guest is recognised by a cookie
 * named after the form identifier, which the manager sets when it accepts the guest's submission.
 */
package org.selveno.modules.forms.api.impl.live.submissionconstraints;

import java.text.MessageFormat;

import javax.jcr.RepositoryException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.model.SubmissionConstraintsError;
import org.selveno.modules.forms.utils.MacroHandler;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.query.QueryWrapper;

public class UserSubmittedForm extends SubmissionConstraint {

    public static final String USER_ALREADY_SUBMITTED = "alreadySubmitted";

    @Override
    public boolean evaluateConstraint(HttpServletRequest request, JCRSessionWrapper session, JCRNodeWrapper form) throws RepositoryException {
        if (form.isNodeType("fcmix:submissionConstraints")) {
            if (form.hasProperty("rememberUser") && form.getProperty("rememberUser").getBoolean()) {
                if (!session.getUser().getName().equals("guest")) {
                    // connected user
                    // Check for the user form submission in the user property list
                    JCRUserNode userNode = session.getUserNode();
                    // The remembered identifiers are stored as one whitespace-separated string; a
                    // user without the property has an empty list and passes.
                    String[] rememberedForms = userNode.hasProperty("rememberedForms") ? userNode.getPropertyAsString("rememberedForms").split("\\s") : new String[]{};
                    boolean contains = contains(rememberedForms, form.getIdentifier());
                    if (contains) {
                        // Make sure a result created by this user still exists for the form
                        String statement = "SELECT fieldResults.['jcr:createdBy'] FROM [fcnt:resultField] as fieldResults inner join [fcnt:formResults] as results on ISDESCENDANTNODE(fieldResults, results) where results.parentForm=''{0}'' and fieldResults.['jcr:createdBy']=''{1}''";
                        // Single quotes in the identifier and user name are doubled before
                        // MessageFormat fills the quoted placeholders, where '' yields a literal
                        // quote around each value.
                        QueryWrapper query = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(statement, form.getIdentifier().replace("'", "''"), userNode.getName().replace("'", "''")), "JCR-SQL2");
                        // One row is enough to prove that a result exists.
                        query.setLimit(1);
                        // If the user's results were deleted, the remembered entry alone no longer
                        // blocks a new submission.
                        if (!query.execute().getRows().hasNext()) {
                            contains = false;
                        }
                    }
                    return contains;
                } else {
                    // guest user
                    Cookie[] cookies = request.getCookies();
                    if (cookies != null) {
                        for (Cookie cookie : cookies) {
                            // Only the cookie name is compared; its value is not checked.
                            if (cookie.getName().equals(form.getIdentifier())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Response getResponse(JCRNodeWrapper form, JCRNodeWrapper formDisplay, HttpServletRequest request) throws RepositoryException {
        // Unlike the other constraints, the form's own userSubmittedMessage wins here, and the
        // prioritized global message is used only when that message is absent.
        String message = null;
        // the message specific to form
        message = form.getPropertyAsString("userSubmittedMessage");

        // If form specific message is not present and the global message is prioritized, switch to the generic message
        if (message == null && formDisplay.isNodeType("fcmix:globalSubmissionMessage") && formDisplay.getProperty("prioritize").getBoolean()) {
            message = new MacroHandler().handleTextWithoutParams(formDisplay.getProperty("submissionMessage").getValue().getString(), request);
        }
        return Response.status(Response.Status.FORBIDDEN).entity(new SubmissionConstraintsError(USER_ALREADY_SUBMITTED, message).getJson()).build();
    }
}
