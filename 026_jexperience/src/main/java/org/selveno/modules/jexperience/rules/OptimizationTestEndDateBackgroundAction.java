/*
 * When an optimization test reaches its end date, resolves the test's strategy on the live node in
 * a system session. If that changes the node, the live session is saved and the resulting control
 * variant is copied to the same node in the default workspace, so both workspaces name the same
 * variant. If nothing changed, the parent action's cache flush runs for the node instead.
 */
package org.selveno.modules.jexperience.rules;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.WemUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.rules.FlushCacheOnNodeBackgroundAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the optimization strategy on test end date, flushing the node cache when nothing was updated.
 */
public class OptimizationTestEndDateBackgroundAction extends FlushCacheOnNodeBackgroundAction {

    private static Logger logger = LoggerFactory.getLogger(OptimizationTestEndDateBackgroundAction.class);

    @Override
    public void executeBackgroundAction(final JCRNodeWrapper node) {
        try {
            final String path = node.getPath();
            // The Boolean returned by the live callback decides whether the inherited flush runs.
            boolean updated = (boolean) JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Boolean>() {
                @Override
                public Boolean doInJCR(final JCRSessionWrapper liveSession) throws RepositoryException {
                    JCRNodeWrapper liveNode = liveSession.getNode(path);
                    boolean updated = WemUtils.resolveStrategyForOptimization(liveNode);
                    if(updated) {
                        liveSession.save();
                        // The reference is turned into a path so the matching variant node can be
                        // looked up again in the default workspace; if it is missing there, the
                        // RepositoryException is logged below.
                        String controlVariant = liveNode.getProperty("wem:controlVariant").getNode().getPath();
                        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, defaultSession -> {
                            JCRNodeWrapper defaultNode = defaultSession.getNode(path);
                            defaultNode.setProperty("wem:controlVariant", defaultSession.getNode(controlVariant));
                            defaultSession.save();
                            return null;
                        });
                    }
                    return updated;
                }
            });
            // The parent's cache flush runs only when no strategy update was made.
            if (!updated) {
                super.executeBackgroundAction(node);
            }
        } catch (RepositoryException e) {
            logger.error("Error when end date is trigger on optimization test", e);
        }
    }
}
