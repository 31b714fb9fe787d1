/*
 * Removes a form outright, or flags it for deletion and clears that flag again. Each method works
 * in the default-workspace session for the given language. Each loads the form by identifier and
 * saves the session right after its single change.
 */
package org.selveno.modules.forms.api.impl.builder;

import javax.jcr.RepositoryException;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes, marks or restores a form; every operation requires formFactoryEditor on the form
 * node itself.
 */
public class DeleteForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(DeleteForm.class);

    public DeleteForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * Deletes form node content if form is not published
     *
     * @param formIdentifier
     * @param language
     * @return JSON success message, or null if the form is published
     * @throws RepositoryException
     */
    public String performDelete(String formIdentifier, String language) throws RepositoryException {

        // Throws AccessControlException when the user lacks formFactoryEditor on the form node, so
        // nothing is removed.
        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formNode = session.getNodeByIdentifier(formIdentifier);
        // A form carrying j:published stays in place and the method returns null. Callers must
        // tell that null apart from the success JSON.
        if (!formNode.hasProperty("j:published")) {
            formNode.remove();
            session.save();
            return "{\"success\":\"Deleted form " + formIdentifier + "\"}";
        }

        return null;
    }

    public Response markToDeleteForm(String formIdentifier, String language) throws RepositoryException {
        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formToRemove = session.getNodeByIdentifier(formIdentifier);
        // This only flags the node with the given reason; it does not remove it. performUndeletion
        // clears the flag, and both methods answer HTTP 200 with a JSON body.
        formToRemove.markForDeletion("removing form and all its sub components");
        session.save();
        return Response.status(Response.Status.OK).entity("{\"success\":\"Form successfully marked for deletion.\"}").build();
    }

    public Response performUndeletion(String formIdentifier, String language) throws RepositoryException {
        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formToRemove = session.getNodeByIdentifier(formIdentifier);
        formToRemove.unmarkForDeletion();
        session.save();
        return Response.status(Response.Status.OK).entity("{\"success\": \"Form was successfully restored.\"}").build();
    }
}
