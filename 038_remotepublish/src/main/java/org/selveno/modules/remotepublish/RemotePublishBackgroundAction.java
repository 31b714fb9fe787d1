package org.selveno.modules.remotepublish;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.rules.BackgroundAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The background action "remotePublish": runs the publication of a configuration node (jnt:remotePublication). The
 * outcome is recorded in the configuration's history by the service.
 */
public class RemotePublishBackgroundAction implements BackgroundAction {

    private static final Logger logger = LoggerFactory.getLogger(RemotePublishBackgroundAction.class);

    @Override
    public String getName() {
        return "remotePublish";
    }

    @Override
    public void executeBackgroundAction(JCRNodeWrapper node) {
        try {
            RemotePublicationService.getInstance().executeRemotePublication(node);
        } catch (Exception e) {
            logger.error("Remote publication {} failed", node.getPath(), e);
        }
    }
}
