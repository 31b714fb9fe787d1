/*
 * Stand-in of the platform: the publication service (also an OSGi service). publish copies single nodes to live: a
 * node already published gets its own properties and mixins copied over (not its sub-nodes); a node never published
 * is cloned with its subtree, keeping identifiers. The host's publish action publishes whole subtrees. The
 * properties that modules ask to be skipped when references are resolved at publication are only recorded.
 */
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

public class JCRPublicationService {

    private static final JCRPublicationService INSTANCE = new JCRPublicationService();

    private final Set<String> propertiesToSkipForReferences = ConcurrentHashMap.newKeySet();

    public static JCRPublicationService getInstance() {
        return INSTANCE;
    }

    public void addPropertiesToSkipForReferences(String... names) {
        propertiesToSkipForReferences.addAll(Arrays.asList(names));
    }

    public void publish(List<String> uuids, String sourceWorkspace, String destinationWorkspace, List<String> comments)
            throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace, source ->
                JCRTemplate.getInstance().doExecuteWithSystemSession(null, destinationWorkspace, destination -> {
                    for (String uuid : uuids) {
                        Node from = source.getNodeByIdentifier(uuid);
                        try {
                            copyOwn(from, destination.getNodeByIdentifier(uuid));
                        } catch (ItemNotFoundException e) {
                            destination.getWorkspace().clone(sourceWorkspace, from.getPath(), from.getPath(), false);
                        }
                    }
                    destination.save();
                    return null;
                }));
    }

    private static void copyOwn(Node from, Node to) throws RepositoryException {
        for (NodeType mixin : from.getMixinNodeTypes()) {
            if (!to.isNodeType(mixin.getName())) {
                to.addMixin(mixin.getName());
            }
        }
        for (PropertyIterator properties = to.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            if (!property.getDefinition().isProtected() && !from.hasProperty(property.getName())) {
                property.remove();
            }
        }
        for (PropertyIterator properties = from.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            if (!property.getDefinition().isProtected()) {
                if (property.isMultiple()) {
                    to.setProperty(property.getName(), property.getValues(), property.getType());
                } else {
                    to.setProperty(property.getName(), property.getValue(), property.getType());
                }
            }
        }
    }

    /** Publishes the node of that identifier with its subtree. */
    public void publishByMainId(String uuid, String sourceWorkspace, String destinationWorkspace, Set<String> languages,
            boolean allSubTree, List<String> comments) throws RepositoryException {
        publish(getPublicationInfo(uuid, languages, false, true, allSubTree, sourceWorkspace, destinationWorkspace)
                .get(0).getAllUuids(), sourceWorkspace, destinationWorkspace, comments);
    }

    /** What publishing the node would publish: the node and, with subnodes, its subtree, parents first. */
    public List<PublicationInfo> getPublicationInfo(String uuid, Set<String> languages, boolean includesReferences,
            boolean includesSubnodes, boolean allsubtree, String sourceWorkspace, String destinationWorkspace)
            throws RepositoryException {
        List<String> uuids = new ArrayList<>();
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace, session -> {
            collect(session.getNodeByIdentifier(uuid), includesSubnodes, uuids);
            return null;
        });
        return new ArrayList<>(List.of(new PublicationInfo(uuids)));
    }

    private static void collect(Node node, boolean subnodes, List<String> uuids) throws RepositoryException {
        uuids.add(node.getIdentifier());
        if (subnodes) {
            for (NodeIterator it = node.getNodes(); it.hasNext();) {
                collect(it.nextNode(), true, uuids);
            }
        }
    }
}
