package org.selveno.modules.forge.security;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether an advisory node that was found in the live workspace can be trusted.
 *
 * <p>A node (or one of its translations) is rejected by the feed when :</p>
 * <ul>
 *   <li>it carries the {@code jmix:liveProperties} mixin : it was changed in the live
 *       workspace</li>
 *   <li>its {@code j:originWS} property is {@code live} : it was created in the live
 *       workspace</li>
 *   <li>no node with the same identifier exists in the edit workspace</li>
 * </ul>
 */
final class LiveChangeDetector {

    /** Mixin marking a node changed in the live workspace. */
    static final String LIVE_PROPERTIES_MIXIN = "jmix:liveProperties";

    /** Property set to {@code live} on nodes created in the live workspace. */
    static final String ORIGIN_WORKSPACE = "j:originWS";

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveChangeDetector.class);

    // Each path and reason is logged once; the set of already reported entries is bounded
    // so that it cannot grow indefinitely.
    private static final int MAX_WARNED = 1000;
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private LiveChangeDetector() {
        // static helpers
    }

    /**
     * Checks an advisory : the node itself and every one of its translations.
     *
     * @param advisory the advisory node found in the live workspace
     * @param editSession a session on the edit workspace, used as the reference
     * @return {@code true} when the feed must ignore this advisory
     * @throws RepositoryException if the repository cannot be read
     */
    static boolean isWrittenInLive(JCRNodeWrapper advisory, JCRSessionWrapper editSession) throws RepositoryException {
        // The node itself is checked before its translations, and the first rejecting node ends
        // the check, so only that node's reason is logged.
        if (rejects(advisory, editSession)) {
            return true;
        }
        NodeIterator translations = advisory.getI18Ns();
        while (translations.hasNext()) {
            if (rejects(translations.nextNode(), editSession)) {
                return true;
            }
        }
        return false;
    }

    private static boolean rejects(Node node, JCRSessionWrapper editSession) throws RepositoryException {
        String reason = reason(node, editSession);
        if (reason == null) {
            return false;
        }
        String path = node.getPath();
        // Entries are keyed on path plus reason, so one path can log once per distinct reason.
        // Once the set is full, no new warnings are logged, but nodes are still rejected.
        if (WARNED.size() < MAX_WARNED && WARNED.add(path + "|" + reason)) {
            LOGGER.warn("Security feed ignores {}: {}", path, reason);
        }
        return true;
    }

    private static String reason(Node node, JCRSessionWrapper editSession) throws RepositoryException {
        // The checks run in this order and the first match wins. A node that is both changed in
        // live and absent from edit reports only the mixin reason.
        if (node.isNodeType(LIVE_PROPERTIES_MIXIN)) {
            return "changed in the live workspace (" + LIVE_PROPERTIES_MIXIN + ")";
        }
        // A missing property, or any value other than exactly "live", passes this check.
        if (node.hasProperty(ORIGIN_WORKSPACE) && "live".equals(node.getProperty(ORIGIN_WORKSPACE).getString())) {
            return "created in the live workspace (" + ORIGIN_WORKSPACE + "=live)";
        }
        if (!existsInEdit(node.getIdentifier(), editSession)) {
            return "no node with the same identifier in the edit workspace";
        }
        return null;
    }

    private static boolean existsInEdit(String identifier, JCRSessionWrapper editSession) throws RepositoryException {
        try {
            // Only ItemNotFoundException counts as absent. Any other repository error reaches the
            // caller and fails the whole check.
            editSession.getNodeByIdentifier(identifier);
            return true;
        } catch (ItemNotFoundException ignored) {
            return false;
        }
    }
}
