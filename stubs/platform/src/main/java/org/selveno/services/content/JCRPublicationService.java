/*
 * Stand-in of the platform: the publication service. Publication itself is the host's publish action (the node and
 * its subtree cloned or updated into live, keeping identifiers and every property as it is), so the properties
 * that modules ask to be skipped when references are resolved at publication are only recorded.
 */
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

public class JCRPublicationService {

    private static final JCRPublicationService INSTANCE = new JCRPublicationService();

    public static JCRPublicationService getInstance() {
        return INSTANCE;
    }

    private final Set<String> propertiesToSkipForReferences = ConcurrentHashMap.newKeySet();

    public void addPropertiesToSkipForReferences(String... names) {
        propertiesToSkipForReferences.addAll(Arrays.asList(names));
    }

    /** Copies the node of that identifier and its subtree from the source workspace to the destination. */
    public void publishByMainId(String uuid, String sourceWorkspace, String destinationWorkspace, Set<String> languages,
            boolean allSubTree, List<String> comments) throws RepositoryException {
        String path = JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace,
                session -> session.getNodeByIdentifier(uuid).getPath());
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, destinationWorkspace, session -> {
            try {
                session.getNodeByIdentifier(uuid).update(sourceWorkspace);
            } catch (ItemNotFoundException e) {
                session.getWorkspace().clone(sourceWorkspace, path, path, false);
            }
            return null;
        });
    }

    /** What publishing the node would publish: the node and, with subnodes, its subtree. */
    public List<PublicationInfo> getPublicationInfo(String uuid, Set<String> languages, boolean includesReferences,
            boolean includesSubnodes, boolean allsubtree, String sourceWorkspace, String destinationWorkspace)
            throws RepositoryException {
        List<String> uuids = new ArrayList<>();
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace, session -> {
            collect(session.getNodeByIdentifier(uuid), includesSubnodes, uuids);
            return null;
        });
        List<PublicationInfo> infos = new ArrayList<>();
        infos.add(new PublicationInfo(uuids));
        return infos;
    }

    private static void collect(JCRNodeWrapper node, boolean subnodes, List<String> uuids) throws RepositoryException {
        uuids.add(node.getIdentifier());
        if (subnodes) {
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                collect((JCRNodeWrapper) it.nextNode(), true, uuids);
            }
        }
    }
}
