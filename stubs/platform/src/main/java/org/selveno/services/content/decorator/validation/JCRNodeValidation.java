/*
 * Stand-in of the platform: node validation on save. Each node that a save adds or changes, of a node type that a
 * module's JCRNodeValidatorDefinition maps, gets its validator (constructor taking the node), which Bean Validation
 * (Hibernate Validator) checks; message keys ({key}) are read in the module's resource bundle. Violations refuse
 * the save with a ConstraintViolationException naming the node, property, value and message of each.
 */
package org.selveno.services.content.decorator.validation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.jackrabbit.core.SessionImpl;
import org.apache.jackrabbit.core.session.SessionContext;
import org.apache.jackrabbit.core.state.ItemState;
import org.hibernate.validator.internal.engine.messageinterpolation.ParameterTermResolver;
import org.hibernate.validator.messageinterpolation.AbstractMessageInterpolator;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.utils.i18n.ResourceBundles;

final class JCRNodeValidation {

    private static final Map<JCRNodeValidatorDefinition, Validator> VALIDATORS = new ConcurrentHashMap<>();

    private JCRNodeValidation() {
    }

    static void validate(JCRSessionWrapper session, Session repositorySession) throws RepositoryException {
        List<String> errors = new ArrayList<>();
        for (String id : savedNodes(repositorySession)) {
            JCRNodeWrapper node;
            try {
                node = session.getNodeByIdentifier(id);
            } catch (ItemNotFoundException e) {
                continue; // removed
            }
            for (JCRNodeValidatorDefinition definition : JCRNodeValidatorDefinition.DEFINITIONS) {
                for (Map.Entry<String, Class<? extends JCRNodeValidator>> mapping : definition.validators.entrySet()) {
                    if (!node.isNodeType(mapping.getKey())) {
                        continue;
                    }
                    JCRNodeValidator validator;
                    try {
                        validator = mapping.getValue().getConstructor(JCRNodeWrapper.class).newInstance(node);
                    } catch (ReflectiveOperationException e) {
                        throw new RepositoryException("Cannot build the validator " + mapping.getValue(), e);
                    }
                    for (ConstraintViolation<JCRNodeValidator> violation : validator(definition).validate(validator)) {
                        Object property = violation.getConstraintDescriptor().getAttributes().get("propertyName");
                        errors.add(node.getPath() + (property != null ? " " + property : "") + " '"
                                + violation.getInvalidValue() + "': " + violation.getMessage());
                    }
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new ConstraintViolationException(String.join("\n", errors));
        }
    }

    /** The identifiers of the nodes that the repository session adds or changes (its transient items). */
    private static Set<String> savedNodes(Session repositorySession) throws RepositoryException {
        Set<String> ids = new LinkedHashSet<>();
        SessionContext context;
        try {
            Field field = SessionImpl.class.getDeclaredField("context");
            field.setAccessible(true);
            context = (SessionContext) field.get(repositorySession);
        } catch (ReflectiveOperationException e) {
            throw new RepositoryException(e);
        }
        for (ItemState state : context.getItemStateManager().getDescendantTransientItemStates(context.getRootNodeId())) {
            ids.add((state.isNode() ? state.getId() : state.getParentId()).toString());
        }
        return ids;
    }

    /** Bean Validation whose message keys are read in the module's resource bundle. */
    private static Validator validator(JCRNodeValidatorDefinition definition) {
        return VALIDATORS.computeIfAbsent(definition, d -> Validation.byDefaultProvider().configure()
                .messageInterpolator(new AbstractMessageInterpolator(locale -> ResourceBundles.get(d.module, locale)) {
                    @Override
                    protected String interpolate(Context context, Locale locale, String term) {
                        return new ParameterTermResolver().interpolate(context, term);
                    }
                }).buildValidatorFactory().getValidator());
    }
}
