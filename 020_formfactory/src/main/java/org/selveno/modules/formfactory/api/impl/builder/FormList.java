package org.selveno.modules.formfactory.api.impl.builder;

import javax.jcr.RepositoryException;

import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.modules.formfactory.formserialization.library.JCRFormsListWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.workflow.WorkflowService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the forms under a node as JSON for the forms administration page tabs.
 */
public class FormList extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(FormList.class);

    private WorkflowService workflowService;
    private JCRPublicationService publicationService;

    public FormList(JCRTemplate jcrTemplate, WorkflowService workflowService, JCRPublicationService publicationService) {
        super(jcrTemplate, logger);
        this.workflowService = workflowService;
        this.publicationService = publicationService;
    }

    /**
     * Constructs a JSON describing each form available on the Selveno site.
     * This JSON main goal is to provide the contents needed to generate the forms
     * administration page tabs.
     *
     * @param language the language to be applied to the session
     * @param id the identifier of the node whose forms are listed
     * @return a JSON describing each form and its metadata
     * @throws RepositoryException
     */
    public String getForms(String language, String id) throws RepositoryException {

        // The permission check and the listing use the same node id and language, and the session
        // is bound to that language.
        hasEditorPermission(language, id);
        JCRFormsListWrapper fls = new JCRFormsListWrapper(workflowService, publicationService);
        return fls.addFormsToList(getDefaultSession(language), id, language);

    }

}
