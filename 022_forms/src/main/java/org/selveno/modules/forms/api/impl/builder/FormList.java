/*
 * Backs the builder's form list screen. Each call first checks editor permission on the given
 * identifier, then reads through a session for the request language. getForms hands paging,
 * sorting and search to JCRFormsListWrapper and returns its output as a string. The other two
 * calls report whether a form needs publication and which workflows are available for it.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.formserialization.library.JCRFormsListWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.taglibs.jcr.node.JCRTagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormList extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(FormList.class);
    private WorkflowService workflowService;
    /**
     * Given to the list wrapper for the per-form publication data it builds.
     */
    private JCRPublicationService publicationService;

    public FormList(JCRTemplate jcrTemplate, WorkflowService workflowService, JCRPublicationService publicationService) {
        super(jcrTemplate, logger);
        this.workflowService = workflowService;
        this.publicationService = publicationService;
    }


    /**
     * Get forms meta data for list datatables
     *
     * @param language
     * @param id location
     * @param draw
     * @param startIndex
     * @param pageLength
     * @param orderableColumn
     * @param orderDirection
     * @param searchValue
     * @return
     */
    public String getForms(String language, String id, Integer draw, Integer startIndex, Integer pageLength,
                           Integer orderableColumn, String orderDirection, String searchValue) throws RepositoryException {
        hasEditorPermission(language, id);
        // The wrapper receives this resource along with the datatables draw counter, page window,
        // sort column and direction, and search text.
        JCRFormsListWrapper fls = new JCRFormsListWrapper(this, publicationService,
                draw, startIndex, pageLength, orderableColumn,
                orderDirection, searchValue);
        return fls.addFormsToList(getDefaultSession(language), id, language);

    }

    /**
     * Delegates unchanged to the inherited check; it is public on this class, whose instance is
     * handed to the list wrapper above.
     */
    @Override
    public boolean checkForFormAccessPermissionOnForm(JCRNodeWrapper node) {
        return super.checkForFormAccessPermissionOnForm(node);
    }

    /**
     * Check if form needs publication
     *
     * @param id
     * @param language
     * @return true if form needs publication, false else
     */
    public boolean doFormNeedPublication(String id, String language) throws RepositoryException {
        hasEditorPermission(language, id);
        JCRSessionWrapper defaultSession = getDefaultSession(language);
        // The form is read in the request-language session and checked for that same language.
        return JCRTagUtils.needPublication(defaultSession.getNodeByIdentifier(id), language, false, true, true);
    }


    public List<String> getAvailableWorkflows(String id, String language) throws RepositoryException {
        hasEditorPermission(language, id);
        JCRSessionWrapper defaultSession = getDefaultSession(language);
        JCRNodeWrapper form = defaultSession.getNodeByIdentifier(id);
        // The workflows are computed for the form in the request language from the workflow
        // service.
        return JCRFormsListWrapper.getAvailableWorkflows(form, language, workflowService);
    }
}
