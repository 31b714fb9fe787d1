package org.selveno.modules.forms.api.impl.builder;

import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.formserialization.NodeToFormUtils;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder resource that loads a form for editing or builds a copy of it. Both calls run the editor
 * permission check on the form before any node is read.
 */
public class LoadForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(LoadForm.class);

    public LoadForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }
    
    /**
     * Load the form {@code formIdentifier} to load on the builder
     *
     * @param formIdentifier the identifier of the form to load
     * @param language       the language we are working on
     * @return the Form object
     * @throws RepositoryException
     */
    public Form getForm(String formIdentifier, final String language) throws RepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("Start loadFormToUpdate()");
        }

        // The permission check runs before the session is opened and the node is looked up.
        hasEditorPermission(language, formIdentifier);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper currentFormNode = session.getNodeByIdentifier(formIdentifier);
        if (logger.isDebugEnabled()) {
            logger.debug("End loadFormToUpdate()");
        }

        // The site passed along is the nearest jnt:virtualsite ancestor of the form node. The cast
        // assumes that ancestor is a JCRSiteNode.
        return NodeToFormUtils.getFormForBuilder(currentFormNode, (JCRSiteNode) JCRContentUtils.getParentOfType(currentFormNode, "jnt:virtualsite"));
    }

    /**
     * Creates a copy of the form {@code formIdentifier}.
     *
     * @param formIdentifier the identifier of the form to load
     * @param language       the language we are working on
     * @param newName        the name of the copy
     * @return the JSON representation to save the new form
     * @throws RepositoryException
     */
    public String getFormCopy(String formIdentifier, final String language, String newName) throws RepositoryException {
        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper formJCRNode = session.getNodeByIdentifier(formIdentifier);
        Form form = NodeToFormUtils.getFormForBuilder(formJCRNode, (JCRSiteNode) JCRContentUtils.getParentOfType(formJCRNode, "jnt:virtualsite"));

        // Build the copy under the new name
        Form newForm = new Form(newName, form, language);
        // The displayable name is also set to newName, so the copy is shown under the new name.
        newForm.setDisplayableName(newName);

        // Clears the identifiers so the returned JSON carries none of the source form's node ids.
        eraseJcrIdInForm(newForm);

        return newForm.getJson();
    }

    /**
     * Blanks jcrId in place on every step, field, validation, logic and action. Validations and
     * logics may be null or empty and are then skipped. Steps, inputs and actions are iterated
     * with no null check, so they must be non-null.
     */
    private void eraseJcrIdInForm(Form form) {
        for (org.selveno.modules.forms.formserialization.models.Step step : form.getSteps()) {
            step.setJcrId("");
            for (org.selveno.modules.forms.formserialization.models.Field field : step.getInputs()) {
                field.setJcrId("");
                if (CollectionUtils.isNotEmpty(field.getValidations())) {
                    for (org.selveno.modules.forms.formserialization.models.SimpleField validation : field.getValidations()) {
                        validation.setJcrId("");
                    }
                }
                if (CollectionUtils.isNotEmpty(field.getLogics())) {
                    for (org.selveno.modules.forms.formserialization.models.SimpleField validation : field.getLogics()) {
                        validation.setJcrId("");
                    }
                }
            }
        }

        for (org.selveno.modules.forms.formserialization.models.Action actionField : form.getActions()) {
            actionField.setJcrId("");
        }
    }
}
