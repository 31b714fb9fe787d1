/*
 * OSGi component that stores Augmented Search indexing errors as JCR nodes under each site.
 * recordErrorsInJob groups incoming messages by site and merges them into one pending
 * RAM-scheduler job that fires within about a minute; that job, ErrorHandlerJob, calls back into
 * recordErrors, which trims old messages and writes the new ones with a system session. Nothing is
 * recorded when ESConfig disables JCR recording, and handleEvent deletes every stored error
 * container when a configuration update turns it off. activate and deactivate register and remove
 * the event handler for the module's topic.
 */
package org.selveno.modules.augmentedsearch.indexer.error;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.selveno.modules.augmentedsearch.indexer.error.extractor.ErrorExtractor;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.query.QueryWrapper;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ErrorHandlerImpl ensures that only the last 500 error messages per site are saved.
 * This limit is there to ensure that we don't create too many jcr nodes.
 */
@Component(immediate = true, service = ErrorHandler.class)
public class ErrorHandlerImpl implements ErrorHandler, EventHandler {
    private final static Logger logger = LoggerFactory.getLogger(ErrorHandlerImpl.class);
    /**
     * Cap on messages kept per site, applied both when trimming stored nodes and when writing one
     * call's batch.
     */
    private static final int ERROR_LIMIT = 500;
    /**
     * Display name given to createSelvenoJob; the scheduler identity comes from the fixed job and
     * group names set in recordErrorsInJob.
     */
    private static final String JOB = "Augmented Search error log job";
    private SchedulerService schedulerService;
    private JCRTemplate jcrTemplate;
    private ESConfig esConfig;
    /**
     * Set in activate and cleared in deactivate.
     */
    private ServiceRegistration eventHandlerRegistration;

    @Reference(service = SchedulerService.class)
    private void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    @Reference(service = JCRTemplate.class)
    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Reference(service = ESConfig.class)
    private void setESConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }


    /**
     * synchronized because each call reads, deletes and reschedules the same single named job; two
     * unsynchronized callers could both create it, or one merge could overwrite the other.
     */
    @Override
    public synchronized void recordErrorsInJob(List<ErrorExtractor> errorExtractors) throws SchedulerException {
        // The setting is checked here as well as in recordErrors, so disabled recording schedules
        // no job at all.
        if (errorExtractors.isEmpty() || !esConfig.isRecordErrorsInJCR()) return;
        String jobname = "ErrorHandlerJob";
        String groupname = "ErrorHandlerJobGroup";
        String triggername = "ErrorHandlerJobTrigger";
        Scheduler ramScheduler = schedulerService.getRAMScheduler();
        try {
            // The trigger is paused while the job is read and replaced so it does not fire
            // mid-merge; it is resumed at the end of the try block.
            ramScheduler.pauseTrigger(triggername, groupname);
            JobDetail errorHandlerJob = ramScheduler.getJobDetail(jobname, groupname);
            // No pending job: a new non-durable one is created from the grouped errors. Quartz
            // drops a non-durable job once it has no trigger left, so the call after it fires
            // creates a fresh job.
            if (errorHandlerJob == null) {
                JobDetail reindexJobDetail = BackgroundJob.createSelvenoJob(JOB, ErrorHandlerJob.class);
                reindexJobDetail.setName(jobname);
                reindexJobDetail.setGroup(groupname);
                reindexJobDetail.setDurability(false);
                Map<String, List<String>> errors = new HashMap<>();
                addErrorsToMapOfSites(errorExtractors, errors);
                JobDataMap jobMap = new JobDataMap();
                jobMap.put("errors", errors);
                reindexJobDetail.setJobDataMap(jobMap);
                scheduleErrorHandlerJob(groupname, triggername, ramScheduler, reindexJobDetail);
            } else {
                logger.warn("Error handler job existing rescheduling it");
                JobDataMap jobDataMap = errorHandlerJob.getJobDataMap();
                Map<String, List<String>> errors = new HashMap<>();
                ((Map<String, List<String>>) jobDataMap.get("errors")).forEach((k, v) -> errors.put(k, new ArrayList<>(v)));
                addErrorsToMapOfSites(errorExtractors, errors);
                jobDataMap.put("errors", errors);
                errorHandlerJob.setJobDataMap(jobDataMap);
                // Deleting and rescheduling gives the job a new trigger at the next minute, so
                // each new batch pushes the write back. If deleteJob returns false, this call does
                // not schedule the merged map.
                if (ramScheduler.deleteJob(jobname, groupname)) {
                    scheduleErrorHandlerJob(groupname, triggername, ramScheduler, errorHandlerJob);
                }
            }
            ramScheduler.resumeTrigger(triggername, groupname);
        } catch (SchedulerException e) {
            logger.warn("No error handler job existing creating a new one", e);
        }
    }

    /**
     * Fires once at the start of the next minute: at 10:15:42 one minute is added (10:16:42) and
     * seconds are zeroed, giving 10:16:00, 18 seconds away. The delay lies between just over 0 and
     * 60 seconds; milliseconds are left as they were.
     */
    private static void scheduleErrorHandlerJob(String groupname, String triggername, Scheduler ramScheduler, JobDetail reindexJobDetail) throws SchedulerException {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        SimpleTrigger trigger = new SimpleTrigger(triggername, groupname, calendar.getTime());
        trigger.setJobGroup(groupname);
        trigger.setJobName(reindexJobDetail.getName());
        ramScheduler.scheduleJob(reindexJobDetail, trigger);
    }

    /**
     * Groups messages by site in input order, appending to any list already present; a null site
     * becomes its own group, which recordErrors only logs.
     */
    private static void addErrorsToMapOfSites(final List<ErrorExtractor> errorExtractors, Map<String, List<String>> errors) {
        for (ErrorExtractor er : errorExtractors) {
            List<String> l = errors.computeIfAbsent(er.getSite(), k -> new ArrayList<>());
            l.add(er.getMessage());
        }
    }

    @Override
    public void recordErrors(final Map<String, List<String>> errors) throws RepositoryException {
        logger.info("Recording errors in the JCR");
        if (!esConfig.isRecordErrorsInJCR()) return;
        jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                try {
                    removeOldestMessageIfLimitReached(session, errors);
                    for (Map.Entry<String, List<String>> er : errors.entrySet()) {
                        String siteKey = er.getKey();
                        List<String> errs = er.getValue();
                        logger.info("Recording {} errors in site {}", errs.size(), siteKey);
                        // A null site has no node to attach messages to, so its errors only reach
                        // the log.
                        if (siteKey == null) {
                            for (String err : errs) {
                                logger.error(String.format("Exception thrown during indexation: %s", err));
                            }
                            continue;
                        }
                        // Throws for a missing site or one without the Augmented Search mixin; the
                        // outer catch logs it and no later site in this call is processed.
                        JCRNodeWrapper errors = getOrCreateErrorNode(session, siteKey);
                        // At most ERROR_LIMIT messages are written per site per call. With 600
                        // incoming, only the last 500 are stored.
                        for (int i = Math.max(0, errs.size() - ERROR_LIMIT); i < errs.size(); i++) {
                            JCRNodeWrapper errorMessage = errors.addNode("error-" + UUID.randomUUID(), "jnt:augmentedSearchErrorMessage");
                            errorMessage.setProperty("errorMessage", errs.get(i));
                        }
                    }
                    // One save covers every message added in the loop.
                    session.save();
                } catch (Exception e) {
                    logger.error("Failed to record error due to: ", e);
                }
                return null;
            }
        });
    }

    /**
     * Meant to remove the oldest message in the JCR repository if the limit is reached or about to be reached.
     */
    private void removeOldestMessageIfLimitReached(JCRSessionWrapper session, Map<String, List<String>> errors) {
        try {
            // Only each site's incoming count is needed for trimming.
            Map<String, Integer> errorCounts = new HashMap<>();
            for (Map.Entry<String, List<String>> er : errors.entrySet()) {
                errorCounts.put(er.getKey(), er.getValue().size());
            }
            for (Map.Entry<String, Integer> entry : errorCounts.entrySet()) {
                String errorsPath = "/sites/" + entry.getKey() + "/augmentedSearchErrors";
                QueryManager qm = session.getWorkspace().getQueryManager();
                // In MessageFormat, the doubled single quotes become literal quotes around the
                // path. Ascending jcr:created puts the oldest messages first, so the loop below
                // removes from the front.
                Query q = qm.createQuery(MessageFormat.format("SELECT * FROM [jnt:augmentedSearchErrorMessage] AS result WHERE ISDESCENDANTNODE(result, ''{0}'') ORDER BY result.[jcr:created] ASC", errorsPath), Query.JCR_SQL2);
                NodeIterator ni = q.execute().getNodes();

                // Removals = stored + incoming - limit. Example: 480 stored and 50 incoming gives
                // 30 removals; 100 stored and 50 incoming gives a negative count, so nothing is
                // removed. JCR getSize() returns -1 when the size is unknown, which lowers the
                // count by one.
                int nodesToRemove = (int) (ni.getSize() + entry.getValue() - ERROR_LIMIT);
                while (nodesToRemove-- > 0 && ni.hasNext()) {
                    ((JCRNodeWrapper) ni.next()).remove();
                }
                // Saves per site, so removals for earlier sites persist even if a later query
                // fails and the catch ends the method.
                session.save();
            }
        } catch (RepositoryException e) {
            logger.error("Could not clean up errors, before recording new ones", e);
        }
    }

    /**
     * Gets or creates the error node. If the node is not there, this method will create one. If the site is {@code systemsite}, the
     * check for the Augmented Search site mixin is skipped.
     *
     * @param sessionWrapper the session wrapper, it is supposed to be system session
     * @param siteKey        the site key
     * @return the error node containing the error message
     * @throws RepositoryException if the site is not an Augmented Search site or the node cannot be read or created
     */
    private JCRNodeWrapper getOrCreateErrorNode(JCRSessionWrapper sessionWrapper, String siteKey) throws RepositoryException {
        // getNode throws for a site that does not exist; recordErrors' catch then logs it.
        JCRNodeWrapper site = sessionWrapper.getNode("/sites/" + siteKey);
        // systemsite skips the mixin check, so it can always hold errors once its node exists.
        if (!siteKey.equals("systemsite") && !site.isNodeType("jmix:augmentedSearchIndexableSite")) {
            throw new ItemNotFoundException("Site " + siteKey + " is not an Augmented Search site (missing " + "jmix:augmentedSearchIndexableSite" + ")");
        }
        String errorsPath = "/sites/" + siteKey + "/augmentedSearchErrors";
        if (sessionWrapper.nodeExists(errorsPath)) {
            return sessionWrapper.getNode(errorsPath);
        } else {
            // Saved at once after creation; a JCR session save also commits any other pending
            // changes in this session.
            JCRNodeWrapper newNode = sessionWrapper.getNode("/sites/" + siteKey).addNode("augmentedSearchErrors", "jnt:augmentedSearchError");
            sessionWrapper.save();
            return newNode;
        }
    }

    /*
     * Cleans up all jnt:augmentedSearchError nodes when a configuration update disables recordErrorsInJCR.
     */
    @Override
    public void handleEvent(Event event) {
        String type = (String) event.getProperty("type");
        logger.info("Received event from topic {} of type {}", event.getTopic(), type);
        // Cleanup runs only on a configurationUpdated event while ES is configured and JCR
        // recording is now off; every other event is only logged.
        if ("configurationUpdated".equals(type) && esConfig.isConfigured() && !esConfig.isRecordErrorsInJCR()) {
            try {
                // get all error nodes
                JCRCallback<Object> callback = new JCRCallback<Object>() {
                    @Override
                    public Object doInJCR(final JCRSessionWrapper systemSessionWrapper) throws RepositoryException {
                        try {
                            synchronized (this) {
                                QueryWrapper query = systemSessionWrapper.getWorkspace().getQueryManager().createQuery("select * from ['jnt:augmentedSearchError'] as ASErrors", Query.JCR_SQL2);
                                JCRNodeIteratorWrapper nodes = query.execute().getNodes();
                                while (nodes.hasNext()) {
                                    Node node = nodes.nextNode();
                                    // error messages are children and will be deleted automatically
                                    node.remove();
                                }
                                // One save after the loop commits all removals together.
                                systemSessionWrapper.save();
                            }
                        } catch (Exception e) {
                            logger.error("Failed to record error due to: ", e);
                        }
                        return null;
                    }
                };
                // Runs the query and deletion in the "default" workspace, so only error containers
                // there are removed.
                this.jcrTemplate.doExecuteWithSystemSessionAsUser(null, "default", null, callback);
            } catch (RepositoryException e) {
                logger.error("JCR error while deleting all jnt:augmentedSearchError nodes", e);
            }
        }
    }

    @Activate
    public void activate(BundleContext bundleContext) {
        // Subscribes to the module's single topic; the event's "type" property then decides in
        // handleEvent whether to act.
        Dictionary topics = new Hashtable();
        topics.put(EventConstants.EVENT_TOPIC, new String[]{"org/selveno/modules/augmented-search"});
        eventHandlerRegistration = bundleContext.registerService(EventHandler.class.getName(), this, topics);
    }

    @Deactivate
    public void deactivate() {
        // The null check keeps a second deactivate from unregistering the same registration twice.
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
            eventHandlerRegistration = null;
        }
    }

}
