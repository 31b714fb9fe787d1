/*
 * Brings the hit counters of active optimization tests into line with event counts held by the
 * context server, and switches off tests that have reached their limit. For each site with
 * settings, two queries gather active tests and test pages that have a positive maximum and a
 * goal. Those still under their stored limit are keyed by goal id, and the earliest creation date
 * among them bounds the time window. One aggregate request then counts optimizationTestEvent
 * events since that date per goal id. New counts, control variant choices and deactivations are
 * saved in the live workspace first, then copied to the same paths in the default workspace.
 */
package org.selveno.modules.marketingfactory.jobs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.spi.commons.iterator.Iterators;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.modules.marketingfactory.admin.internal.HttpUtils;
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
        // Runs with a system session on the live workspace, and the whole pass over all sites
        // happens inside this one callback and session.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                for (String siteKey : SelvenoSitesService.getInstance().getSitesNames()) {
                    ContextServerSettings settings = ContextServerSettingsService.getInstance().getSettings(siteKey);
                    // Sites without context server settings have no server to ask, so they are
                    // skipped.
                    if (settings == null) {
                        continue;
                    }
                    // The site key is placed in the ISDESCENDANTNODE path, so each query only sees
                    // nodes under that site's subtree. The second query uses the mixin, so test
                    // pages are found as well as standalone tests.
                    Query query = session.getWorkspace().getQueryManager().createQuery("SELECT * FROM [wemnt:optimizationTest] AS optimizationTest " +
                            "WHERE optimizationTest.[wem:maxHits] > 0 AND optimizationTest.[wem:active] = true AND [wem:goalId] IS NOT null AND ISDESCENDANTNODE(optimizationTest,'/sites/" + siteKey + "') ", Query.JCR_SQL2);
                    Query queryPage = session.getWorkspace().getQueryManager().createQuery("SELECT * FROM [wemmix:optimizationTestPage] AS optimizationTestPage " +
                            "WHERE optimizationTestPage.[wem:maxHits] > 0 AND optimizationTestPage.[wem:active] = true AND [wem:goalId] IS NOT null AND ISDESCENDANTNODE(optimizationTestPage,'/sites/" + siteKey + "') ", Query.JCR_SQL2);
                    NodeIterator nodes = query.execute().getNodes();
                    NodeIterator nodesPages = queryPage.execute().getNodes();
                    // Chains both result sets, tests first and then pages, so one loop handles
                    // them alike.
                    Iterator allNodes = Iterators.iteratorChain(nodes,nodesPages);
                    if (allNodes.hasNext()) {
                        Calendar lastCreatedDate = null;
                        Map<String, JCRNodeWrapper> nodeMap = new HashMap<String, JCRNodeWrapper>();
                        while (allNodes.hasNext()) {
                            JCRNodeWrapper optimizationTest = (JCRNodeWrapper) allNodes.next();
                            // JCR-SQL2 can only compare a property with a literal, so the check
                            // that hits is below maxHits happens here. A test already at its
                            // limit, say 50 of 50, is left out of the map and out of the date
                            // search.
                            if (optimizationTest.getProperty("wem:hits").getLong() < optimizationTest.getProperty("wem:maxHits").getLong()) {
                                // Keyed by goal id because the server's answer is looked up per
                                // goal id. Two tests sharing a goal keep only the one seen last,
                                // while the date check below still counts both.
                                nodeMap.put(optimizationTest.getPropertyAsString("wem:goalId"), optimizationTest);
                                // Keeps the oldest creation date. With tests created at T2 and
                                // then T1, where T1 is earlier, lastCreatedDate ends at T1, so the
                                // window covers every kept test.
                                if (lastCreatedDate == null || optimizationTest.getProperty("jcr:created").getDate().before(lastCreatedDate)) {
                                    lastCreatedDate = optimizationTest.getProperty("jcr:created").getDate();
                                }
                            }
                        }
                        logger.debug("Optimization test hits job: {} optimization tests find", nodeMap.size());
                        // No request is sent when every test found was already at its limit.
                        if (nodeMap.size() > 0) {
                            try {
                                // The body is a boolean "and" of two conditions: the event type
                                // must be optimizationTestEvent, and the event timeStamp must be
                                // at or after the oldest creation date.
                                JSONObject aggregateQuery = new JSONObject();
                                // 1 Look specific type
                                JSONObject booleanCondition = new JSONObject();
                                JSONObject booleanConditionParameterValues = new JSONObject();
                                JSONObject eventTypeCondition = new JSONObject();
                                JSONObject eventTypeConditionParameters = new JSONObject();
                                eventTypeCondition.put("type", "eventTypeCondition");
                                eventTypeConditionParameters.put("eventTypeId", "optimizationTestEvent");
                                eventTypeCondition.put("parameterValues", eventTypeConditionParameters);

                                // 2 Look specific timestamp
                                JSONObject timeStampPropertyCondition = new JSONObject();
                                JSONObject timeStampPropertyConditionParameters = new JSONObject();
                                timeStampPropertyCondition.put("type", "eventPropertyCondition");
                                timeStampPropertyConditionParameters.put("propertyName", "timeStamp");
                                // lastCreatedDate is never null here, because the map is non-empty
                                // only when at least one test passed the check that also sets the
                                // date.
                                timeStampPropertyConditionParameters.put("propertyValue", ISO8601.format(lastCreatedDate));
                                timeStampPropertyConditionParameters.put("comparisonOperator", "greaterThanOrEqualTo");
                                timeStampPropertyCondition.put("parameterValues", timeStampPropertyConditionParameters);

                                //create request
                                booleanCondition.put("type", "booleanCondition");
                                booleanConditionParameterValues.put("operator", "and");
                                booleanConditionParameterValues.put("subConditions", new JSONArray(Arrays.asList(eventTypeCondition, timeStampPropertyCondition)));
                                booleanCondition.put("parameterValues", booleanConditionParameterValues);
                                aggregateQuery.put("condition", booleanCondition);

                                // Posts the query with the site's admin client. The answer is read
                                // as a map from goal id to event count.
                                HttpEntity entity = HttpUtils.executePostRequest(settings.getAdminHttpClient(), settings.getContextServerURL() + "/cxs/query/event/target.properties.goalId", aggregateQuery.toString(), null, null);
                                Map<String, Long> result;
                                try {
                                    result = new ObjectMapper().readValue(entity.getContent(), new TypeReference<Map<String, Long>>() {
                                    });
                                } finally {
                                    // Consumes the entity whether or not parsing succeeded, so the
                                    // response stream is read to its end and closed before moving
                                    // on.
                                    EntityUtils.consume(entity);
                                }

                                List<String> deactivatedOptimizationTests = new ArrayList<String>();
                                // Maps a node path to a pair made of the new hit count and a
                                // control variant path. An empty variant path means the variant is
                                // left as it is.
                                Map<String, Map.Entry<Long, String>> updatedNodePaths = new HashMap<String, Map.Entry<Long, String>>();
                                for (Map.Entry<String,JCRNodeWrapper> optimizationTest : nodeMap.entrySet()) {
                                    // A goal id missing from the answer gives null, and that test
                                    // is left unchanged.
                                    Long actualHits = result.get(optimizationTest.getKey());
                                    if (actualHits != null) {
                                        // actualHits is unboxed here, so this compares numbers,
                                        // not Long objects. An unchanged count is not rewritten.
                                        if (actualHits != optimizationTest.getValue().getProperty("wem:hits").getLong()) {
                                            optimizationTest.getValue().setProperty("wem:hits", actualHits);
                                            updatedNodePaths.put(optimizationTest.getValue().getPath(), new AbstractMap.SimpleEntry<Long, String>(actualHits, ""));
                                        }
                                        long maxHits = optimizationTest.getValue().getProperty("wem:maxHits").getLong();
                                        // Reaching or passing the limit ends the test. With
                                        // maxHits 100, a count of 100 or 120 deactivates it, while
                                        // 99 does not.
                                        if (actualHits >= maxHits) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Optimization test hits job: {}, reach the max number of hits, limit: {}, total hits: {}.", optimizationTest.getValue().getPath(), maxHits, actualHits);
                                            }
                                            // When this returns true, the path of the node
                                            // referenced by wem:controlVariant is recorded, so the
                                            // default workspace gets the same reference.
                                            boolean updatedControlVariant = WemUtils.resolveStrategyForOptimization(optimizationTest.getValue());
                                            // If the count changed, the entry already exists and
                                            // only its variant path is set in place. Otherwise an
                                            // entry with the unchanged count is added, so the
                                            // deactivation still reaches the default workspace.
                                            if (updatedNodePaths.containsKey(optimizationTest.getValue().getPath())) {
                                                updatedNodePaths.get(optimizationTest.getValue().getPath()).setValue(updatedControlVariant ? optimizationTest.getValue().getProperty("wem:controlVariant").getNode().getPath() : "");
                                            } else {
                                                updatedNodePaths.put(optimizationTest.getValue().getPath(), new AbstractMap.SimpleEntry<Long, String>(actualHits, updatedControlVariant ? optimizationTest.getValue().getProperty("wem:controlVariant").getNode().getPath() : ""));
                                            }
                                            // desactivated optimizationTest
                                            optimizationTest.getValue().setProperty("wem:active", false);
                                            // Remembered by path so the default-workspace pass
                                            // also sets wem:active to false.
                                            deactivatedOptimizationTests.add(optimizationTest.getValue().getPath());
                                        }
                                    }
                                }
                                // Nothing is saved in either workspace when no count changed and
                                // no test reached its limit.
                                if (updatedNodePaths.size() > 0) {
                                    // Live changes are saved before the default workspace is
                                    // touched, so a failure in the second pass leaves the live
                                    // counts already stored.
                                    session.save();
                                    // A second system session applies the recorded changes by path
                                    // in the default workspace. A path missing there makes getNode
                                    // throw a RepositoryException, which the IOException and
                                    // JSONException handler below does not catch, so it ends the
                                    // loop over sites.
                                    JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Object>() {
                                        @Override
                                        public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                                            for (Map.Entry<String, Map.Entry<Long, String>> updatedNodePath : updatedNodePaths.entrySet()) {
                                                JCRNodeWrapper node = session.getNode(updatedNodePath.getKey());
                                                // The hit count is always written, even for entries
                                                // that were added only because the test reached its
                                                // limit.
                                                node.setProperty("wem:hits", updatedNodePath.getValue().getKey());
                                                if (StringUtils.isNotBlank(updatedNodePath.getValue().getValue())) {
                                                    // Looks the variant up by the same path in this
                                                    // workspace, so the reference points at the
                                                    // default-workspace node rather than the live one.
                                                    node.setProperty("wem:controlVariant", session.getNode(updatedNodePath.getValue().getValue()));
                                                }
                                                if (deactivatedOptimizationTests.contains(updatedNodePath.getKey())) {
                                                    node.setProperty("wem:active", false);
                                                }
                                            }
                                            session.save();
                                            return null;
                                        }
                                    });
                                }
                            } catch (IOException | JSONException e) {
                                logger.error("Error trying to retrieve events aggregate for optimization test", e);
                            }
                        }
                    }
                    // Logged once per site at the end of that site's pass, not once per run.
                    logger.debug("Optimization test hits job: end");
                }
                return null;
            }
        });
    }
}
