/*
 * Decides whether a localized copy node differs from its master by comparing normalized property
 * maps first and mixin sets second. Each side's properties become a sorted map from name to sorted
 * values, skipping the given names, so neither property order nor multi-value order counts.
 * References are normalized differently on each side. On the copy, a reference is traced back to
 * its loc:source value. On the master, references that should point to a not-yet-existing local
 * node are dropped. Dates compare as epoch milliseconds.
 */
package org.selveno.modules.localsite.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffUtils {

    private static Logger logger = LoggerFactory.getLogger(DiffUtils.class);

    /**
     * Entry point with the default skip list. The overload takes local first, so the arguments are
     * passed in swapped order. IOException is rethrown unchecked, so callers only handle
     * RepositoryException.
     */
    public static boolean isDifferent(JCRNodeWrapper master, JCRNodeWrapper local, LocalizedCopyContext context) throws RepositoryException {
        try {
            return isDifferent(local, master, LocalSiteServiceImpl.FORBIDDEN_PROPERTIES_TO_COPY, context);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static boolean isDifferent(JCRNodeWrapper local, JCRNodeWrapper master, Set<String> propertiesToSkip,
            LocalizedCopyContext context) throws RepositoryException, IOException {
        logger.debug("Compare {} from {}", local.getPath(), master.getPath());
        SortedMap<String, Set<String>> localSorted = getProperties(local, propertiesToSkip, context, true);
        SortedMap<String, Set<String>> masterSorted = getProperties(master, propertiesToSkip, context, false);

        // Map equality covers both names and value sets. A property present on only one side, or
        // with any differing value, makes the nodes different. Maps.difference is built only for
        // the debug message.
        if (!localSorted.equals(masterSorted)) {
            logger.debug("Properties set different : " + Maps.difference(localSorted, masterSorted));
            return true;
        }

        // compare mixins
        Set localMixins = getMixins(local);
        Set masterMixins = getMixins(master);
        if (!localMixins.equals(masterMixins)) {
            logger.debug("Different mixins : " + Sets.symmetricDifference(localMixins, masterMixins));
            return true;
        }
        return false;
    }

    private static SortedMap<String, Set<String>> getProperties(JCRNodeWrapper node, Set<String> propertiesToSkip,
            LocalizedCopyContext context, boolean isCopy) throws RepositoryException {
        JCRSessionWrapper session = node.getSession();
        SortedMap<String, Set<String>> localSorted = new TreeMap<>();
        // Properties are read from the underlying real node rather than the wrapper.
        PropertyIterator pi = node.getRealNode().getProperties();
        while (pi.hasNext()) {
            Property property = pi.nextProperty();
            if (!propertiesToSkip.contains(property.getName())) {
                SortedSet<String> values = getValues(property, session, context, isCopy);
                // Properties whose values all normalize to null are left out, so a master property
                // holding only dropped references counts the same as a missing one.
                if (!values.isEmpty()) {
                    localSorted.put(property.getName(), values);
                }
            }
        }
        return localSorted;
    }

    private static Set getMixins(JCRNodeWrapper local) throws RepositoryException {
        SortedSet<String> mixin = new TreeSet<>();
        for (ExtendedNodeType nodeType : local.getMixinNodeTypes()) {
            // Mixins listed in FORBIDDEN_MIXINS_TO_COPY are excluded on both sides, so they can
            // never cause a difference.
            if (!LocalSiteServiceImpl.FORBIDDEN_MIXINS_TO_COPY.contains(nodeType.getName())) {
                mixin.add(nodeType.getName());
            }
        }
        return mixin;
    }

    private static SortedSet<String> getValues(Property property, JCRSessionWrapper session, LocalizedCopyContext context, boolean isCopy) throws RepositoryException {
        // A sorted set makes multi-valued properties order-insensitive and collapses duplicates,
        // e.g. [b, a, a] and [a, b] compare equal.
        SortedSet<String> sortedVals = new TreeSet<String>();
        if (!property.isMultiple()) {

            String v = getValue(property.getValue(), session, context, isCopy);
            if (v != null) {
                sortedVals.add(
                        v);
            }

        } else {
            Value[] values = property.getValues();
            for (Value value : values) {
                String v = getValue(value, session, context, isCopy);
                if (v != null) {
                    sortedVals.add(v);
                }
            }
        }
        return sortedVals;
    }

    private static String getValue(Value value, JCRSessionWrapper session, LocalizedCopyContext context, boolean isCopy) throws RepositoryException {
        switch (value.getType()) {
        case PropertyType.REFERENCE:
        case PropertyType.WEAKREFERENCE:
            String refId =value.getString();
            try {
                // On the copy side, a referenced node carrying loc:source is replaced by that
                // property's value, so the copy's reference can match the master's original
                // reference.
                if (isCopy) {
                    JCRNodeWrapper ref = session.getNodeByIdentifier(refId);
                    if (ref.hasProperty("loc:source")) {
                        refId = ref.getProperty("loc:source").getString();
                    }
                    // always return id, even if no source property
                    return refId;
                } else {
                    JCRNodeWrapper ref = session.getNodeByIdentifier(refId);
                    // On the master side, a reference is dropped (null) when LocalSiteUtils says
                    // it should use an internal reference and no local counterpart exists yet.
                    if (LocalSiteUtils.shouldUseInternalReference(ref, context) && LocalSiteUtils.getLocalNode(ref, context) == null) {
                        return null;
                    } else {
                        return refId;
                    }
                }
            } catch (ItemNotFoundException e) {
                // in case of reference to a node that is not available anymore
                return refId;
            }
        case PropertyType.DATE:
            // Dates become milliseconds, so two values for the same instant match regardless of
            // time zone.
            return Long.toString(value.getDate().getTimeInMillis());
        default:
            return value.getString();
        }
    }
}
