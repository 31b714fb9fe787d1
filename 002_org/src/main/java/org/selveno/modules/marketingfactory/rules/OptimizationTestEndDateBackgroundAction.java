/*
 * Runs as a background action on a node. In the live workspace it asks WemUtils to resolve the
 * optimization's strategy. If that changes the live node, it saves the node and copies the
 * resulting control variant to the same path in the default workspace. Only when nothing changed
 * does it fall back to the inherited cache-flush action. Repository errors are logged, not
 * rethrown.
 */
package org.selveno.modules.marketingfactory.rules;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.rules.FlushCacheOnNodeBackgroundAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimizationTestEndDateBackgroundAction extends FlushCacheOnNodeBackgroundAction {

    private static Logger logger = LoggerFactory.getLogger(OptimizationTestEndDateBackgroundAction.class);

    @Override
    public void executeBackgroundAction(final JCRNodeWrapper node) {
        try {
            // Captured as a final local so both anonymous callbacks can reopen the node by path in
            // their own workspace sessions.
            final String path = node.getPath();
            final boolean updated = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live", null, new JCRCallback<Boolean>() {
                @Override
                public Boolean doInJCR(JCRSessionWrapper liveSession) throws RepositoryException {
                    JCRNodeWrapper liveNode = liveSession.getNode(path);
                    boolean updated = WemUtils.resolveStrategyForOptimization(liveNode);
                    if (updated) {
                        liveSession.save();
                        final boolean isContentTemplateOptimization = liveNode.isNodeType("wemnt:optimizationContentTemplate");
                        // Content-template optimizations store the control variant as a plain
                        // string. Others store a reference, so the referenced node's path is kept
                        // and resolved again in the default session below, rather than reusing a
                        // node from the live session.
                        final String controlVariant = isContentTemplateOptimization ? liveNode.getPropertyAsString("wem:controlVariant") : liveNode.getProperty("wem:controlVariant").getNode().getPath();
                        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Object>() {
                            @Override
                            public Object doInJCR(JCRSessionWrapper defaultSession) throws RepositoryException {
                                JCRNodeWrapper defaultNode = defaultSession.getNode(path);
                                if (isContentTemplateOptimization) {
                                    defaultNode.setProperty("wem:controlVariant", controlVariant);
                                } else {
                                    defaultNode.setProperty("wem:controlVariant", defaultSession.getNode(controlVariant));
                                }
                                defaultSession.save();
                                return null;
                            }
                        });
                    }
                    return updated;
                }
            });
            // The inherited flush runs only in this branch; after a successful update the parent
            // action is not called.
            if (!updated) {
                //Cannot resolve the strategy, keep current control strategy
                super.executeBackgroundAction(node);
            }
        } catch (RepositoryException e) {
            // A failure in the default-workspace copy also lands here, after the live save has
            // already been committed.
            logger.error("Error when end date is trigger on optimization test", e);
        }
    }

}
