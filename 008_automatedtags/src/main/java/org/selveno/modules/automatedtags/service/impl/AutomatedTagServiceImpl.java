/*
 * Tags repository images with labels from AWS Rekognition, either one node at a time or in batches
 * run by scheduled jobs. launchTagImagesJob splits a path list into chunks of 100 and schedules a
 * TagImagesJob for each chunk. Each job calls tagNodes, which resolves the nodes in one system
 * session, fetches labels on a pool of ten threads and saves once all have finished. The tagging
 * paths take a permit from one shared rate limiter before calling AWS; tagsForNode does not. The
 * Rekognition client is built lazily from the configuration captured at activation.
 */
package org.selveno.modules.automatedtags.service.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.AmazonRekognitionClientBuilder;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.RateLimiter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.jcr.RepositoryException;

import org.selveno.modules.automatedtags.AutomatedTagException;
import org.selveno.modules.automatedtags.job.TagImagesJob;
import org.selveno.modules.automatedtags.rules.AutomatedTag;
import org.selveno.modules.automatedtags.service.AutomatedTagService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.tags.TaggingService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an OSGi bundle, which provides Automated Tags Service.
 * This class include all the operation required to create the tags using
 * the AWS Rekognition API
 */
@Component(immediate = true)
public class AutomatedTagServiceImpl implements AutomatedTagService {
    private static final Logger logger = LoggerFactory.getLogger(AutomatedTagServiceImpl.class);

    /**
     * These fallbacks are passed to ServiceUtil together with the configured minConfidence and
     * maxTagsAdded values.
     */
    public static final Float DEFAULT_MIN_CONFIDENCE = 95.0f;
    public static final Integer DEFAULT_MAX_LABELS = 10;
    /**
     * This value is in milliseconds and is applied only to the client's connection timeout.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    /**
     * Sets the size of the fixed pool that runs batch tagging tasks, so at most ten images of a
     * batch are processed at once.
     */
    private static final int THREAD_COUNT = 10;
    /**
     * Sets the number of paths per scheduled job; for example, 250 paths become jobs of 100, 100
     * and 50.
     */
    private static final int PATHS_LIST_SIZE = 100;

    /**
     * The pool is created with the instance and shut down in deactivate, and nothing here
     * recreates it.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);
    private TaggingService taggingService;
    private SchedulerService schedulerService;
    private JCRTemplate jcrTemplate;
    private AmazonRekognition amazonRekognition;
    /**
     * Holds string copies of the activation configuration, read when the client is built and on
     * each detectLabels request.
     */
    private Map<String, String> properties;
    /**
     * All tagging paths share this limiter, which allows on average five AWS calls per second
     * across every thread; acquire blocks until a permit is free.
     */
    private RateLimiter rateLimiter = RateLimiter.create(5.0);

    /**
     * This method is for activating the bundle and reading all the configuration for Automated Tags
     *
     * @param props
     */
    @Activate
    void activate(Map<String, ?> props) throws AutomatedTagException {
        // Values are stringified here so that later lookups get plain strings, whatever type the
        // configuration used.
        properties = initProperties(props);
        // Hands this service to the rule-side singleton, so images added to pages are tagged
        // through tagNode(String).
        AutomatedTag.getInstance().setAutomatedTagService(this);
        logger.info("AutomatedTagService activated");
    }

    /**
     * This method is for deactivate the bundle
     */
    @Deactivate
    void deactivate() {
        // The client is created lazily, so it may not exist yet.
        if (amazonRekognition != null) {
            amazonRekognition.shutdown();
        }
        // Running and queued tasks still complete, but any later batch submission is rejected.
        executor.shutdown();
        logger.info("AutomatedTagService deactivated");
    }

    @Override
    public void setAmazonRekognition(AmazonRekognition amazonRekognition) {
        // A client set here is used as is, and getRekognitionClient then builds none from
        // configuration.
        this.amazonRekognition = amazonRekognition;
    }

    /**
     * Inject a taggingService.
     * @param taggingService TaggingService
     */
    @Reference(service = TaggingService.class, cardinality = ReferenceCardinality.MANDATORY)
    public void setTaggingService(TaggingService taggingService) {
        this.taggingService = taggingService;
    }

    /**
     * Inject a scheduler for the jobs.
     * @param schedulerService SchedulerService
     */
    @Reference(service = SchedulerService.class, cardinality = ReferenceCardinality.MANDATORY)
    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * Inject a JCR template for the jobs.
     * @param jcrTemplate JCRTemplate
     */
    @Reference(service = JCRTemplate.class, cardinality = ReferenceCardinality.MANDATORY)
    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }


    /**
     * This method is to get all the values from the configuration
     *
     * @param props
     * @return
     */
    private Map<String, String> initProperties(Map<String, ?> props) {
        Map<String, String> properties = new HashMap<>();
        for (String propsKey : props.keySet()) {
            // Stores each value's toString; for example, an Integer 10 becomes "10".
            properties.put(propsKey, (props.get(propsKey)).toString());
        }
        return properties;
    }

    @Override
    public ServiceUtil.AWSResponse tagNode(String uuid) throws AutomatedTagException {
        try {
            // Locking the service makes waiting callers queue for permits one at a time on this
            // monitor.
            synchronized (this) {
                //Wait before calling AWS.
                rateLimiter.acquire();
            }
            // A fresh system session resolves the UUID and is saved after tagging, so the tags are
            // persisted before the method returns.
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper node = session.getNodeByUUID(uuid);
                ServiceUtil.AWSResponse response = tagNodeWithLabelsFromAWS(node);
                session.save();
                return response;
            });
        } catch (Exception e) {
            // Any failure, from the repository or from AWS, reaches the caller as an
            // AutomatedTagException with the original cause attached.
            throw new AutomatedTagException(e.getMessage(), e);
        }
    }

    @Override
    public ServiceUtil.AWSResponse tagNode(JCRNodeWrapper nodeWrapper) throws AutomatedTagException {
        try {
            synchronized (this) {
                //Wait before calling AWS.
                rateLimiter.acquire();
            }
            // Unlike the UUID variant, nothing is saved here; persisting the tags is left to
            // whoever owns the node's session.
            return tagNodeWithLabelsFromAWS(nodeWrapper);
        }catch (Exception e){
            throw new AutomatedTagException(e.getMessage(), e);
        }
    }

    @Override
    public ServiceUtil.AWSResponse tagsForNode(String uuid) throws AutomatedTagException, RepositoryException {
        // Labels are only read here: they are fetched without a rate-limit permit and without
        // tagging or saving.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper node = session.getNodeByUUID(uuid);
            return callAWS(node);
        });
    }

    @Override
    public void tagNodes(List<String> paths) throws AutomatedTagException {
        try {
            getAndTagImages(paths);
        }catch (RepositoryException e){
            // A repository failure for the batch is logged and swallowed, so the calling job ends
            // normally.
            logger.error("AWS tagging interrupted exceptionally: {}", e.getMessage(), e);
        }
    }

    @Override
    public boolean launchTagImagesJob(List<String> paths) throws AutomatedTagException, RepositoryException {
        // Guava returns consecutive views of the input list, and the last view may be shorter.
        List<List<String>> lists = Lists.partition(paths, PATHS_LIST_SIZE);
        try {
            for (List<String> l : lists) {
                jcrTemplate.doExecuteWithSystemSession(session -> {
                    JobDetail tagImagesJobDetail = BackgroundJob.createSelvenoJob("Tag images with AWS", TagImagesJob.class);
                    JobDataMap jobMap = new JobDataMap();
                    // The chunk is copied so the job keeps its own list rather than a view into
                    // the caller's list.
                    jobMap.put("paths", new ArrayList<>(l));
                    tagImagesJobDetail.setJobDataMap(jobMap);
                    try {
                        schedulerService.scheduleJobNow(tagImagesJobDetail);
                        return tagImagesJobDetail;

                    } catch (SchedulerException e) {
                        // A failed schedule is only logged; the loop moves on to the next chunk
                        // and the method still returns true.
                        logger.error("Failed to schedule image tagging job {}: {}", tagImagesJobDetail.getName(), e.getMessage());
                        return null;
                    }
                });
            }
            // True means the loop completed; false is returned only when an exception escapes a
            // session callback.
            return true;
        } catch (Exception e) {
            logger.error("Error launching job", e);
            return false;
        }
    }



    /**
     * The method is synchronized so that concurrent batch threads build at most one client, using
     * the properties captured at activation.
     */
    private synchronized AmazonRekognition getRekognitionClient() {
        if(amazonRekognition == null) {
            amazonRekognition = AmazonRekognitionClientBuilder
                    .standard()
                    .withCredentials(getAWSCredentials())
                    .withClientConfiguration(getConfiguration())
                    .withEndpointConfiguration(getEndpointConfiguration())
                    .build();
        }
        return amazonRekognition;
    }

    /**
     * Only the connection timeout is changed; every other client setting keeps the SDK default.
     */
    private ClientConfiguration getConfiguration() {
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        return config;
    }

    /**
     * This method to set the AWS credentials.
     *
     * @return AWSCredentialsProvider
     */
    private AWSCredentialsProvider getAWSCredentials() {
        // The access key and secret key are read from configuration once, when the client is first
        // built.
        final BasicAWSCredentials awsCredentials = new BasicAWSCredentials(properties.get(
                String.format("%s%s%s","automated-tags",".","accessKey")), properties.get(
                String.format("%s%s%s","automated-tags",".","secretKey")));
        // The provider always returns the same pair and refresh does nothing, so changed
        // credentials need a new client.
        return new AWSCredentialsProvider() {
            public AWSCredentials getCredentials() {
                return awsCredentials;
            }

            public void refresh() {
            }
        };
    }

    /**
     * This method to set the AWS endpoint.
     *
     * @return EndpointConfiguration
     */
    private AwsClientBuilder.EndpointConfiguration getEndpointConfiguration() {
        // Both the endpoint URL and the signing region come from configuration, and nothing here
        // supplies defaults for them.
        return new AwsClientBuilder.EndpointConfiguration(properties.get(
                String.format("%s%s%s", "automated-tags",".","endpoint")),
                properties.get(String.format("%s%s%s","automated-tags",".","region")));
    }

    private ServiceUtil.AWSResponse tagNodeWithLabelsFromAWS(JCRNodeWrapper node) throws RepositoryException {
        ServiceUtil.AWSResponse response = callAWS(node);
        // Labels are written only for a successful response; failures in callAWS surface as
        // exceptions from join rather than as an unsuccessful response.
        if (response.isSuccessful()) {
            taggingService.tag(node, new ArrayList<>(response.getLabels()));
        }
        return response;
    }

    private ServiceUtil.AWSResponse callAWS(JCRNodeWrapper node) throws RepositoryException{
        ByteBuffer byteBuffer = ServiceUtil.getBinaryImageFromNode(node);
        AmazonRekognition rekognitionClient = getRekognitionClient();
        // join blocks the current thread while the request runs on the common pool used by
        // supplyAsync.
        return ServiceUtil.callDetectLabels(byteBuffer, rekognitionClient, properties).join();
    }

    private void getAndTagImages(List<String> paths) throws RepositoryException {
        jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                ServiceUtil.TaggingStats taggingStats = new ServiceUtil.TaggingStats();
                taggingStats.setStartTime(new Date().toInstant());
                List<CompletableFuture<ServiceUtil.AWSResponse>> futures = new ArrayList<>();
                // A path that cannot be resolved throws out of the callback here, which ends the
                // batch before the join and the save.
                for (String path : paths) {
                    JCRNodeWrapper node;
                    // The worker threads share this one session, so access to it is serialized by
                    // locking on the session object.
                    synchronized (session) {
                        node = session.getNode(path);
                    }
                    // A failure inside a task becomes an unsuccessful AWSResponse carrying the
                    // exception, so allOf below does not fail and every image gets counted.
                    futures.add(CompletableFuture.supplyAsync(tagImage(node), executor)
                            .exceptionally(ServiceUtil.AWSResponse::new));
                }

                //Wait until everybody has finished.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

                // Counts every requested path, whether it succeeded or not.
                taggingStats.setNumberOrImages(paths.size());
                // For example, three images where two return 4 and 6 labels and one fails give 10
                // labels and 1 error.
                futures.forEach(f -> {
                    try {
                        ServiceUtil.AWSResponse res = f.get();
                        if (res.isSuccessful()) {
                            taggingStats.setNumberOfLabels(taggingStats.getNumberOfLabels() + res.getLabels().size());
                        } else {
                            taggingStats.setNumberOfErrors(taggingStats.getNumberOfErrors() + 1);
                            taggingStats.getErrors().add(res.getError().getMessage());
                        }
                    } catch (InterruptedException e) {
                        logger.info("Interrupted", e);
                        // Restore interrupted state...
                        Thread.currentThread().interrupt();
                    } catch (ExecutionException e) {
                        logger.info("Execution ex", e);
                    }
                });

                // Saving waits until every task has finished, so one save persists all tags
                // written through this session; with an empty path list it still runs.
                session.save();
                taggingStats.setStopTime(new Date().toInstant());
                // Logs the start and stop times, the counts and every collected error message,
                // joined by semicolons.
                taggingStats.report();

                logger.info("getAndTagImages terminated");

                return null;
            }
        });
    }

    private Supplier<ServiceUtil.AWSResponse> tagImage(JCRNodeWrapper node) {
        return () -> {
            // Each image takes its own permit on the worker thread, so with ten workers and five
            // permits a second, the limiter sets the pace rather than the pool.
            synchronized (this) {
                //Wait before calling AWS.
                rateLimiter.acquire();
            }
            try {
                // Reading the binary and writing tags lock on the node's session, while the AWS
                // request runs without the lock so other workers can use the session meanwhile.
                Object session = node.getSession();
                ByteBuffer byteBuffer;
                synchronized (session) {
                    logger.debug("Tagging: {}", node.getName());
                    byteBuffer = ServiceUtil.getBinaryImageFromNode(node);
                }
                // join holds this worker thread until the request finishes on the common pool.
                ServiceUtil.AWSResponse response = ServiceUtil.callDetectLabels(byteBuffer, getRekognitionClient(), properties).join();
                if (response.isSuccessful()) {
                    synchronized (session) {
                        taggingService.tag(node, new ArrayList<>(response.getLabels()));
                    }
                }
                return response;
            } catch (Exception e) {
                // The exception is wrapped here, and exceptionally in getAndTagImages turns it
                // into an unsuccessful response.
                throw new AutomatedTagException(e);
            }
        };
    }

}
