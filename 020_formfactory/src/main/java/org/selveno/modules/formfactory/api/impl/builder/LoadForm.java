/*
 * Reads a form node from the repository and converts it into the Form model through
 * NodeToFormUtils, using the nearest enclosing virtual site. getForm runs the editor permission
 * check, migrates the node in place and then converts it. getFormCopy runs the same check and
 * converts without migrating. It then builds a new Form carrying the new name and language, blanks
 * every JCR id in it and returns its JSON, without writing anything to the repository.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.modules.formfactory.formserialization.NodeToFormUtils;
import org.selveno.modules.formfactory.formserialization.models.Action;
import org.selveno.modules.formfactory.formserialization.models.Field;
import org.selveno.modules.formfactory.formserialization.models.Form;
import org.selveno.modules.formfactory.formserialization.models.SimpleField;
import org.selveno.modules.formfactory.formserialization.models.Step;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves a form by its JCR node id
 */
public class LoadForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(LoadForm.class);
    /**
     * Passed only to NodeToFormUtils.migrateForm.
     */
    private SelvenoTemplateManagerService selvenoTemplateManagerService;

    public LoadForm(JCRTemplate jcrTemplate, SelvenoTemplateManagerService selvenoTemplateManagerService) {
        super(jcrTemplate, logger);
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }

    public Form getForm(String formIdentifier, String language) throws RepositoryException {

        if (logger.isDebugEnabled()) logger.debug("Start loadFormToUpdate()");

        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper defaultSession = getDefaultSession(language);
        JCRNodeWrapper currentFormNode = defaultSession.getNodeByIdentifier(formIdentifier);  // set current form JCR node
        // Migration runs before conversion, so the returned model reflects the migrated node.
        NodeToFormUtils.migrateForm(currentFormNode, jcrTemplate, selvenoTemplateManagerService);

        if (logger.isDebugEnabled()) logger.debug("End loadFormToUpdate()");
        // The nearest ancestor of type jnt:virtualsite is cast to a site node and supplies site
        // context for the conversion.
        return NodeToFormUtils.getForm(currentFormNode, (JCRSiteNode) JCRContentUtils.getParentOfType(currentFormNode, "jnt:virtualsite"));
    }

    /**
     * Returns JSON for a copy that has not been saved; the copy's ids are blank, so nothing in it
     * points at existing nodes.
     */
    public String getFormCopy(String formIdentifier, String language, String newName) throws RepositoryException {

        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper defaultSession = getDefaultSession(language);
        JCRNodeWrapper formJCRNode = defaultSession.getNodeByIdentifier(formIdentifier);

        Form form = NodeToFormUtils.getForm(formJCRNode, (JCRSiteNode) JCRContentUtils.getParentOfType(formJCRNode, "jnt:virtualsite"));

        // The copy takes the new name and language from the arguments, and its displayable name is
        // set to the same new name.
        Form newForm = new Form(newName, form, language);
        newForm.setDisplayableName(newName);

        /* clear the copy's JCR ids */
        eraseJcrIdInForm(newForm);

        // Serialised after the ids are cleared, so the JSON carries empty JCR ids throughout.
        return newForm.getJson();
    }

    /**
     * Set all JCRId values in the form to an empty string
     *
     * @param form that should be reset to operate a new copy
     */
    private void eraseJcrIdInForm(Form form) {
        // Clears ids in steps, in each step's inputs, in each input's validations and logics, and
        // then in the form's actions. Validation and logic lists that are null or empty are
        // skipped through CollectionUtils.isNotEmpty, while the step, input and action lists are
        // iterated directly.
        for (Step step : form.getSteps()) {
            step.setJcrId("");
            for (Field field : step.getInputs()) {
                field.setJcrId("");
                if (CollectionUtils.isNotEmpty(field.getValidations())) {
                    for (SimpleField simpleField : field.getValidations()) {
                        simpleField.setJcrId("");
                    }
                }
                if (CollectionUtils.isNotEmpty(field.getLogics())) {
                    for (SimpleField simpleField : field.getLogics()) {
                        simpleField.setJcrId("");
                    }
                }
            }
        }
        for (Action actionField : form.getActions()) {
            actionField.setJcrId("");
        }
    }

}
