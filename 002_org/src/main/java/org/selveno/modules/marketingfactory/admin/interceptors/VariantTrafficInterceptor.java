/*
 * Intercepts a property that holds JSON mapping variant node UUIDs to traffic allocations. On
 * write, it clears earlier reference children and the mixin, adds one child per key, and persists
 * only the marker "processed". Each child references the node looked up by UUID and stores the
 * allocation as a double. On read, a stored marker is replaced by JSON rebuilt from those
 * children, and children whose target no longer exists are removed. Any other stored value passes
 * through unchanged.
 */
package org.selveno.modules.marketingfactory.admin.interceptors;

import java.util.Iterator;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.version.VersionException;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.value.ValueFactoryImpl;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.interceptor.BaseInterceptor;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For a property holding variant traffic allocations as JSON, this class at save time stores the content
 * in fixed child reference nodes and manages the deletion of the nodes that contain the references.
 * When reading the property again, it computes the json from those nodes.
 */
public class VariantTrafficInterceptor extends BaseInterceptor {

    private static transient Logger logger = LoggerFactory.getLogger(VariantTrafficInterceptor.class);

    private static final String VARIANT_REFERENCE_PREFIX = "variant_reference_";
    private static final String WEMNT_VARIANT_TRAFFIC_REFERENCE = "wemnt:variantTrafficReference";
    private static final String WEM_VARIANT_TRAFFIC_REFERENCE = "wem:variantTrafficReference";
    private static final String WEM_VARIANT_TRAFFIC_ALLOCATION = "wem:variantTrafficAllocation";
    private static final String  WEMMIIX_VARIANTS_TRAFFIC_REFERENCE = "wemmix:variantsTrafficReference";

    private static final Value VARIANTS_PROCESSED = ValueFactoryImpl.getInstance().createValue("processed");

    @Override
    public Value beforeSetValue(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value originalValue) throws ValueFormatException, VersionException, LockException, ConstraintViolationException, RepositoryException {
        // Re-writing the marker itself keeps the existing reference children, so a processed value
        // can be saved again without losing them.
        if (originalValue.equals(VARIANTS_PROCESSED)) {
            return originalValue;
        }
        // Children are removed before parsing, so malformed JSON raises a RuntimeException after
        // the old references are already gone from the session.
        removeVariantNodes(node);

        try {
            JSONObject variantsTrafficJson = new JSONObject(originalValue.getString());
            Iterator<String> keys = variantsTrafficJson.keys();
            int idx = 0;
            // For {"a":0.7,"b":0.3} this creates variant_reference_0 and variant_reference_1
            // holding 0.7 and 0.3, numbered in key iteration order.
            while( keys.hasNext()) {
                String key = keys.next();

                // The mixin is added only when there is at least one key; "{}" leaves the node
                // with no mixin and no children, yet still stores the marker.
                if (!node.isNodeType(WEMMIIX_VARIANTS_TRAFFIC_REFERENCE)) {
                    node.addMixin(WEMMIIX_VARIANTS_TRAFFIC_REFERENCE);
                }

                Node variantRefNode = node.addNode(VARIANT_REFERENCE_PREFIX + (idx++), WEMNT_VARIANT_TRAFFIC_REFERENCE);
                // Each key must be a node UUID resolvable in the same session as the content node.
                JCRNodeWrapper variantNode = node.getSession().getNodeByUUID(key);
                double allocation = variantsTrafficJson.getDouble(key);
                variantRefNode.setProperty(WEM_VARIANT_TRAFFIC_REFERENCE, variantNode);
                variantRefNode.setProperty(WEM_VARIANT_TRAFFIC_ALLOCATION, allocation);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Only the marker is persisted, so the allocations live solely in the child nodes.
        return VARIANTS_PROCESSED;
    }

    @Override
    public Value afterGetValue(JCRPropertyWrapper property, Value storedValue) throws RepositoryException {
       // This check compares strings, unlike the Value equality used when writing.
       if (!StringUtils.equals(storedValue.getString(), VARIANTS_PROCESSED.getString())) {
           return storedValue;
       }

        JCRNodeWrapper contentNode = property.getParent();

        JSONObject variants = new JSONObject();
        // Keys of the rebuilt JSON come from WemUtils.resolveIdentifier on the referenced node,
        // not from the UUIDs given at write time.
        JCRNodeIteratorWrapper variantNodes = contentNode.getNodes(VARIANT_REFERENCE_PREFIX + "*");
        while(variantNodes.hasNext()) {
            Node variantRefNode = variantNodes.nextNode();

            try {
                JCRNodeWrapper variantNode = (JCRNodeWrapper)variantRefNode.getProperty(WEM_VARIANT_TRAFFIC_REFERENCE).getNode();
                double allocation = variantRefNode.getProperty(WEM_VARIANT_TRAFFIC_ALLOCATION).getDouble();

                String identifier = WemUtils.resolveIdentifier(variantNode);
                variants.put(identifier, allocation);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            } catch (ItemNotFoundException e) {
                logger.info("Remove variant reference " + variantRefNode.getPath() + " as the variant is not found.");
                variantRefNode.remove();
            }
        }
        // With no reference children this yields "{}".
        return ValueFactoryImpl.getInstance().createValue(variants.toString());
    }

    private void removeVariantNodes(JCRNodeWrapper contentNode) throws RepositoryException {
        if (contentNode.isNodeType(WEMMIIX_VARIANTS_TRAFFIC_REFERENCE)) {
            contentNode.removeMixin(WEMMIIX_VARIANTS_TRAFFIC_REFERENCE);
        }
        JCRNodeIteratorWrapper variantNodes = contentNode.getNodes(VARIANT_REFERENCE_PREFIX + "*");
        while(variantNodes.hasNext()) {
            Node variantRefNode = variantNodes.nextNode();
            // Same-prefixed children of other node types are left in place.
            if (variantRefNode.isNodeType(WEMNT_VARIANT_TRAFFIC_REFERENCE)) {
                variantRefNode.remove();
            }
        }
    }
}
