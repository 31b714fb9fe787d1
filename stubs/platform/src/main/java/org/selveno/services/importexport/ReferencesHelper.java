/*
 * Stand-in of the platform: sets the reference properties that a copy or an import collected while the nodes they
 * point at were not all there yet.
 */
package org.selveno.services.importexport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.PropertyDefinition;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public final class ReferencesHelper {

    private ReferencesHelper() {
    }

    /**
     * references: by referenced node (an identifier, mapped through the session's uuid mapping, or a path), the
     * properties to point at it, each "{node identifier}/{property name}". A property whose definition is multiple
     * gets the value added, another one is set to it; the type is that of the definition (a weak reference when it
     * names none). A referenced node that does not exist is skipped, or fails the call when strict.
     */
    public static void resolveCrossReferences(JCRSessionWrapper session, Map<String, List<String>> references,
            boolean strict) throws RepositoryException {
        for (Map.Entry<String, List<String>> entry : references.entrySet()) {
            Node target;
            try {
                target = entry.getKey().startsWith("/") ? session.getNode(entry.getKey()).getRealNode()
                        : session.getNodeByIdentifier(session.getUuidMapping().getOrDefault(entry.getKey(),
                                entry.getKey())).getRealNode();
            } catch (ItemNotFoundException | PathNotFoundException e) {
                if (strict) {
                    throw e;
                }
                continue;
            }
            for (String reference : entry.getValue()) {
                int slash = reference.indexOf('/');
                JCRNodeWrapper node = session.getNodeByIdentifier(reference.substring(0, slash));
                setReference(node, reference.substring(slash + 1), target);
            }
        }
    }

    private static void setReference(JCRNodeWrapper node, String name, Node target) throws RepositoryException {
        PropertyDefinition definition = node.getApplicablePropertyDefinition(name);
        boolean weak = definition == null || definition.getRequiredType() != PropertyType.REFERENCE;
        Node real = node.getRealNode();
        Value value = real.getSession().getValueFactory().createValue(target, weak);
        if (definition == null || !definition.isMultiple()) {
            real.setProperty(name, value);
            return;
        }
        List<Value> values = new ArrayList<>();
        if (real.hasProperty(name)) {
            values.addAll(List.of(real.getProperty(name).getValues()));
        }
        if (!values.contains(value)) {
            values.add(value);
        }
        real.setProperty(name, values.toArray(new Value[0]));
    }
}
