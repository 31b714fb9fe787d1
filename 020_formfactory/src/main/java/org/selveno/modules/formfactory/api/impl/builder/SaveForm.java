package org.selveno.modules.formfactory.api.impl.builder;

import java.io.IOException;

import javax.jcr.RepositoryException;

import org.selveno.modules.formfactory.formserialization.NodeToFormUtils;
import org.selveno.modules.formfactory.formserialization.models.Form;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save a {@link Form}
 */
public class SaveForm extends AbstractFormWriterResource {

    private static final Logger logger = LoggerFactory.getLogger(SaveForm.class);

    public SaveForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * Save the form {@code Form} in the JCR.
     *
     * @param language the current language
     * @param data     the form as a JSON string
     * @return the saved Form
     * @throws IOException
     * @throws RepositoryException
     */
    public Form performSave(String language, String data) throws IOException, RepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("Form save started");
        }
        // The JSON is parsed first because the form id used for the permission check comes from
        // the payload.
        Form currentForm = extractFormFromJSON(data);
        hasEditorPermission(language, currentForm.getJcrId());

        JCRSessionWrapper session = getDefaultSession(language);
        // The form is rewritten under the parent of its existing node. Its jcrId must therefore
        // identify a node that already exists.
        JCRNodeWrapper formJCRNode = writeFormToJCRNode(currentForm, session, session.getNodeByIdentifier(currentForm.getJcrId()).getParent());
        // Reordering runs after the write, once all nodes are present.
        reorderFormNodes(currentForm, session);
        // The form is rebuilt from the stored node, so the caller gets the persisted state.
        return NodeToFormUtils.getForm(formJCRNode, (JCRSiteNode) JCRContentUtils.getParentOfType(formJCRNode, "jnt:virtualsite"));
    }
}
