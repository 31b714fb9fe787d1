/*
 * Stand-in of the platform: a property interceptor. Registered with JCRStoreService, it is called before each write
 * (setProperty) of a property it applies to: it may change the values, or refuse the write by throwing; setting a
 * property to null removes it and calls beforeRemove.
 */
package org.selveno.services.content.interceptor;

import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;

public abstract class BaseInterceptor {

    private Set<String> propertyNames;

    /** The names of the properties it applies to; without them, every property. */
    public void setPropertyNames(Set<String> propertyNames) {
        this.propertyNames = propertyNames;
    }

    public boolean canApplyOnProperty(JCRNodeWrapper node, ExtendedPropertyDefinition definition)
            throws RepositoryException {
        return propertyNames == null || propertyNames.contains(definition.getName());
    }

    public Value beforeSetValue(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition,
            Value originalValue) throws RepositoryException {
        return originalValue;
    }

    public Value[] beforeSetValues(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition,
            Value[] originalValues) throws RepositoryException {
        return originalValues;
    }

    /** The value as read: an interceptor may give back another value than the stored one. */
    public Value afterGetValue(JCRPropertyWrapper property, Value storedValue) throws RepositoryException {
        return storedValue;
    }

    public void beforeRemove(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition)
            throws RepositoryException {
    }
}
