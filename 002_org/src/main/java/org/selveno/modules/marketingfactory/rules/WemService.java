/*
 * Decides whether an optimization test node should switch its control variant to the
 * best-converting child, by posting an aggregate request to the context server's goal report
 * endpoint for the node's goal and site. The returned split statistics are scanned for the highest
 * conversion rate, and that stat's key is matched against the identifiers of the node's children.
 * The method returns true only when it has written a different child into the control-variant
 * property, and false for every other outcome, including JSON and I/O errors. A second method
 * invalidates the file cache entry for a node's workspace and path.
 */
package org.selveno.modules.marketingfactory.rules;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.goals.GoalReport;
import org.selveno.modules.marketingfactory.admin.ContextServerSettingsService;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.files.FileCacheManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WemService {

    private static Logger logger = LoggerFactory.getLogger(WemService.class);

    /**
     * Returns false without any request unless the strategy is exactly "winner" and a goal id is
     * non-empty.
     */
    protected static boolean resolveStrategyForOptimization(JCRNodeWrapper node) throws RepositoryException {
        String strategy = node.getPropertyAsString("wem:testEndStrategy");
        String goalId = node.getPropertyAsString("wem:goalId");
        if ("winner".equals(strategy) && StringUtils.isNotEmpty(goalId)) {
            logger.debug("Optimisation test winner strategy: resolve winner strategy for test {}", node.getPath());
            JSONObject reportRequestData = new JSONObject();
            JSONObject aggregate = new JSONObject();
            try {
                // The report is aggregated on a per-test property built from this node's
                // identifier, and the resulting split keys are compared with child identifiers
                // below.
                aggregate.put("property", "properties.optimizationTest_" + node.getIdentifier());
                reportRequestData.put("aggregate", aggregate);
                HttpEntity entity = ContextServerSettingsService.getInstance().getSettings(node.getResolveSite().getSiteKey())
                        .executePostRequest("/cxs/goals/" + goalId + "/report", reportRequestData.toString());
                GoalReport result = new ObjectMapper().readValue(entity.getContent(), GoalReport.class);
                // The entity is consumed only after parsing, because parsing reads its content
                // stream.
                EntityUtils.consume(entity);
                GoalReport.Stat winner = null;
                for (GoalReport.Stat stat : result.getSplit()) {
                    // Strict less-than keeps the first stat on ties, so rates 0.2, 0.3, 0.3 select
                    // the second entry.
                    if (winner == null || winner.getConversionRate() < stat.getConversionRate()) {
                        winner = stat;
                    }
                }
                if (winner == null) {
                    logger.error("Optimisation test winner strategy: No winner found for test {}", node.getPath());
                    return false;
                }
                JCRNodeWrapper winnerNode = null;
                JCRNodeIteratorWrapper childs = node.getNodes();
                while (childs.hasNext()) {
                    JCRNodeWrapper child = (JCRNodeWrapper) childs.next();
                    if (child.getIdentifier().equals(winner.getKey())) {
                        winnerNode = child;
                        break;
                    }
                }
                if (winnerNode == null) {
                    logger.error("Optimisation test winner strategy: No variant found for test {} with id {}", node.getPath(), winner.getKey());
                    return false;
                }
                // Returns false without writing when the winner is already the control variant, so
                // a true result always means the property changed.
                if (winnerNode.getIdentifier().equals(node.getPropertyAsString("wem:controlVariant"))) {
                    logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}, but winner is already the control variant, nothing change", node.getPath());
                    return false;
                }
                // Stores the winning child as the property value, and no session save happens in
                // this method.
                node.setProperty("wem:controlVariant", winnerNode);

                logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}", node.getPath());
                return true;
            } catch (JSONException | IOException e) {
                logger.error("Optimisation test winner strategy: Error resolving winner strategy for optimisation test", e);
                return false;
            }
        }
        return false;
    }

    public static void flushCacheForFile(JCRNodeWrapper node) throws RepositoryException {
        // The cache entry is identified by the workspace name together with the node path.
        FileCacheManager.getInstance().invalidate(node.getSession().getWorkspace().getName(), node.getPath());
    }
}
