/*
 * Stand-in of the platform: the publication service (also an OSGi service). publish copies single nodes to live: a
 * node already published gets its own properties and mixins copied over (not its sub-nodes); a node never published
 * is cloned with its subtree, keeping identifiers. The host's publish action publishes whole subtrees. The
 * properties that modules ask to be skipped when references are resolved at publication are only recorded.
 */
package org.selveno.services.content;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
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
}
