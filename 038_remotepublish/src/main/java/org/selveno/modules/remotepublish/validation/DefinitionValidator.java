/*
 * Checks that the node types used by remotely published content exist on the target server. On the
 * source, prepare asks the target for the date of its last replay for this source node. It then
 * collects the node types of content logged since that date and adds each one as a definitions
 * form parameter. On the target, validate looks each received name up in the node type registry
 * and reports the missing ones as an INVALID_DEFINITIONS error. Back on the source, handleError
 * logs that error and may send it by mail.
 */
package org.selveno.modules.remotepublish.validation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.bin.Selveno;
import org.selveno.modules.remotepublish.LogService;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.modules.remotepublish.RemotePublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.notification.HttpClientService;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Remote Publication Validator verifies that node type definitions
 * from the source site match
 */
public class DefinitionValidator extends BaseMailSendingValidator {
    private static final Logger logger = LoggerFactory.getLogger(DefinitionValidator.class);

    /**
     * The same parameter name is written in prepare and read in validate, so both sides must keep
     * it equal.
     */
    private static final String PARAM_DEFINITIONS = "definitions";

    /**
     * The HTTP client service and the log service are injected; prepare uses both, so they must be
     * set before it runs.
     */
    private HttpClientService httpClientService;
    private LogService logService;
    /**
     * When true, prepare adds nothing during a connection test and skips the last-replay request
     * entirely.
     */
    private boolean skipOnTestConnection;


    /**
     * Go through the list of definitions and verify them. Return a list of all missing definitions.
     *
     * @param definitions a list of all definitions to check
     *
     * @return a list of all missing definitions
     */
    private List<String> checkDefinitions(List<String> definitions) {
        // The result keeps the input order and repeats duplicates. An empty input gives an empty
        // list.
        List<String> missingDefinitions = new LinkedList<>();
        NodeTypeRegistry registry = NodeTypeRegistry.getInstance();
        for (String def : definitions) {
            if (!registry.hasNodeType(def)) {
                missingDefinitions.add(def);
            }
        }
        return missingDefinitions;
    }

    private long getLastReplayDate(PrepareContext ctx) throws IllegalStateException, JSONException, IOException, RepositoryException {
        // The suffix is appended to the target URL as is, so a target ending in /sites/x is posted
        // to /sites/x.preparereplay.do.
        String actionPrepareUrl = ctx.getTargetUrl() + ".preparereplay.do";
        HttpPost prepare = new HttpPost(actionPrepareUrl);
        prepare.addHeader("accept", "application/json");
        // The Authorization header reuses the auth string carried by the preparation context.
        prepare.addHeader("Authorization", ctx.getAuth());

        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("sourceUuid", ctx.getSourceNode().getIdentifier()));
        nvps.add(new BasicNameValuePair("getLastReplay", String.valueOf(true)));
        prepare.setEntity(new UrlEncodedFormEntity(nvps));

        logger.info("Requesting the last replay date from the target server using URL: {}", actionPrepareUrl);
        // try-with-resources closes the response on every path, including the throw for a non-200
        // code.
        try (CloseableHttpResponse httpResponse = httpClientService.getHttpClient(actionPrepareUrl).execute(prepare)) {
            if (httpResponse.getCode() != 200) {
                logger.error("Error code {} received on getting last replay date. Status line: {}", httpResponse.getCode(), httpResponse.getReasonPhrase());
                // The code and reason phrase are joined without a separator, so 500 with Server
                // Error gives the message 500Server Error.
                throw new IllegalStateException(httpResponse.getCode() + httpResponse.getReasonPhrase());
            }

            String responseBody = EntityUtils.toString(httpResponse.getEntity());
            // An empty body is read as an empty JSON object, which then takes the same path as a
            // missing lastReplay field.
            JSONObject response = StringUtils.isNotEmpty(responseBody) ? new JSONObject(responseBody) : new JSONObject();
            String lastReplay = response.has("lastReplay") ? response.getString("lastReplay") : null;

            logger.info("Last replay date from target server: {}", lastReplay != null ? lastReplay : "<not-replayed-yet>");
            // A missing date gives 0, so prepare passes 0 as the starting time for collecting node
            // types.
            return lastReplay != null ? ISO8601.parse(lastReplay).getTimeInMillis() : 0;
        } catch (ParseException e) {
            // A ParseException from reading the body is rewrapped as an IOException, so prepare's
            // catch of I/O errors also covers it.
            throw new IOException(e);
        }
    }

    /**
     * Handle error during remote publication, specific for {@link org.selveno.modules.remotepublish.RemotePublicationService.ErrorType#INVALID_DEFINITIONS}.
     *
     * @param source source node of the publication
     * @param targetUrl the target server URL
     * @param prepareReplayException the prepare replay exception that was thrown
     *
     * @return <code>true</code> if it was handled by this validator or <code>false</code> if not
     */
    @Override
    public boolean handleError(JCRNodeWrapper source, String targetUrl, PrepareReplayException prepareReplayException) {
        // Only INVALID_DEFINITIONS is handled here. Returning false tells the caller that this
        // validator did not handle the error.
        if (prepareReplayException.getErrorType() != RemotePublicationService.ErrorType.INVALID_DEFINITIONS) {
            return false;
        }
        try {
            final List<String> defs = new ArrayList<>();
            // The details are read as the JSON array of missing names built by validate on the
            // target. A JSONException while reading them skips both logging and mail, but the
            // method still returns true.
            final JSONArray defsDetails = (JSONArray) prepareReplayException.getDetails();
            for (int i = 0; i < defsDetails.length(); i++) {
                defs.add(defsDetails.getString(i));
            }

            final String dxInfo = Selveno.getFullProductVersion();
            final String dxIp = getCurrentLocalHost();
            final String date = DateTimeFormat.mediumDateTime().print(new DateTime());
            final String site = source.getPath();

            logger.error("A remote publication couldn't be executed by {} ({}) on {} from the site {} to target URL {} because of the missing node type definitions: {}",
                    dxInfo, dxIp, date, site, targetUrl, defs.toArray());

            // The binding keys are the names handed to sendMail together with their values.
            if (isSendEmailOnValidationError()) {
                Map<String, Object> bindings = new HashMap<>();
                bindings.put("currentDate", date);
                bindings.put("currentSite", site);
                bindings.put("webappVersion", dxInfo);
                bindings.put("webappIp", dxIp);
                bindings.put("targetUrl", targetUrl);
                bindings.put("definitions", defs);

                sendMail(bindings);
            }
        } catch (JSONException e) {
            logger.error("Error parsing details of the definition validation error", e);
        }

        // The method returns true once the error type matched, whether or not the details could be
        // parsed.
        return true;
    }

    /**
     * Prepares the HTTP POST request by adding the node types of the content changed
     * since the last replay on the target server, so that they get checked there.
     *
     * @param ctx the preparation context wrapper
     *
     * @throws RepositoryException in case of a repository error
     */
    @Override
    public void prepare(PrepareContext ctx) throws RepositoryException {
        if (skipOnTestConnection && ctx.isConnectionTest()) {
            return;
        }

        // The timer starts before the last-replay request, so the duration logged later includes
        // that HTTP call.
        long time = System.currentTimeMillis();
        long lastReplay = 0;
        try {
            lastReplay = getLastReplayDate(ctx);
        } catch (IllegalStateException | JSONException | IOException e) {
            logger.error("Unable to prepare content definitions for validation due to an error in retrieving the last replay date from the target server " + ctx.getTargetUrl() + ". Cause: " + e.getMessage(), e);
            return;
        }
        // A last replay of -1 also ends preparation with no definitions added.
        if (lastReplay == -1) {
            return;
        }

        try {
            // The collected node types are those of content logged for this source node and
            // configuration from lastReplay onward; 0 is passed as the third argument.
            Set<String> defs = logService.collectNodeTypes(ctx.getSourceNode(), lastReplay, 0, ctx.getConfigurationName());
            if (!defs.isEmpty()) {
                // The start time is turned into elapsed milliseconds; for example, a start of 1000
                // and a current time of 1250 give 250.
                time = System.currentTimeMillis() - time;
                if (logger.isDebugEnabled()) {
                    logger.debug("Collected {} node types (took {} ms) to be verified on the target server: {}", defs.size(), time, defs.toArray());
                }
            logger.info("Collected {} node types (took {} ms) to be verified on the target server", defs.size(), time);
            }
            // Each node type gets its own parameter under the same name, so two types A and B are
            // sent as definitions=A and definitions=B.
            for (String def : defs) {
                ctx.getParameters().add(new BasicNameValuePair(PARAM_DEFINITIONS, def));
            }
        } catch (Exception e) {
            // Any other failure is logged, and the parameters keep whatever was added before it.
            logger.error("Unable to prepare content definitions for validation due to an error in retrieving them. Cause: " + e.getMessage(), e);
        }
    }

    public void setHttpClientService(HttpClientService httpClientService) {
        this.httpClientService = httpClientService;
    }

    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    /**
     * Configure to skip on test connection
     *
     * @param skipOnTestConnection a flag indicating if we should skip on test connection when preparing the request
     */
    public void setSkipOnTestConnection(boolean skipOnTestConnection) {
        this.skipOnTestConnection = skipOnTestConnection;
    }

    /**
     * Retrieves all definitions and verify that they exist on this server.
     *
     * @param ctx the validation context wrapper
     *
     * @return a JSON object containing all validation errors or {@code null} if no validation errors have been detected
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject validate(ValidationContext ctx) {
        JSONObject validationErrors = null;

        // The definitions are read as a list of strings. A missing or empty list means there is
        // nothing to check, and null is returned.
        List<String> definitions = (List<String>) ctx.getParameters().get(PARAM_DEFINITIONS);
        if (definitions != null && !definitions.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Will verify the following {} node type definitions: {}", definitions.size(), definitions.toArray());
            }
            logger.info("Will verify {} node type definitions", definitions.size());
            long time = System.currentTimeMillis();
            List<String> missingDefinitions = checkDefinitions(definitions);
            logger.info("Done checking {} node type definitions for the remote publication in {} ms", definitions.size(), System.currentTimeMillis() - time);

            if (!missingDefinitions.isEmpty()) {
                // The map holds only the error type and the missing names as an array. handleError
                // on the source later reads that array back from the exception details.
                Map<String, Object> map = new HashMap<>(2);
                map.put("error", RemotePublicationService.ErrorType.INVALID_DEFINITIONS);
                map.put("details", missingDefinitions.toArray());

                validationErrors = new JSONObject(map);
                logger.error("Detected {} missing node type definitions for the remote publication: {}", missingDefinitions.size(), missingDefinitions.toArray());
            }
        }

        // A null result means this validator found no missing definitions.
        return validationErrors;
    }
}
