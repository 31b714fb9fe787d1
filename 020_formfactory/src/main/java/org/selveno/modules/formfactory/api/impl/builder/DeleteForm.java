/*
 * Deletes, marks for deletion or restores a form node looked up by identifier, each after an
 * editor permission check made with the form identifier and language, and each saving the default
 * session it opened. Direct deletion applies only to forms lacking a j:published property; the
 * marking methods work on any form and answer with an HTTP 200 JSON response.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import javax.jcr.RepositoryException;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete form resource
 */
public class DeleteForm extends AbstractResource {


    private final static Logger logger = LoggerFactory.getLogger(DeleteForm.class);

    public DeleteForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * Deletes a form.
     *
     * @param formUuid the form's Uuid to delete
     * @param language the form's language
     * @return a JSON success message, or null if the form has been published
     */
    public String performDelete(String formUuid, String language) throws RepositoryException {
        hasEditorPermission(language, formUuid);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formNode = session.getNodeByIdentifier(formUuid);
        // only forms that have never been published are removed directly
        if (!formNode.hasProperty("j:published")) {
            formNode.remove();
            session.save();
            return "{\"success\":\"Deleted form " + formUuid + "\"}";
        }
        // Null tells the caller that the form has a j:published property and was left in place.
        return null;
    }

    public Response markToDeleteForm(String formUuid, String language) throws RepositoryException {
        hasEditorPermission(language, formUuid);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formToRemove = session.getNodeByIdentifier(formUuid);
        // The node is flagged rather than removed, with this text as the comment;
        // performUndeletion clears the flag.
        formToRemove.markForDeletion("removing form and all its sub components");
        // Without this save the mark would not persist beyond the session.
        session.save();
        return Response.status(Response.Status.OK).entity("{\"success\":\"Form successfully marked for deletion.\"}").build();
    }

    public Response performUndeletion(String formUuid, String language) throws RepositoryException {
        hasEditorPermission(language, formUuid);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formToRemove = session.getNodeByIdentifier(formUuid);
        // Reverses markForDeletion on the same node; the session is saved so the cleared mark
        // persists.
        formToRemove.unmarkForDeletion();
        session.save();
        return Response.status(Response.Status.OK).entity("{\"success\": \"Form was successfully restored.\"}").build();
    }
}
