package org.selveno.modules.formfactory.api.impl.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.ajax.gwt.client.widget.publication.PublicationWorkflow;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.PublicationInfo;
import org.selveno.services.workflow.WorkflowDefinition;
import org.selveno.services.workflow.WorkflowService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the publish workflow for a form and everything it contains, for one language.
 */
public class StartWorkflow extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(StartWorkflow.class);

    private WorkflowService workflowService;
    private JCRPublicationService publicationService;
    private PublicationHelper publicationHelper;

    public StartWorkflow(JCRTemplate jcrTemplate, WorkflowService workflowService, JCRPublicationService publicationService, PublicationHelper publicationHelper) {
        super(jcrTemplate, logger);
        this.workflowService = workflowService;
        this.publicationService = publicationService;
        this.publicationHelper = publicationHelper;
    }

    /**
     * Start the publication workflow for the form and all the nodes it contains.
     *
     * @param formId   form to send
     * @param language current language
     * @throws RepositoryException
     * @throws GWTSelvenoServiceException
     */
    public void startWorkflow(String formId, String language) throws RepositoryException, GWTSelvenoServiceException {

        // The permission check precedes every lookup.
        hasEditorPermission(language, formId);
        HashSet<String> languages = new HashSet<>(Arrays.asList(language));

        JCRSessionWrapper defaultSession = getDefaultSession(language);
        final JCRSessionWrapper liveSession = getLiveSession(language);

        // Form node publication info
        List<PublicationInfo> publicationInfo = publicationService.getPublicationInfo(formId, languages, false, true, true, "default", "live");
        // All uuids from every publication info are gathered, so the workflow covers the form
        // together with its content.
        List<String> nodeIds = new ArrayList<>(publicationInfo.size());
        for (PublicationInfo info: publicationInfo) {
            nodeIds.addAll(info.getAllUuids());
        }
        JCRNodeWrapper currentForm = defaultSession.getNodeByIdentifier(formId);

        // A publish workflow must be available for this node. The result is used below without a
        // null check. language must be a plain language code, since it builds the Locale.
        WorkflowDefinition publish = workflowService.getPossibleWorkflowForType(currentForm, true, "publish", new Locale(language));

        HashMap<String, Object> args = new HashMap<>();
        // The full publication infos are keyed by language, and only the entry for the current
        // language is passed on.
        args.put("customWorkflowInfo", new PublicationWorkflow(publicationHelper.getFullPublicationInfosByLanguage(nodeIds, languages, defaultSession, true).get(language)));

        workflowService.startProcess(nodeIds, defaultSession, publish.getKey(), publish.getProvider(), args, new ArrayList<>() );

        // refresh(false) discards pending changes so both sessions reload the state after the
        // workflow starts.
        defaultSession.refresh(false);
        liveSession.refresh(false);
    }
}
