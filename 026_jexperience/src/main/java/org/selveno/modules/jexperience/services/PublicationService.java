/*
 * Publishes a node in one of two ways: it schedules a background publication job, or it starts a
 * publication workflow over the node and all related nodes that the publication info reports. The
 * collaborating services are injected through setters and must be set before a workflow
 * publication is requested.
 */
package org.selveno.modules.jexperience.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.ajax.gwt.client.data.publication.GWTSelvenoPublicationInfo;
import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.ajax.gwt.client.widget.publication.PublicationWorkflow;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.jexperience.jobs.PublicationBackgroundJob;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.PublicationInfo;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.workflow.WorkflowDefinition;
import org.selveno.services.workflow.WorkflowService;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class PublicationService {

    private JCRPublicationService publicationService;
    private WorkflowService workflowService;
    private PublicationHelper publicationHelper;

    /**
     * Does nothing when publish is false, whatever withWorkflow is; uiLcoale is used only to
     * choose the workflow definition.
     */
    public void handleNodePublication(JCRNodeWrapper node, String defaultLanguage, Set<String> activeLiveLanguages, Locale uiLcoale, boolean publish, boolean withWorkflow) throws SchedulerException, RepositoryException {
        String nodeIdentifier = node.getIdentifier();
        // Direct publication is asynchronous: the job gets the node identifier and the site
        // languages through its data map and is scheduled to run at once, so this method returns
        // before publishing is done.
        if (publish && !withWorkflow) {
            JobDetail selvenoJob = BackgroundJob.createSelvenoJob("MF publication job", PublicationBackgroundJob.class);
            JobDataMap jobDataMap = selvenoJob.getJobDataMap();
            jobDataMap.put("nodeIdentifier", nodeIdentifier);
            jobDataMap.put("siteLiveLanguages", activeLiveLanguages);
            jobDataMap.put("siteDefaultLanguage", defaultLanguage);
            ServicesRegistry.getInstance().getSchedulerService().scheduleJobNow(selvenoJob);
        } else if (publish) {
            List<PublicationInfo> publicationInfo = publicationService.getPublicationInfo(nodeIdentifier,
                    activeLiveLanguages, false, true, true, "default", "live");

            // List of node IDs for publication and/or unpublication
            List<String> nodeIds = new ArrayList<>(publicationInfo.size());
            // Collects every UUID from each info entry, so the workflow covers related nodes as
            // well as the requested one; duplicates are kept in the list.
            for (PublicationInfo info : publicationInfo) {
                nodeIds.addAll(info.getAllUuids());
            }
            Map<String, Object> args = new HashMap<>();
            List<GWTSelvenoPublicationInfo> publicationInfos;
            try {
                publicationInfos = publicationHelper.getFullPublicationInfos(nodeIds, activeLiveLanguages, node.getSession(), true, false);
            } catch (GWTSelvenoServiceException e) {
                // The checked GWT service exception is rethrown unchecked, keeping its message and
                // cause.
                throw new RuntimeException(e.getMessage(), e);
            }
            args.put("customWorkflowInfo", new PublicationWorkflow(publicationInfos));
            // The workflow is chosen from the node's type for the publish action; its key and
            // provider then start a process over all collected node IDs, with the publication
            // infos passed in the args map.
            WorkflowDefinition possibleWorkflowForType = workflowService.getPossibleWorkflowForType(node, true, "publish", uiLcoale);
            workflowService.startProcess(nodeIds, node.getSession(), possibleWorkflowForType.getKey(),
                    possibleWorkflowForType.getProvider(), args, new ArrayList<>());
        }
    }

    public void setPublicationService(JCRPublicationService publicationService) {
        this.publicationService = publicationService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setPublicationHelper(PublicationHelper publicationHelper) {
        this.publicationHelper = publicationHelper;
    }

}
