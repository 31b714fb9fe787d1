/*
 * Builds the legacy web flow's Form from a stored form node. wrapJCRNodeToForm copies the form's
 * own properties, then walks its step children in order and turns each fcmix:definition child into
 * a Field through toField, and optionally turns the actions folder's children into fields of the
 * step action. toField and its validations share options(), which reads each definition option's
 * jsonValue and unquotes plain JSON strings. Repository errors surface as IllegalStateException.
 */
package org.selveno.modules.formfactory.webflow;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringEscapeUtils;
import org.selveno.modules.formfactory.webflow.model.Field;
import org.selveno.modules.formfactory.webflow.model.FieldOption;
import org.selveno.modules.formfactory.webflow.model.Form;
import org.selveno.modules.formfactory.webflow.model.ValidationField;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Reads a stored form (fcnt:form with its fcnt:step children, their fields and the form's actions) into the
 * legacy web flow's form model.
 */
public final class FlowUtils {

    private FlowUtils() {
    }

    /**
     * The form of the node, its steps and fields in order; with withActions, the form's actions (folder "actions")
     * as the step action's fields.
     */
    public static Form wrapJCRNodeToForm(JCRNodeWrapper formNode, boolean withActions) {
        try {
            List<JCRNodeWrapper> stepNodes = JCRContentUtils.getChildrenOfType(formNode, "fcnt:step");
            // The loop below indexes getFormSteps with the same i as stepNodes, so it relies on
            // the Form holding one step for each count passed here; buildingLang is null when the
            // node lacks it.
            Form form = new Form(formNode.getName(), stepNodes.size(),
                    formNode.hasProperty("buildingLang") ? formNode.getProperty("buildingLang").getString() : null);
            form.setJcrId(formNode.getIdentifier());
            form.setJcrPath(formNode.getPath());
            form.setFormDescription(formNode.getPropertyAsString("jcr:description"));
            form.setCssClassName(formNode.getPropertyAsString("cssClass"));
            form.setAfterSubmissionText(formNode.getPropertyAsString("afterSubmissionText"));
            for (int i = 0; i < stepNodes.size(); i++) {
                for (JCRNodeWrapper fieldNode : JCRContentUtils.getChildrenOfType(stepNodes.get(i), "fcmix:definition")) {
                    form.getFormSteps().get(i).getStepContent().add(toField(fieldNode));
                }
            }
            // Actions are read only when requested and when an actions child exists; otherwise the
            // step action content is left as the Form built it.
            if (withActions && formNode.hasNode("actions")) {
                for (JCRNodeWrapper actionNode : JCRContentUtils.getChildrenOfType(formNode.getNode("actions"),
                        "fcmix:action")) {
                    form.getFormStepAction().getStepActionContent().add(toField(actionNode));
                }
            }
            return form;
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field toField(JCRNodeWrapper node) throws RepositoryException {
        List<FieldOption> options = options(node);
        // Every field also gets a synthetic id option whose value is the node name, placed after
        // the stored options.
        options.add(new FieldOption("id", "id", "id", node.getName(), false));
        List<ValidationField> validations = new ArrayList<>();
        // Validations come from the validations child, each with its own options, node type and
        // identifier.
        if (node.hasNode("validations")) {
            for (JCRNodeWrapper validation : JCRContentUtils.getChildrenOfType(node.getNode("validations"),
                    "fcmix:validation")) {
                validations.add(new ValidationField(validation.getName(), options(validation),
                        validation.getPrimaryNodeTypeName(), validation.getIdentifier()));
            }
        }
        // A field is treated as a block when its node name contains _block_, for example
        // step_block_1.
        return new Field(node.getName(), options, validations, node.getPrimaryNodeTypeName(), node.getIdentifier(),
                node.getPropertyAsString("choiceField"), node.getName().contains("_block_"));
    }

    private static List<FieldOption> options(JCRNodeWrapper node) throws RepositoryException {
        List<FieldOption> options = new ArrayList<>();
        for (JCRNodeWrapper option : JCRContentUtils.getChildrenOfType(node, "fcnt:definitionOptions")) {
            String value = option.getPropertyAsString("jsonValue");
            // Only a quoted JSON string is unwrapped: a stored value such as "Say \"hi\"" loses
            // its outer quotes and its escapes, giving Say "hi"; objects, arrays and numbers stay
            // as stored, and the length check keeps a lone quote character from counting as both
            // ends.
            if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = StringEscapeUtils.unescapeJavaScript(value.substring(1, value.length() - 1));
            }
            // The option's node name is passed twice, and the option is translatable when its node
            // has the fcmix:translatable mixin.
            options.add(new FieldOption(option.getName(), option.getPrimaryNodeTypeName(), option.getName(), value,
                    option.getIdentifier(), option.isNodeType("fcmix:translatable")));
        }
        return options;
    }
}
