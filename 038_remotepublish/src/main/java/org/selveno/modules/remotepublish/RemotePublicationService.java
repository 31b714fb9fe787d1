/*
 * Publishes repository content to a remote server over HTTP and records each outcome under the
 * publication configuration node. For a jnt:remotePublication configuration,
 * executeRemotePublication runs two passes, the system site first and then the configured node.
 * Each pass posts a prepare request that returns the remote last replay time, then writes replay
 * log chunks into temporary files through LogService and posts each chunk to the remote replay
 * action. An anonymous callback shared by both passes merges the JSON results and tracks the last
 * replay times, and its end() writes them back to the configuration nodes. Comparison, journal
 * replacement and setLastReplay build the credentials and target URLs the same way, and the async
 * variants hand the work to scheduler jobs.
 */
package org.selveno.modules.remotepublish;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.bin.Render;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.remotepublish.validation.PrepareContext;
import org.selveno.modules.remotepublish.validation.Validator;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.rules.ActionJob;
import org.selveno.services.notification.HttpClientService;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.workflow.Workflow;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.utils.EncryptionUtils;
import org.selveno.utils.FileUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used as a singleton through getInstance, with collaborators injected through the setters before
 * any operation runs. isEnabled reads the flag of the holder instance, so setEnabled only changes
 * what isEnabled returns when it is called on that same instance.
 */
public class RemotePublicationService {
    public static final String FEATURE = "org.selveno.remotepublish";

    // This is the result for a remote publication ( either happens as a rule action or as an async ui operation )
    public static final String RESULT_ERROR = "error";
    /**
     * Holds either the details sent back by the remote prepare action or, for a local failure, the
     * exception's localized message.
     */
    public static final String RESULT_DETAILS = "details";
    /**
     * mergeResults keeps the earlier of two ISO8601 dates under this key.
     */
    public static final String RESULT_FIRST_ENTRY_DATE = "firstEntryDate";
    /**
     * mergeResults keeps the later date under this key, and the callback turns it into the new
     * last replay time after each replayed chunk.
     */
    public static final String RESULT_LAST_ENTRY_DATE = "lastEntryDate";
    /**
     * This counter and the next three are numeric, so mergeResults adds their values across chunks
     * and across both passes.
     */
    public static final String RESULT_NODES_ADDED = "nodesAdded";
    public static final String RESULT_NODES_MODIFIED = "nodesModified";
    public static final String RESULT_NODES_DELETED = "nodesDeleted";
    public static final String RESULT_LOG_ENTRIES_COUNT = "logEntriesCount";
    /**
     * Read from the prepare response as an ISO8601 date and turned into milliseconds;
     * executePrepare returns 0 when the key is absent.
     */
    public static final String RESULT_LAST_REPLAY = "lastReplay";

    //This is the result for a remote comparison ( either happens as a rule action or as an async ui operation )
    public static final String RESULT_COMPARE = "compare";
    public static final String RESULT_COMPARE_TYPE = "compareType";

    public static final String RESULT_COMPARE_SOURCE_PATH = "compareSourcePath";
    public static final String RESULT_COMPARE_REMOTE_PATH = "compareRemotePath";
    public static final String RESULT_COMPARE_SOURCE_ID = "compareSourceId";
    public static final String RESULT_COMPARE_REMOTE_ID = "compareRemoteId";


    /**
     * executePrepare turns the remote error string into a constant with valueOf, so an error name
     * outside this list raises IllegalArgumentException instead of PrepareReplayException.
     * SOURCE_ERROR is the type recorded for any failure that is not a PrepareReplayException.
     */
    public enum ErrorType implements Serializable {
        SOURCE_ERROR, NO_SOURCE_UUID, SELF_PUBLISH, INVALID_SOURCE_UUID, NO_MODULES, INVALID_MODULES, INVALID_CLIENT_IP, BLOCKED, INVALID_DEFINITIONS;
    }

    /**
     * addResult stores one of these three values as the operationType property of each result
     * node.
     */
    public static final String NODE_RESULT_OPERATION_TYPE_FULL_SITE_COMPARE = "fullSiteCompareRemotePublish";
    public static final String NODE_RESULT_OPERATION_TYPE_SUB_TREE_COMPARE = "subTreeCompareRemotePublish";
    public static final String NODE_RESULT_OPERATION_TYPE_EXECUTE = "executeRemotePublish";
    /**
     * Ends with a slash so that a configuration name can be appended directly, as in
     * REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH + configName.
     */
    public static final String REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH = "/remotePublications/";

    /**
     * 64 × 1024 = 65,536 bytes of buffering for each replay log chunk written to a temporary file.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    // Singleton holder, lazily initialized
    private static class LazyHolder {
        /**
         * JVM class initialization creates this instance once, the first time getInstance touches
         * LazyHolder.
         */
        private static final RemotePublicationService INSTANCE = new RemotePublicationService();
    }

    /**
     * Get singleton instance
     *
     * @return the singleton instance
     */
    public static RemotePublicationService getInstance() {
        return RemotePublicationService.LazyHolder.INSTANCE;
    }

    private static final Logger logger = LoggerFactory.getLogger(RemotePublicationService.class);

    /**
     * Forms the second half of each result node name in addResult, after the status and a dash.
     */
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd-HH-mm-ss");

    /**
     * Starts as true, so the service counts as enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;

    private HttpClientService httpClientService;
    private JCRSessionFactory sessionFactory;
    private ReplayService replayService;
    private SchedulerService schedulerService;
    private JournalService journalService;
    private LogService logService;

    /**
     * Byte limit handed to LogService.generateLog in executeReplay; going over it ends the current
     * chunk and starts another one.
     */
    private long replayLogRecommendedSizeLimit;
    /**
     * When true, executeReplay and executeComparison leave their temporary log files on disk.
     */
    private boolean keepReplayLogFile;

    /**
     * May be null, in which case executePrepare skips both the prepare hook and the error hook.
     */
    private List<Validator> validators;

    public static boolean isEnabled() {
        return RemotePublicationService.getInstance().enabled;
    }

    public void setSessionFactory(JCRSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void generateLog(JCRNodeWrapper source, long startTime, OutputStream os, String configurationName)
            throws Exception {
        // Passes 0 as the end time, the value that executeReplay logs as "now".
        generateLog(source, startTime, 0, os, configurationName);
    }

    public void generateLog(JCRNodeWrapper source, long startTime, long endTime, OutputStream os,
                            String configurationName)
            throws Exception {
        logService.generateLog(source, startTime, endTime, os, configurationName);
    }

    public void replayLog(JCRNodeWrapper targetNode, InputStream in) throws IOException, ClassNotFoundException,
            RepositoryException {
        replayService.replayLog(targetNode, in);
    }

    /**
     * Executes a remote publication synchronously for two entries :  1: system site 2: modified initial site
     *
     * @param node a jnt:remotePublication node
     * @throws Exception
     */
    public void executeRemotePublication(final JCRNodeWrapper node) throws Exception {
        // Synchronous and not scheduled. Start and end times of 0 make executeReplay begin at the
        // last replay time returned by prepare and run to the present.
        executeRemotePublication(node, false, 0, 0, false);
    }

    /**
     * Asynchronously call remote publication actions
     * @param node
     * @throws Exception
     */
    public void executeRemotePublicationAsync(final JCRNodeWrapper node) throws Exception {
        // With async set, both passes stop after their prepare request, and no success result or
        // callback end is recorded. If a prepare call fails, a failure result is stored and the
        // exception escapes before the action job is scheduled.
        executeRemotePublication(node, false, 0, 0, true);
        // Queues an ActionJob that runs the "remotePublish" action on this configuration once the
        // current request ends.
        doScheduleAction(node.getIdentifier(), "remotePublish");
    }

    public void executeRemotePublication(final JCRNodeWrapper node, boolean scheduled, final long startTime,
                                         final long endTime) throws Exception {
        // Always synchronous; scheduled is only stored on the result node that addResult creates.
        executeRemotePublication(node, scheduled, startTime, endTime, false);
    }

    /**
     * Executes a remote publication for two entries :  1: system site. 2: initial modified site
     *
     * @param rpConfig
     * @param scheduled
     * @param startTime
     * @param endTime
     * @throws Exception
     */
    private void executeRemotePublication(final JCRNodeWrapper rpConfig, boolean scheduled, final long startTime,
                                          final long endTime, boolean async) throws Exception {

        // Rejects any other node, using its primary type name as the message.
        if (!rpConfig.isNodeType("jnt:remotePublication")) {
            throw new IllegalArgumentException(rpConfig.getPrimaryNodeTypeName());
        }

        String remoteUrl = rpConfig.getProperty("remoteUrl").getString();
        String remoteUser = rpConfig.getProperty("remoteUser").getString();
        // The password is stored encrypted on the configuration and decrypted just before the
        // credentials are built.
        String remotePassword = EncryptionUtils
                .passwordBaseDecrypt(rpConfig.getProperty("remotePassword").getString());

        // The first pass uses the system site path for both the local source and the remote
        // target.
        String remotePath = JCRContentUtils.getSystemSitePath();

        JCRNodeWrapper source = rpConfig.getSession()
                .getNode(JCRContentUtils.getSystemSitePath());

        long timer = System.currentTimeMillis();
        logger.info("Execute remote publication on {}{}", remoteUrl, remotePath);

        // Shared by both passes and every replayed chunk; it becomes the details of the success
        // entry.
        final JSONObject aggregatedResults = new JSONObject();

        // The two timestamp slots are chosen by the isSystemSite flag, which is switched between
        // passes, so one callback serves both.
        final RemotePublicationSuccessCallback callback = new RemotePublicationSuccessCallback() {

            private Long lastReplay;
            private Long systemLastReplay;

            @Override
            public void replayed(JSONObject jsonResult) throws Exception {
                // Each chunk that reports a last entry date moves the tracked last replay forward.
                // Three chunks therefore leave the date of the third.
                if (jsonResult.has(RESULT_LAST_ENTRY_DATE)) {
                    setLastReplay(ISO8601.parse(jsonResult.getString(RESULT_LAST_ENTRY_DATE)).getTimeInMillis());
                }
                mergeResults(jsonResult, aggregatedResults);
            }

            @Override
            public void prepared(long lastReplay) throws Exception {
                setLastReplay(lastReplay);
            }

            @Override
            public void end() throws Exception {
                // Nothing is written when neither value was set, for example when the first
                // prepare call failed.
                if (lastReplay != null || systemLastReplay != null) {
                    JCRSessionWrapper session = rpConfig.getSession();

                    // The writes happen in a separate session in which the configuration is looked
                    // up again by identifier and saved there, not in the caller's session.
                    JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(session.getUser(),
                            session.getWorkspace().getName(), session.getLocale(), new JCRCallback<Void>() {
                                @Override
                                public Void doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                    JCRNodeWrapper sameRpConfig = (JCRNodeWrapper) session
                                            .getNodeByIdentifier(rpConfig.getIdentifier());

                                    if (lastReplay != null) {
                                        logger.debug("Updating last replay [{}] for config [{}]",
                                                lastReplay, sameRpConfig.getName());
                                        sameRpConfig.setProperty("lastReplay",
                                                lastReplay.longValue());
                                    }
                                    // The system site has one replay position per remote server,
                                    // so every configuration with the same remoteUrl receives it.
                                    if (systemLastReplay != null) {
                                        // Also update every remote publication pointing to same server
                                        for (JCRNodeWrapper conf : session.getNode(
                                                REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH).getNodes()) {
                                            // StringUtils.equals treats two null URLs as equal and
                                            // a single null as different.
                                            if (StringUtils.equals(
                                                    sameRpConfig.getProperty("remoteUrl").getString(),
                                                    conf.getProperty("remoteUrl").getString())) {
                                                logger.debug(
                                                        "Updating system site last replay [{}] " + "for config [{}]",
                                                        systemLastReplay, conf.getName());
                                                conf.setProperty("systemSiteLastReplay",
                                                        systemLastReplay.longValue());
                                            }
                                        }
                                    }
                                    session.save();
                                    return null;
                                }
                            });
                }
            }

            private void setLastReplay(long lastReplay) {
                // isSystemSite is read when the call happens, so the setSystemSite calls before
                // each pass decide which slot a timestamp goes to.
                if (isSystemSite) {
                    systemLastReplay = lastReplay;
                } else {
                    this.lastReplay = lastReplay;
                }
            }
        };

        try {

            // The system site pass must finish before the configured node pass. If the first pass
            // throws, the second never runs.
            callback.setSystemSite(true);

            prepareAndExecuteRemotePublication(source, remotePath, remoteUrl, remoteUser, remotePassword, startTime,
                    endTime,
                    rpConfig.getName(),
                    callback,
                    async);

            logger.info("Remote publication{}on {}{} executed in {} ms", new Object[]{async ? " preparation " : " ", remoteUrl, remotePath,
                    Long.valueOf(System.currentTimeMillis() - timer)});

            callback.setSystemSite(false);

            // The second pass switches to the configuration's remotePath and to the node that its
            // "node" reference property points at.
            remotePath = rpConfig.getProperty("remotePath").getString();
            source = (JCRNodeWrapper) rpConfig.getProperty("node").getNode();

            timer = System.currentTimeMillis();
            logger.info("Execute remote publication{}on {}{}", new Object[]{async ? " preparation " : " ", remoteUrl, remotePath});

            prepareAndExecuteRemotePublication(source, remotePath, remoteUrl, remoteUser, remotePassword, startTime,
                    endTime, rpConfig.getName(),
                    callback,
                    async);

            logger.info("Remote publication{}on {}{} executed in {} ms", new Object[]{async ? " preparation " : " ", remoteUrl, remotePath,
                    Long.valueOf(System.currentTimeMillis() - timer)});

            // Only a synchronous run records success, with the merged counters and dates of both
            // passes as details.
            if (!async) {
                addResult(rpConfig, "success", NODE_RESULT_OPERATION_TYPE_EXECUTE, scheduled, aggregatedResults);
            }

        } catch (Exception e) {
            // PrepareReplayException supplies the remote error type and any details; any other
            // exception is stored as SOURCE_ERROR with its message.
            final JSONObject jsonResult = new JSONObject();
            try {
                if (e instanceof PrepareReplayException) {
                    PrepareReplayException prepareReplayException = (PrepareReplayException) e;
                    jsonResult.put(RESULT_ERROR, prepareReplayException.getErrorType().toString());
                    if (prepareReplayException.getDetails() != null) {
                        jsonResult.put(RESULT_DETAILS, prepareReplayException.getDetails());
                    }
                } else {
                    jsonResult.put(RESULT_ERROR, ErrorType.SOURCE_ERROR.toString());
                    jsonResult.put(RESULT_DETAILS, e.getLocalizedMessage());
                }
            } catch (JSONException e1) {
                // If building the JSON fails, the failure entry is still added with whatever the
                // object holds so far.
                logger.error("Error building history entry for remote publication failure", e);
            }
            addResult(rpConfig, "failure", NODE_RESULT_OPERATION_TYPE_EXECUTE, scheduled, jsonResult);

            // The exception is rethrown after the failure entry is saved, and the finally block
            // still runs callback.end().
            throw e;
        } finally {
            if (!async) {
                // Also runs on failure. If the system site pass finished and the second pass
                // failed, systemLastReplay is still saved.
                callback.end();
            }
        }

        if (!async) {
            // Only reached without an exception. The trailing slash matches descendants of the
            // second-pass node only, so "/a/b/" does not match "/a/bc".
            cleanWorkflows(source.getPath() + "/");
        }
    }

    /**
     * Merges the json results, the value merged being the sum (e.g. RESULT_NODES_ADDED), the max (e.g.
     * RESULT_LAST_ENTRY_DATE), the min (e.g. RESULT_FIRST_ENTRY_DATE) or a concatenation (for arrays) of the
     * two values.
     *
     * @param jsonResult
     * @param aggregated
     * @throws JSONException
     */
    private void mergeResults(JSONObject jsonResult, JSONObject aggregated) throws JSONException {
        // Walks the keys of the new result; keys present only in the aggregate are left as they
        // are.
        Iterator<?> keys = jsonResult.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (aggregated.opt(key) != null) {
                Object o = aggregated.get(key);
                // Example: an aggregated date T2 and a new date T1 earlier than T2 leave T1
                // stored.
                if (key.equals(RESULT_FIRST_ENTRY_DATE)) {
                    Calendar c1 = ISO8601.parse(o.toString());
                    Calendar c2 = ISO8601.parse(jsonResult.getString(key));
                    aggregated.put(key, ISO8601.format(c1.after(c2) ? c2 : c1));
                } else if (key.equals(RESULT_LAST_ENTRY_DATE)) {
                    Calendar c1 = ISO8601.parse(o.toString());
                    Calendar c2 = ISO8601.parse(jsonResult.getString(key));
                    aggregated.put(key, ISO8601.format(c1.after(c2) ? c1 : c2));
                } else if (o instanceof Number) {
                    aggregated.put(key, ((Number) o).longValue() + jsonResult.getLong(key));
                } else if (o instanceof JSONArray) {
                    JSONArray resultArray = jsonResult.getJSONArray(key);
                    JSONArray aggregatedArray = aggregated.getJSONArray(key);
                    for (int i = 0; i < resultArray.length(); i++) {
                        aggregatedArray.put(resultArray.get(i));
                    }
                } else {
                    // For any other type the newer value replaces the older one.
                    aggregated.put(key, jsonResult.get(key));
                }
            } else {
                aggregated.put(key, jsonResult.get(key));
            }
        }
    }

    /**
     * Stores one result node under the configuration, with a session opened for the current
     * session's user and workspace and the node found again by its path.
     */
    private void addResult(JCRNodeWrapper node, final String status, final String operationType,
                           final boolean scheduled, final JSONObject result) throws RepositoryException {
        JCRSessionWrapper currentUserSession = node.getSession();
        final String path = node.getPath();

        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(currentUserSession.getUser(),
                currentUserSession.getWorkspace().getName(), currentUserSession.getLocale(), new JCRCallback<Void>() {
                    @Override
                    public Void doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        JCRNodeWrapper node = session.getNode(path);
                        // Configured on the first result only; later calls find the mixin already
                        // present and skip these properties.
                        if (!node.isNodeType("jmix:autoSplitFolders")) {
                            node.addMixin("jmix:autoSplitFolders");
                            node.setProperty("j:splitNodeType", "jnt:remotePublicationExecutionFolder");
                            node.setProperty("j:splitConfig", "date,date,YYYY;date,date,MM;date,date,dd");
                        }
                        Calendar now = Calendar.getInstance();
                        // The name joins the status, a dash and the formatted current time, for
                        // example "success-" followed by TIME_FORMATTER's output.
                        String resultName = status + "-" + TIME_FORMATTER.print(now.getTimeInMillis());
                        JCRNodeWrapper resultNode = node.addNode(resultName,
                                "jnt:remotePublicationExecutionResults");
                        resultNode.setProperty("date", now);
                        resultNode.setProperty("operationType", operationType);
                        resultNode.setProperty("scheduled", scheduled);
                        // Records the user of the session that performs the write.
                        resultNode.setProperty("user", node.getSession().getUser().getName());
                        resultNode.setProperty("status", status);
                        // Stores the JSON result as text; this can be the merged counters or the
                        // error type and details.
                        resultNode.setProperty("details", result.toString());

                        session.save();
                        return null;
                    }
                });
    }

    /**
     * The target URL joins remoteUrl, the render servlet path, "/live/", the source site's default
     * language and remotePath. With language "en" and remotePath "/sites/s", it ends in
     * "/live/en/sites/s".
     */
    protected void prepareAndExecuteRemotePublication(JCRNodeWrapper source,
                                                      String remotePath, String remoteUrl, String remoteUser, String remotePassword,
                                                      long startTime, long endTime, final String configurationName,
                                                      final RemotePublicationSuccessCallback remotePublicationSuccessCallback,
                                                      boolean async) throws Exception {
        // new URL rejects a malformed remoteUrl before any request is sent, and its host later
        // becomes part of the temporary file name.
        URL url = new URL(remoteUrl);

        final String auth = configureCredentials(remoteUser, remotePassword);

        String lang = source.getResolveSite().getDefaultLanguage();
        String targetUrl = remoteUrl + Render.getRenderServletPath() + "/live/" + lang + remotePath;

        // prepare remote publication
        long lastReplayTime = executePrepare(source, targetUrl, auth, false, configurationName);
        // Async runs stop after prepare: the callback is not told and no replay log is generated.
        if (async) return;

        // Continue the rest of the replication.
        if (remotePublicationSuccessCallback != null) {
            // Must come before executeReplay so that prepare's last replay time is kept even if no
            // chunk returns a date.
            remotePublicationSuccessCallback.prepared(lastReplayTime);
        }

        executeReplay(source, remotePath, url.getHost(), targetUrl, startTime, endTime,
                configurationName, lastReplayTime, auth, remotePublicationSuccessCallback);
    }

    /**
     * Builds an HTTP Basic Authorization value from the Base64 form of "user:password", prefixed
     * by "Basic ".
     */
    public String configureCredentials(String remoteUser, String remotePassword) {
        return "Basic " + Base64.getEncoder()
                .encodeToString((remoteUser + ":" + remotePassword).getBytes());
    }

    public long executePrepare(final JCRNodeWrapper source, String targetUrl, String auth, boolean test, String configurationName) throws Exception {
        // The prepare action URL is the target URL with ".preparereplay.do" appended.
        String actionPrepareUrl = targetUrl + ".preparereplay.do";

        HttpPost prepare = new HttpPost(actionPrepareUrl);
        // set content-type to accept json
        prepare.addHeader("accept", "application/json");

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        // sourceUuid sends the local node identifier; testOnly is added only when test is true.
        nvps.add(new BasicNameValuePair("sourceUuid", source.getIdentifier()));
        if (test) {
            nvps.add(new BasicNameValuePair("testOnly", "true"));
        }
        prepare.addHeader("Authorization", auth);

        // call validators
        if (validators != null) {
            // Validators receive the parameter list, so they can add form fields. The form entity
            // is built only after they have all run.
            PrepareContext ctx = new PrepareContext(source, targetUrl, nvps, auth, test, configurationName);
            for (Validator v : validators) {
                v.prepare(ctx);
            }
        }

        prepare.setEntity(new UrlEncodedFormEntity(nvps));
        final CloseableHttpClient httpClient = httpClientService.getHttpClient(actionPrepareUrl);
        RequestConfig config = httpClientService.getRequestConfigBuilder(httpClient)
                .setResponseTimeout(Timeout.DISABLED) // set response timeout to 0 since the generation and the remote call can both be long
                .build();

        prepare.setConfig(config);

        JSONObject response;
        // Execute prepare replay with login and password
        try (CloseableHttpResponse httpResponse = httpClient.execute(prepare)) {
            // Any status other than 200 becomes an IllegalStateException whose message joins code
            // and reason, such as "403Forbidden".
            if (httpResponse.getCode() != 200) {
                logger.error("Error received on prepare : " + httpResponse.getCode());
                throw new IllegalStateException(httpResponse.getCode() + httpResponse.getReasonPhrase());
            }
            String responseBody = EntityUtils.toString(httpResponse.getEntity());
            // An empty body becomes an empty object, which counts as success and yields a last
            // replay of 0.
            response = StringUtils.isNotEmpty(responseBody) ? new JSONObject(responseBody)
                    : new JSONObject();
        }
        if (response.has(RESULT_ERROR)) {
            // Turns the remote error name into a local enum value and wraps it, together with any
            // details, in the exception.
            ErrorType errorType = RemotePublicationService.ErrorType.valueOf(response.getString(RESULT_ERROR));
            PrepareReplayException prepareReplayException =
                    new PrepareReplayException(errorType, (response.has(RESULT_DETAILS)) ? response.get(
                            RESULT_DETAILS) : null);
            if (validators != null) {
                for (Validator v : validators) {
                    // The first validator that returns true ends the loop. The exception is thrown
                    // in every case, so validators only react and cannot cancel it.
                    if (v.handleError(source, targetUrl, prepareReplayException)) {
                        break;
                    }
                }
            }
            throw prepareReplayException;
        }
        // Converts the remote ISO8601 last replay date to epoch milliseconds; 0 means no previous
        // replay.
        return (response.has(RESULT_LAST_REPLAY)) ? ISO8601.parse(response.getString(RESULT_LAST_REPLAY)).getTimeInMillis() : 0;
    }

    protected void executeReplay(JCRNodeWrapper source, String remotePath, final String remoteHost, String targetUrl,
                                 long startTime, long endTime, String configurationName, long lastReplayedTime, String auth,
                                 final RemotePublicationSuccessCallback remotePublicationSuccessCallback) throws Exception {
        // The replay action URL is the target URL with ".replay.do" appended.
        String actionReplayUrl = targetUrl + ".replay.do";

        // A positive startTime always replaces the remote last replay time, even if it lies
        // earlier or later.
        if (startTime > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("We override the lastReplay date {} with the specified start time {}",
                        new Date(lastReplayedTime),
                        new Date(startTime));
            }
            lastReplayedTime = startTime;
        }

        logger.info("Will replicate starting from {} and ending at {}",
                lastReplayedTime > 0 ? new Date(lastReplayedTime) : "the beginning",
                endTime > 0 ? new Date(endTime) : "now");

        // The log is built from the live workspace copy of the source, read through a system
        // session.
        JCRNodeWrapper liveSource = sessionFactory.getCurrentSystemSession("live", null, null)
                .getNode(source.getCorrespondingNodePath("live"));

        // Example prefix: source "s", host "h" and remotePath "/sites/t" give "remote-s-h-t_",
        // which createTempFile extends with a unique part and ".log".
        String tmpFileName = "remote-" + source.getName() + "-" + remoteHost + "-" + StringUtils
                .substringAfterLast(remotePath, "/") + "_";
        File file = null;
        JSONObject response = null;
        try {

            boolean continueReplication = true;
            long latestLastReplayedTime = lastReplayedTime;

            // Each pass writes one chunk and posts it. Two size-limit stops followed by a normal
            // return produce three posts.
            while (continueReplication) {

                // We ensure to generate a new file for each iteration
                file = File.createTempFile(tmpFileName, ".log");
                LogService.Status status = null;
                // With try-with-resources the stream is closed before the catch block runs, so
                // file.length() there reflects the whole chunk.
                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE)) {
                    // A normal return means every remaining entry fit into this chunk.
                    status = logService.generateLog(liveSource, latestLastReplayedTime, endTime, os,
                            replayLogRecommendedSizeLimit, configurationName);

                    // This is the exit condition for the whole replay loop.
                    // If we reach this part, it means that we have processed through all the log entries.
                    continueReplication = false;
                } catch (LogService.WrittenByteCountLimitExceededException e) {
                    // Going over the size limit is the normal way to end a chunk. The status gives
                    // the timestamp where the next chunk resumes.
                    status = e.getStatus();
                    logger.info("Replay log chunk of size {} generated. Will continue next chunk from timestamp {} "
                            + "({})", new Object[]{FileUtils.humanReadableByteCount(file.length()),
                            status.lastDate,
                            new Date(status.lastDate)});
                    // Only this moves the start time forward, so the next loop iteration begins
                    // where this chunk stopped.
                    latestLastReplayedTime = status.getLastDate();
                }

                logger.info("Start replication of remote log data ({}) to {}",
                        FileUtils.humanReadableByteCount(file.length()),
                        actionReplayUrl);

                // A failed post throws out of the loop; the finally block removes the current file
                // and later chunks are not generated.
                response = callReplayAction(actionReplayUrl, file, auth);
                if (remotePublicationSuccessCallback != null) {
                    remotePublicationSuccessCallback.replayed(response);
                }
                logger.info("Replication to {} finished successfully", actionReplayUrl);

                if (!keepReplayLogFile) {
                    // Each chunk file is removed right after it is sent. deleteQuietly ignores
                    // files that are already gone, so the finally block can safely repeat it.
                    org.apache.commons.io.FileUtils.deleteQuietly(file);
                }
            }
        } finally {
            if (!keepReplayLogFile) {
                org.apache.commons.io.FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Clean up unwanted publication workflows for published mounted points
     *
     * @param sourcePath
     */
    private void cleanWorkflows(String sourcePath) {
        WorkflowService workflowService = WorkflowService.getInstance();
        // Looks at every "publish" workflow.
        List<Workflow> l = workflowService.getWorkflowsForType("publish", null);
        for (Workflow workflow : l) {
            // Aborts only workflows whose publicationOutcome is "remotepublish" and whose nodePath
            // starts with the given prefix.
            if ("remotepublish".equals(workflow.getVariables().get("publicationOutcome")) && ((String) workflow.getVariables().get
                    ("nodePath")).startsWith(sourcePath)) {
                workflowService.abortProcess(workflow.getId(), workflow.getProvider());
            }
        }
    }

    /**
     * Executes a comparison between the source and the target of a given remote publication node.
     *
     * @param node The remote publication node.
     * @param ids       if defined compare only theses sub tress, compare the full site otherwize
     * @throws IOException
     * @throws RepositoryException
     * @throws JSONException
     */
    public void executeComparison(JCRNodeWrapper node, Collection<String> ids)
            throws IOException, RepositoryException, JSONException {

        // The same type check as a publication run, with a fixed message.
        if (!node.isNodeType("jnt:remotePublication")) {
            throw new IllegalArgumentException("the node should be a remote publication node");
        }

        String remoteUrl = node.getProperty("remoteUrl").getString();
        String remoteUser = node.getProperty("remoteUser").getString();
        String remotePassword = EncryptionUtils
                .passwordBaseDecrypt(node.getProperty("remotePassword").getString());

        String remotePath = JCRContentUtils.getSystemSitePath();

        // validate remote url
        new URL(remoteUrl);

        // configure credentials
        final String auth = configureCredentials(remoteUser, remotePassword);

        logger.info("Execute remote comparison on {}{}", remoteUrl, remotePath);

        // The target path of the comparison is the configuration's remotePath, not the system site
        // path.
        remotePath = node.getProperty("remotePath").getString();

        // get source node
        JCRNodeWrapper source = sessionFactory.getCurrentSystemSession("live", null, null)
                .getNodeByIdentifier(node.getProperty("node").getString());

        // compute replay url
        String lang = source.getResolveSite().getDefaultLanguage();
        // A comparison posts to the same ".replay.do" action as a publication and has no prepare
        // step.
        String replayUrl = remoteUrl + Render.getRenderServletPath() + "/live/" + lang + remotePath +
                ".replay.do";

        // generate comparison log
        File file = File.createTempFile("compare", ".log");

        // A null or empty ids collection means a full-site comparison, done as a single sub-tree
        // rooted at the source node.
        boolean fullSiteComparison = CollectionUtils.isEmpty(ids);
        if (fullSiteComparison) {
            ids = Collections.singletonList(source.getIdentifier());
        }

        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            logService.generateCompareLog(source, ids, bos);

            // The remote response becomes the details of a success entry. An exception from the
            // post or log generation escapes without adding a failure entry.
            addResult(node, "success",
                    fullSiteComparison ? NODE_RESULT_OPERATION_TYPE_FULL_SITE_COMPARE :
                            NODE_RESULT_OPERATION_TYPE_SUB_TREE_COMPARE, false, callReplayAction(replayUrl, file, auth));

        } finally {
            // The comparison file is removed whether or not the comparison succeeded, unless
            // keepReplayLogFile is set.
            if (!keepReplayLogFile) {
                org.apache.commons.io.FileUtils.deleteQuietly(file);
            }
        }

    }

    /**
     * Queues a CompareRemotePublicationJob carrying the configuration identifier and the ids; it
     * runs after the current request ends.
     */
    public void executeComparisonAsync(String nodeIdentifier, Collection<String> ids)
            throws RepositoryException, SchedulerException {

        JobDetail compareRemotePublicationJob =
                BackgroundJob.createSelvenoJob("Recreate Log", CompareRemotePublicationJob.class);

        JobDataMap jobDataMap = compareRemotePublicationJob.getJobDataMap();
        jobDataMap.put("rpId", nodeIdentifier);
        jobDataMap.put("ids", ids);
        schedulerService.scheduleJobAtEndOfRequest(compareRemotePublicationJob);
    }

    /**
     * Posts a multipart body with a fixed "value" text part and the log file as the "log" part,
     * and returns the parsed JSON reply on status 200.
     */
    protected JSONObject callReplayAction(String url, File file, String auth) throws IOException, JSONException {
        HttpPost replay = new HttpPost(url);
        CloseableHttpClient httpClient = httpClientService.getHttpClient(url);
        replay.setConfig(httpClientService.getRequestConfigBuilder(httpClient)
                .setResponseTimeout(Timeout.DISABLED) // set response timeout to 0 since the generation and the remote call can both be long
                .build());

        // set content-type to accept json
        replay.addHeader("accept", "application/json");
        replay.addHeader("Authorization", auth);

        HttpEntity entity = MultipartEntityBuilder.create()
                .addTextBody("value", "value")
                .addBinaryBody("log", file).build();

        replay.setEntity(entity);
        try (CloseableHttpResponse httpResponse = httpClient.execute(replay)) {
            // The body is read before the status is checked so that an error reply can supply its
            // "error" text as the exception message. A non-JSON body raises JSONException whatever
            // the status.
            String responseBody = EntityUtils.toString(httpResponse.getEntity());
            JSONObject response = StringUtils.isNotEmpty(responseBody) ? new JSONObject(responseBody) : new JSONObject();
            if (httpResponse.getCode() == 200) {
                return response;
            }
            logger.error("Error received on replay {} {}", httpResponse.getCode(),
                    httpResponse.getReasonPhrase());
            String message = response.optString("error", null);
            // Uses the remote "error" field when present; otherwise the message joins code and
            // reason.
            throw new IllegalStateException((message != null) ?
                    message :
                    httpResponse.getCode() + httpResponse.getReasonPhrase());

        } catch (ParseException e) {
            // ParseException from reading the entity is rethrown as IOException to match the
            // declared exceptions.
            throw new IOException(e);
        }
    }

    /**
     * Builds an ActionJob that runs the named action on the node with this identifier in the
     * "default" workspace.
     */
    private void doScheduleAction(String rpId, String actionToExecute)
            throws SchedulerException, RepositoryException {
        JobDetail jobDetail = BackgroundJob
                .createSelvenoJob("Action job: " + actionToExecute + " on node " + rpId, ActionJob.class);
        // The "(manual-action)" suffix sets a job started on request apart from one started by a
        // rule.
        jobDetail.setName(jobDetail.getName() + "(manual-" + actionToExecute + ")");
        JobDataMap map = jobDetail.getJobDataMap();
        map.put("actionToExecute", actionToExecute);
        map.put("node", rpId);
        map.put("workspace", "default");
        schedulerService.scheduleJobAtEndOfRequest(jobDetail);
    }

    /*
     * Sets the requested last replay value both on the remote server and locally. For the system site, every
     * configuration pointing to the same remote url is updated locally; otherwise only the given configuration.
     */
    public void setLastReplay(final String configName, final long lastReplay, final boolean isSystemSite) throws RepositoryException {
        // Runs inside a system session, so the configuration is read and saved there.
        JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JCRNodeWrapper config = session.getNode(REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH + configName);
                String remoteUrl = config.getProperty("remoteUrl").getString();
                String remoteUser = config.getProperty("remoteUser").getString();
                String remotePassword = EncryptionUtils
                        .passwordBaseDecrypt(config.getProperty("remotePassword").getString());
                // The system site uses its own path and node on both sides; otherwise the
                // configuration's remotePath and referenced node are used.
                String remotePath = isSystemSite ? JCRContentUtils.getSystemSitePath()
                        : config.getProperty("remotePath").getString();
                Node siteNode = isSystemSite ? session.getNode(JCRContentUtils.getSystemSitePath())
                        : config.getProperty("node").getNode();

                /* Remote last replay */
                logger.info("Setting remote last replay to " + lastReplay);
                String auth = configureCredentials(remoteUser, remotePassword);
                // The remote value is set first. If the GraphQL call fails, a
                // SelvenoRuntimeException ends the callback before any local property is changed or
                // saved.
                setRemoteLastReplay(remoteUrl, auth, remotePath, siteNode.getIdentifier());

                /* Local last replay */
                logger.info("Setting local last replay to " + lastReplay);
                // Locally the system site value is systemSiteLastReplay on every configuration
                // sharing the remoteUrl, while a site value is lastReplay on this configuration
                // only.
                if (isSystemSite) {
                    // Also update every remote publication pointing to same server
                    for (JCRNodeWrapper conf : session.getNode(REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH)
                            .getNodes()) {
                        if (StringUtils.equals(
                                config.getProperty("remoteUrl").getString(),
                                conf.getProperty("remoteUrl").getString()
                        )) {
                            conf.setProperty("systemSiteLastReplay", lastReplay);
                        }
                    }
                } else {
                    config.setProperty("lastReplay", lastReplay);
                }
                session.save();
                return null;
            }

            // Posts the mutation to remoteUrl + "/modules/graphql" with the Basic credentials.
            private void setRemoteLastReplay(String url, String auth, String path, String uuid) {
                String lastReplayVal = RemotePublishUtils.unixToISODate(lastReplay);
                JSONObject gqlMutation = getGqlMutation(path, lastReplayVal, uuid);
                HttpPost req = new HttpPost(url + "/modules/graphql");
                req.addHeader("Authorization", auth);
                try {
                    URI uri = new URI(url);
                    req.addHeader("Origin", uri.getScheme() + "://" + uri.getAuthority());
                } catch (URISyntaxException e) {
                    logger.error("Unable to parse origin URL host: {}", url);
                }
                req.setEntity(new StringEntity(gqlMutation.toString(), ContentType.create("application/json", "UTF-8")));

                String entityResp = null;
                // Stays -1 when no response arrives, which shows up in the error message.
                int statusCode = -1;
                try (CloseableHttpResponse httpResponse = httpClientService.getHttpClient(url).execute(req)) {
                    statusCode = httpResponse.getCode();
                    entityResp = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject json = new JSONObject(entityResp);
                    // A GraphQL reply with an "errors" array counts as failure even with status
                    // 200; only the first error's message is reported.
                    if (json.has("errors")) {
                        String gqlError = "";
                        try {
                            gqlError = json.getJSONArray("errors").getJSONObject(0).getString("message");
                        } catch (JSONException e) {
                        }
                        String errMsg = "Unable to set last replay to %d for configuration %s; target server error: %s";
                        throw new SelvenoRuntimeException(
                                String.format(errMsg, lastReplay, configName, gqlError));
                    }
                } catch (IOException | ParseException | JSONException e) {
                    // Transport, entity or JSON parsing problems are wrapped with the status code
                    // and raw body for diagnosis.
                    String errMsg = "Unable to set remote last replay with response code %d - entity response: %s";
                    throw new SelvenoRuntimeException(String.format(errMsg, statusCode, entityResp), e);
                }
            }

            // The mutation runs on the remote live workspace: it adds jmix:remotelyPublished to
            // the node at the path, sets lastReplay as a DATE and writes uuid again.
            private JSONObject getGqlMutation(String path, String lastReplayVal, String uuid) {
                final String gqlMutation =
                        "mutation setRemoteLastReplay($path: String!, $lastReplayVal: String!, $uuid: String!) {" +
                                "jcr(workspace: LIVE) {" +
                                "mutateNode(pathOrId: $path) {" +
                                "addMixins(mixins: \"jmix:remotelyPublished\")" +
                                "lastReplay: mutateProperty(name:\"lastReplay\") {" +
                                "setValue(type: DATE, value: $lastReplayVal)" +
                                "}" +
                                // We want to ensure that the uuid is set (so, resave it after updating last replay)
                                "uuid: mutateProperty(name:\"uuid\") {" +
                                "setValue(type: STRING, value: $uuid)" +
                                "}" +
                                "}" +
                                "}" +
                                "}";

                JSONObject payload = new JSONObject();
                try {
                    // Path, date and uuid are sent as GraphQL variables rather than being inserted
                    // into the query text.
                    JSONObject variables = new JSONObject().put("path", path)
                            .put("lastReplayVal", lastReplayVal)
                            .put("uuid", uuid);
                    payload.put("operationName", "setRemoteLastReplay");
                    payload.put("query", gqlMutation);
                    payload.put("variables", variables);
                    return payload;
                } catch (JSONException e) {
                    throw new SelvenoRuntimeException(e);
                }
            }
        });
    }

    /**
     * Rejects a null name before scheduling. Unlike the other jobs here, ReplaceJournalJob is
     * scheduled to run now instead of at the end of the request.
     */
    public void replaceJournalAsync(String configurationName) {
        if (configurationName == null) {
            throw new IllegalArgumentException("Configuration name is required");
        }
        JobDetail jobDetail = BackgroundJob.createSelvenoJob("Replace Log", ReplaceJournalJob.class);
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        jobDataMap.put(ReplaceJournalJob.CONFIGURATION_NAME, configurationName);

        try {
            schedulerService.scheduleJobNow(jobDetail);
        } catch (SchedulerException e) {
            // A scheduler failure is rethrown unchecked, so callers need no checked exception.
            throw new SelvenoRuntimeException(e);
        }
    }

    /**
     * Rebuilds the journal of both the system site and the configured node, then sets the last
     * replay on both sides to one shared timestamp taken before the journals are written.
     */
    public void replaceJournal(String configurationName) {

        if (configurationName == null) {
            throw new IllegalArgumentException("Configuration name is required");
        }

        long afterExistingAndBeforeNewLogEntries;
        try {
            // The 100 ms pauses on each side keep the timestamp at least 100 ms away from entries
            // written just before and from the new journal written just after.
            Thread.sleep(100);
            afterExistingAndBeforeNewLogEntries = System.currentTimeMillis();
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SelvenoRuntimeException(e);
        }

        String nodePath;

        // Create journal for system site
        replaceJournal(JCRContentUtils.getSystemSitePath(),
                configurationName,
                true,
                afterExistingAndBeforeNewLogEntries);

        // Create journal for modified initial site
        try {
            // The configured node's path is read from the "default" workspace configuration
            // through its "node" reference.
            nodePath = JCRTemplate.getInstance()
                    .doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<String>() {
                        @Override
                        public String doInJCR(JCRSessionWrapper session) throws RepositoryException {
                            JCRNodeWrapper config = session.getNode(REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH + configurationName);
                            return config.getProperty("node").getNode().getPath();
                        }
                    });
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }

        replaceJournal(nodePath,
                configurationName,
                false,
                afterExistingAndBeforeNewLogEntries);
    }

    /**
     * Writes a new journal for one path in the live workspace, then records newLastReplay remotely
     * and locally. If createLog fails, the last replay values are left unchanged.
     */
    private void replaceJournal(final String nodePath,
                                final String configName,
                                final boolean isSystemSite,
                                final long newLastReplay) {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Void>() {
                @Override
                public Void doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRNodeWrapper node = session.getNode(nodePath);
                    // The journal is limited to this one configuration name.
                    journalService.createLog(node, Collections.singleton(configName));
                    return null;
                }
            });

            // Runs only after the journal callback returns, so a replay never starts at a
            // timestamp that has no journal behind it.
            setLastReplay(configName, newLastReplay, isSystemSite);

        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHttpClientService(HttpClientService httpClientService) {
        this.httpClientService = httpClientService;
    }

    public void setReplayService(ReplayService replayService) {
        this.replayService = replayService;
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    public void setJournalService(JournalService journalService) {
        this.journalService = journalService;
    }

    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    public void setReplayLogRecommendedSizeLimit(long replayLogRecommendedSizeLimit) {
        this.replayLogRecommendedSizeLimit = replayLogRecommendedSizeLimit;
    }

    public void setKeepReplayLogFile(boolean keepReplayLogFile) {
        this.keepReplayLogFile = keepReplayLogFile;
    }

    /**
     * Validators run in list order both in the prepare hook and in error handling.
     */
    public void setValidators(List<Validator> validators) {
        this.validators = validators;
    }

    /**
     * Inner, non-static callback. The expected order per pass is prepared once, replayed once per
     * chunk, and end once after both passes.
     */
    abstract class RemotePublicationSuccessCallback {

        /**
         * Package-visible so subclasses can read it when storing timestamps; set through
         * setSystemSite between passes.
         */
        boolean isSystemSite;

        /**
         * Receives the parsed JSON reply of each successful chunk post.
         */
        public abstract void replayed(JSONObject jsonResult) throws Exception;

        /**
         * Receives the last replay time from prepare, in epoch milliseconds, with 0 when the
         * remote reported none.
         */
        public abstract void prepared(long lastReplay) throws Exception;

        /**
         * Called after both passes in synchronous runs, including after a failure, to store what
         * was gathered.
         */
        public abstract void end() throws Exception;

        public void setSystemSite(boolean systemSite) {
            isSystemSite = systemSite;
        }
    }
}
