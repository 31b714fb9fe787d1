/*
 * Scheduled job that, for every site with context server settings, counts goal events on the
 * context server and records the count on optimization tests that have reached their hit limit.
 * Per site it queries the live workspace for active tests and builds a goal id to node map of
 * those still below their limit. It then POSTs one aggregate event query and reads back a goal id
 * to count map. Tests whose count reached their limit get updated and saved in live, then the same
 * hits and control variant are copied into the default workspace through a second system session.
 */
package org.selveno.modules.marketingfactory.rules;

import com.fasterxml.jackson.core.type.TypeReference;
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

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.modules.marketingfactory.admin.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.ContextServerSettingsService;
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
    public void executeSelvenoJob(final JobExecutionContext jobExecutionContext) throws Exception {
        logger.debug("Optimization test hits job: start");
        // All reads, queries and updates for every site go through this one system session on the
        // live workspace, opened with null user and locale arguments.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                for (String siteKey : SelvenoSitesService.getInstance().getSitesNames()) {
                    ContextServerSettings settings = ContextServerSettingsService.getInstance().getSettings(siteKey);
                    if (settings == null) {
                        // context server is not configured for this site
                        continue;
                    }

                    // The site key is concatenated into the descendant path, so only tests under
                    // that site's node are matched; the query itself already filters on maxHits,
                    // active flag and goal id.
                    Query query = session.getWorkspace().getQueryManager().createQuery("select * from [wemnt:optimizationTest] as optimizationTest where optimizationTest.[wem:maxHits] > 0 and optimizationTest.[wem:active] = true and [wem:goalId] is not null and ISDESCENDANTNODE(optimizationTest,'/sites/" + siteKey + "') ", Query.JCR_SQL2);
                    NodeIterator nodes = query.execute().getNodes();
                    if (nodes.hasNext()) {
                        // Stays null only if no test passes the hits check, and then nodeMap is
                        // empty, so the request block is skipped and ISO8601.format is never given
                        // null.
                        Calendar lastCreatedDate = null;
                        Map<String, JCRNodeWrapper> nodeMap = new HashMap<>();
                        while (nodes.hasNext()) {
                            JCRNodeWrapper optimizationTest = (JCRNodeWrapper) nodes.next();
                            // Tests already at their limit are dropped here, e.g. hits 100 with
                            // maxHits 100 is skipped, while hits 99 is kept.
                            if (optimizationTest.getProperty("wem:hits").getLong() < optimizationTest.getProperty("wem:maxHits").getLong()) {
                                // Keyed by goal id, so when two tests share a goal id the one
                                // iterated later replaces the earlier, though both creation dates
                                // still feed the earliest-date check below.
                                nodeMap.put(optimizationTest.getPropertyAsString("wem:goalId"), optimizationTest);
                                // keep the earliest creation date among the tests
                                if (lastCreatedDate == null || optimizationTest.getProperty("jcr:created").getDate().before(lastCreatedDate)) {
                                    lastCreatedDate = optimizationTest.getProperty("jcr:created").getDate();
                                }
                            }
                        }
                        logger.debug("Optimization test hits job: {} optimization tests find", nodeMap.size());
                        if (nodeMap.size() > 0) {
                            try {
                                // The resulting body has the shape
                                // {"condition":{"type":"booleanCondition","parameterValues":{"operator":"and","subConditions":[eventType,
                                // timeStamp]}}}, so only optimizationTestEvent events at or after
                                // the earliest creation date are counted.
                                JSONObject aggregateQuery = new JSONObject();

                                JSONObject booleanCondition = new JSONObject();
                                JSONObject booleanConditionParameterValues = new JSONObject();

                                JSONObject eventTypeCondition = new JSONObject();
                                JSONObject eventTypeConditionParameters = new JSONObject();

                                eventTypeCondition.put("type", "eventTypeCondition");
                                eventTypeConditionParameters.put("eventTypeId", "optimizationTestEvent");
                                eventTypeCondition.put("parameterValues", eventTypeConditionParameters);

                                JSONObject timeStampPropertyCondition = new JSONObject();
                                JSONObject timeStampPropertyConditionParameters = new JSONObject();

                                timeStampPropertyCondition.put("type", "eventPropertyCondition");
                                timeStampPropertyConditionParameters.put("propertyName", "timeStamp");
                                // One shared lower bound lets a single request serve every test of
                                // the site.
                                timeStampPropertyConditionParameters.put("propertyValue", ISO8601.format(lastCreatedDate));
                                timeStampPropertyConditionParameters.put("comparisonOperator", "greaterThanOrEqualTo");
                                timeStampPropertyCondition.put("parameterValues", timeStampPropertyConditionParameters);

                                booleanCondition.put("type", "booleanCondition");
                                booleanConditionParameterValues.put("operator", "and");
                                booleanConditionParameterValues.put("subConditions", new JSONArray(Arrays.asList(new JSONObject[]{eventTypeCondition, timeStampPropertyCondition})));
                                booleanCondition.put("parameterValues", booleanConditionParameterValues);

                                aggregateQuery.put("condition", booleanCondition);

                                // The response body is expected to be a JSON object mapping each
                                // goal id to an event count.
                                HttpEntity entity = settings.executePostRequest("/cxs/query/event/goalId", aggregateQuery.toString());
                                Map<String, Long> result;
                                try {
                                    result = new ObjectMapper().readValue(entity.getContent(), new TypeReference<Map<String, Long>>() {
                                    });
                                } finally {
                                    // Consuming the entity in finally releases it even when
                                    // parsing fails; a parse failure surfaces as an IOException
                                    // handled at the end of the site block.
                                    EntityUtils.consume(entity);
                                }
                                // Maps node path to a pair of new hit count and control variant
                                // path (or null); paths are kept because the default workspace
                                // session must look nodes up again by path.
                                final Map<String, Map.Entry<Long, String>> updatedNodePaths = new HashMap<>();
                                for (Map.Entry<String, JCRNodeWrapper> optimizationTest : nodeMap.entrySet()) {
                                    // Goal ids missing from the response leave their test
                                    // untouched.
                                    Long actualLimit = result.get(optimizationTest.getKey());
                                    if (actualLimit != null) {
                                        // configured maximum number of hits
                                        long hitsLimit = optimizationTest.getValue().getProperty("wem:maxHits").getLong();
                                        // Example: maxHits 500 with a returned count of 512 writes
                                        // hits 512 and resolves the strategy; a count of 480
                                        // writes nothing.
                                        if (actualLimit >= hitsLimit) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Optimization test hits job: {}, reach the max number of hits, limit: {}, total hits: {}.", new Object[]{optimizationTest.getValue().getPath(), hitsLimit, actualLimit});
                                            }
                                            optimizationTest.getValue().setProperty("wem:hits", actualLimit.longValue());
                                            // When this returns true the node referenced by
                                            // wem:controlVariant is recorded by path so the same
                                            // reference can be set in default.
                                            boolean updatedControlVariant = WemService.resolveStrategyForOptimization(optimizationTest.getValue());
                                            updatedNodePaths.put(optimizationTest.getValue().getPath(), new AbstractMap.SimpleEntry<Long, String>(actualLimit, (updatedControlVariant ? optimizationTest.getValue().getProperty("wem:controlVariant").getNode().getPath() : null)));
                                        }
                                    }
                                }
                                if (updatedNodePaths.size() > 0) {
                                    // Live changes are saved before the default workspace copy is
                                    // written, so a failure in the second session leaves live
                                    // already updated.
                                    session.save();
                                    // The inner callback parameter shadows the outer live session;
                                    // every lookup below resolves against the default workspace.
                                    JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Object>() {
                                        @Override
                                        public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                            for (Map.Entry<String, Map.Entry<Long, String>> updatedNodePath : updatedNodePaths.entrySet()) {
                                                JCRNodeWrapper node = session.getNode(updatedNodePath.getKey());
                                                node.setProperty("wem:hits", updatedNodePath.getValue().getKey().longValue());
                                                if (updatedNodePath.getValue().getValue() != null) {
                                                    // JCR getNode throws PathNotFoundException if the
                                                    // path does not exist in default, and that
                                                    // RepositoryException is not caught by the
                                                    // IOException/JSONException handler.
                                                    node.setProperty("wem:controlVariant", session.getNode(updatedNodePath.getValue().getValue()));
                                                }
                                            }
                                            session.save();
                                            return null;
                                        }
                                    });
                                }
                            } catch (IOException | JSONException e) {
                                // Only request and parse errors are caught here, so the loop
                                // continues with the next site; a RepositoryException instead
                                // leaves the whole callback and ends the run.
                                logger.error("Error trying to retrieve events aggregate for optimization test", e);
                            }
                        }
                    }
                    // Logged once per site iteration, including sites with no matching tests;
                    // sites skipped for missing settings do not reach it.
                    logger.debug("Optimization test hits job: end");
                }

                return null;
            }
        });
    }
}
