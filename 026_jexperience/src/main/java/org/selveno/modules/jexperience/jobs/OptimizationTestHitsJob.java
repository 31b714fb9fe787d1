/*
 * Synchronizes the hit counters of active optimization tests with event counts held by the context
 * server, one site at a time. For each site that has context server settings, a JCR-SQL2 query
 * over the live workspace collects the tests still under their hit limit, keyed by goal id. One
 * aggregate request then fetches event counts per goal id, counting events since the oldest
 * collected test was created. Changed counts and, once a limit is reached, the control variant are
 * saved in live first, then copied to the same paths in the edit workspace.
 */
package org.selveno.modules.jexperience.jobs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.api.Constants;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.internal.ContextServerSettingsService;
import org.selveno.modules.jexperience.admin.internal.HttpUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.sites.SelvenoSitesService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimizationTestHitsJob extends BackgroundJob {
    private static Logger logger = LoggerFactory.getLogger(OptimizationTestHitsJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        logger.debug("Optimization test hits job: start");

        // The whole run uses one system session on the live workspace. A RepositoryException for
        // any site leaves this callback and ends the run for the remaining sites, while HTTP and
        // JSON errors are caught per site.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, Constants.LIVE_WORKSPACE, null, new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                for (String siteKey : SelvenoSitesService.getInstance().getSitesNames()) {
                    // Sites without context server settings are skipped, so no query or HTTP call
                    // is made for them.
                    ContextServerSettings settings = ContextServerSettingsService.getInstance().getSettings(siteKey);
                    if (settings == null) {
                        continue;
                    }
                    // The site key is concatenated into the descendant path, so results are
                    // limited to that site's subtree. Ordering by jcr:created ascending makes the
                    // first test kept below the earliest-created one.
                    String stringQuery = "SELECT * FROM [wemmix:wemOptimizationTestContainer] AS optimizationTest WHERE" +
                            " optimizationTest.[wem:maxHits] > 0 AND optimizationTest.[wem:active] = true AND [wem:goalId] IS NOT " +
                            "null AND ISDESCENDANTNODE(optimizationTest,'/sites/" + siteKey + "') ORDER BY [jcr:created] ASC";
                    Query query = session.getWorkspace().getQueryManager().createQuery(stringQuery,Query.JCR_SQL2);
                    NodeIterator nodes = query.execute().getNodes();
                    if (nodes.hasNext()) {
                        Calendar firstCreatedDate = null;
                        Map<String, JCRNodeWrapper> nodeMap = new HashMap<>();
                        while (nodes.hasNext()) {
                            JCRNodeWrapper optimizationTest = (JCRNodeWrapper) nodes.nextNode();
                            // Tests already at or above their limit are dropped here; for example,
                            // hits 100 with maxHits 100 is skipped. Only tests with hits < maxHits
                            // go into the map.
                            if (optimizationTest.getProperty("wem:hits").getLong() < optimizationTest.getProperty("wem:maxHits").getLong()) {
                                // The map is keyed by goal id, so when two tests share a goal, the
                                // later-created one replaces the earlier one.
                                nodeMap.put(optimizationTest.getPropertyAsString("wem:goalId"), optimizationTest);
                                if (firstCreatedDate == null) {
                                    // Set only once. Because of the ascending order, this is the
                                    // creation date of the oldest kept test. It is non-null
                                    // whenever the map is non-empty, which the ISO8601 formatting
                                    // below relies on.
                                    firstCreatedDate = optimizationTest.getProperty("jcr:created").getDate();
                                }
                            }
                        }
                        logger.debug("Optimization test hits job: {} optimization tests find", nodeMap.size());

                        // create the json query
                        if (nodeMap.size() > 0) {
                            try {
                                // The condition sent is an AND of two subconditions: events of
                                // type optimizationTestEvent, and a timeStamp at or after that
                                // oldest creation date. Events older than every kept test are
                                // therefore not counted.
                                JSONObject timeStampPropertyConditionParameters = new JSONObject();
                                timeStampPropertyConditionParameters.put("propertyName", "timeStamp");
                                timeStampPropertyConditionParameters.put("propertyValueDate", ISO8601.format(firstCreatedDate));
                                timeStampPropertyConditionParameters.put("comparisonOperator", "greaterThanOrEqualTo");
                                JSONObject timeStampPropertyCondition = new JSONObject();
                                timeStampPropertyCondition.put("type", "eventPropertyCondition");
                                timeStampPropertyCondition.put("parameterValues", timeStampPropertyConditionParameters);

                                JSONObject eventTypeConditionParameters = new JSONObject();
                                eventTypeConditionParameters.put("eventTypeId", "optimizationTestEvent");
                                JSONObject eventTypeCondition = new JSONObject();
                                eventTypeCondition.put("type", "eventTypeCondition");
                                eventTypeCondition.put("parameterValues", eventTypeConditionParameters);

                                JSONObject booleanConditionParameterValues = new JSONObject();
                                booleanConditionParameterValues.put("operator", "and");
                                booleanConditionParameterValues.put("subConditions", new JSONArray(Arrays.asList(eventTypeCondition, timeStampPropertyCondition)));
                                JSONObject booleanCondition = new JSONObject();
                                booleanCondition.put("type", "booleanCondition");
                                booleanCondition.put("parameterValues", booleanConditionParameterValues);
                                JSONObject aggregateQuery = new JSONObject();
                                aggregateQuery.put("condition",booleanCondition);
                                // The path suffix target.properties.goalId groups the matching
                                // events by that property; the response is read as a map from goal
                                // id to count.
                                HttpEntity entity = HttpUtils.executePostRequest(settings.getAdminHttpClient(),
                                        settings.getContextServerURL() + "/cxs/query/event/target.properties.goalId",
                                        aggregateQuery.toString(),
                                        null,
                                        null);
                                ObjectMapper objectMapper = new ObjectMapper();
                                // Ignoring unknown properties keeps parsing from failing on extra
                                // fields in the response.
                                objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                                Map<String, Long> result;
                                try {
                                    result = objectMapper.readValue(entity.getContent(), new TypeReference<Map<String, Long>>() {
                                    });
                                } finally {
                                    // Consuming the entity in finally releases the response stream
                                    // even when parsing throws.
                                    EntityUtils.consume(entity);
                                }
                                // Maps a test's path to its new hit count and the control variant
                                // path; an empty string means there is no control variant to
                                // write.
                                Map<String, Map.Entry<Long, String>> updatedNodePaths = new HashMap<>();
                                for (Map.Entry<String,JCRNodeWrapper> optimizationTest : nodeMap.entrySet()) {
                                    // Goals missing from the response, or returned with a null
                                    // count, leave their test untouched.
                                    if (result.containsKey(optimizationTest.getKey()) && result.get(optimizationTest.getKey()) != null) {
                                        // The returned count is compared with the stored hits by
                                        // value, since a Long compared with a primitive long is
                                        // unboxed. Only a differing count is written to the live
                                        // node and recorded. For example, stored 40 and returned
                                        // 55 gives wem:hits 55 and the entry (55, "").
                                        Long currentNumberOfHits = result.get(optimizationTest.getKey());
                                        // compare number of hits
                                        if (currentNumberOfHits != optimizationTest.getValue().getProperty("wem:hits").getLong()) {
                                            // need to update
                                            optimizationTest.getValue().setProperty("wem:hits", currentNumberOfHits.longValue());
                                            updatedNodePaths.put(optimizationTest.getValue().getPath(), new AbstractMap.SimpleEntry<>(currentNumberOfHits, ""));
                                        }
                                        // compare hits number with maxHits
                                        long maxHits = optimizationTest.getValue().getProperty("wem:maxHits").getLong();
                                        // Reaching the limit, for example 100 returned for maxHits
                                        // 100, hands the node to
                                        // WemUtils.resolveStrategyForOptimization. Only when that
                                        // returns true is the path of the node referenced by
                                        // wem:controlVariant recorded.
                                        if (currentNumberOfHits >= maxHits) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Optimization test hits job: {}, reach the max number of hits, limit: {}, total hits: {}.",
                                                        optimizationTest.getValue().getPath(), maxHits, currentNumberOfHits);
                                            }
                                            boolean updatedControlVariant = WemUtils.resolveStrategyForOptimization(optimizationTest.getValue());
                                            String controlVariant = "";
                                            if (updatedControlVariant) {
                                                controlVariant = optimizationTest.getValue().getProperty("wem:controlVariant").getNode().getPath();
                                            }
                                            // If the count also changed, the existing entry keeps
                                            // its count and only gets the variant. Otherwise a new
                                            // entry carries the unchanged count, so the edit
                                            // workspace still receives both values.
                                            if (updatedNodePaths.containsKey(optimizationTest.getValue().getPath())) {
                                                updatedNodePaths.get(optimizationTest.getValue().getPath()).setValue(controlVariant);
                                            } else {
                                                updatedNodePaths.put(optimizationTest.getValue().getPath(), new AbstractMap.SimpleEntry<>(currentNumberOfHits, controlVariant));
                                            }
                                        }
                                    }
                                }
                                // Nothing is saved when no test changed. Live is saved before the
                                // edit workspace is touched, so a failure in the second session
                                // leaves the live changes already persisted.
                                if (updatedNodePaths.size() > 0) {
                                    session.save();
                                    JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, Constants.EDIT_WORKSPACE, null, new JCRCallback<Object>() {
                                        @Override
                                        public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                            for (Map.Entry<String, Map.Entry<Long, String>> updatedNodePath : updatedNodePaths.entrySet()) {
                                                // Nodes are looked up by their live path, so each
                                                // updated test must exist at the same path in the
                                                // edit workspace. Otherwise getNode throws and the
                                                // run stops.
                                                JCRNodeWrapper node = session.getNode(updatedNodePath.getKey());
                                                node.setProperty("wem:hits", updatedNodePath.getValue().getKey().longValue());
                                                if (StringUtils.isNotBlank(updatedNodePath.getValue().getValue())) {
                                                    // The control variant is resolved again by path
                                                    // within this session, so the reference points to
                                                    // the edit workspace node.
                                                    node.setProperty("wem:controlVariant", session.getNode(updatedNodePath.getValue().getValue()));
                                                }
                                            }
                                            session.save();
                                            return null;
                                        }
                                    });

                                }

                            } catch (IOException | JSONException e) {
                                // The error is logged and swallowed, so the loop moves on to the
                                // next site.
                                logger.error("Error trying to retrieve events aggregate for optimization test", e);
                            }
                        }
                    }
                    // This line runs once per site, inside the site loop, not once per run.
                    logger.debug("Optimization test hits job: end");

                }
                return null;
            }
        });

    }
}
