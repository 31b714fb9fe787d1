/*
 * Turns the builder's JSON into a Form model and mirrors it into the repository under a form node.
 * writeFormToJCRNode walks the form, its steps, fields and actions. It reuses each node whose
 * stored jcrId still points at a child of the right parent and type, creates the rest, and writes
 * every identifier back into the model; children not reached in the pass are removed.
 * reorderFormNodes relies on those written-back identifiers, so it runs after a write.
 * getFormFactoryNode prepares the site folders the forms and results go in.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.formserialization.NodeToFormUtils;
import org.selveno.modules.forms.formserialization.models.Action;
import org.selveno.modules.forms.formserialization.models.DefinitionOption;
import org.selveno.modules.forms.formserialization.models.DefinitionOptionInterface;
import org.selveno.modules.forms.formserialization.models.Field;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.modules.forms.formserialization.models.GlobalSubmission;
import org.selveno.modules.forms.formserialization.models.PrefillField;
import org.selveno.modules.forms.formserialization.models.SimpleField;
import org.selveno.modules.forms.formserialization.models.Step;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;

/**
 * Base of the resources that write forms: the site's formFactory folder, the form read from the builder's JSON, and
 * the form written to the repository as NodeToFormUtils reads it back (form node, steps, fields with their
 * definition options, validations, logics, prefills and misc directives, actions, progress bar, callbacks).
 * Nodes that the form's jcrIds name are updated in place, keeping their identifiers; the others are created, and
 * the children that the form no longer holds are removed.
 */
public abstract class AbstractFormWriterResource extends AbstractResource {

    protected SettingsBean settingsBean;

    protected AbstractFormWriterResource(JCRTemplate jcrTemplate, SettingsBean settingsBean, Logger logger) {
        super(jcrTemplate, logger);
        this.settingsBean = settingsBean;
    }

    /**
     * The site's formFactory node with its forms and results folders, created when missing and then published, as
     * submissions write their results in live.
     */
    protected JCRNodeWrapper getFormFactoryNode(JCRSessionWrapper session, JCRSiteNode siteNode) throws RepositoryException {
        // Checked before getOrCreateNode runs, so the publish below happens only on the call that
        // creates formFactory; later calls just add any missing folder and save.
        boolean created = !siteNode.hasNode("formFactory");
        JCRNodeWrapper formFactory = getOrCreateNode(siteNode, "formFactory", "fcnt:formFactory");
        getOrCreateNode(formFactory, "forms", "jnt:folder");
        getOrCreateNode(formFactory, "results", "jnt:folder");
        session.save();
        if (created) {
            // Only formFactory's identifier is passed, from the default workspace to live; a forms
            // or results folder added on a later call, when formFactory already exists, is not
            // published here.
            JCRPublicationService.getInstance().publish(Collections.singletonList(formFactory.getIdentifier()),
                    "default", "live", false, false, null);
        }
        return formFactory;
    }

    protected Form extractFormFromJSON(String json) throws IOException {
        // A fresh mapper per call that ignores unknown JSON properties, so builder payloads with
        // extra keys still map onto Form instead of throwing.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(json, Form.class);
    }

    /** Writes the form below parent (as a new form when its jcrId names no node) and saves; answers its node. */
    protected JCRNodeWrapper writeFormToJCRNode(Form form, JCRSessionWrapper session, JCRNodeWrapper parent)
            throws RepositoryException {
        // existing gives null for a null, empty or dangling jcrId, and the form is then created
        // anew. A jcrId naming any node is used as it is, with no check of its type or parent.
        JCRNodeWrapper formNode = existing(session, form.getJcrId());
        if (formNode == null) {
            // The name comes from formName through generateNodeName, then findAvailableNodeName
            // picks one not yet taken under parent.
            formNode = parent.addNode(JCRContentUtils.findAvailableNodeName(parent,
                    JCRContentUtils.generateNodeName(form.getFormName())), "fcnt:form");
            // Written back into the model so the caller and reorderFormNodes can reach this node
            // by identifier.
            form.setJcrId(formNode.getIdentifier());
        }
        // buildingLang defaults to the session's locale and decides which j:translation_ child
        // every title below is copied into.
        String language = form.getBuildingLang() != null ? form.getBuildingLang() : session.getLocale().toString();
        formNode.setProperty("buildingLang", language);
        formNode.setProperty("formFactoryModelVersion", NodeToFormUtils.FORM_FACTORY_MODEL_VERSION);
        // The title falls back to formName when no displayable name is given.
        formNode.setProperty("jcr:title", form.getDisplayableName() != null ? form.getDisplayableName() : form.getFormName());
        formNode.setProperty("jcr:description", form.getFormDescription());
        formNode.setProperty("cssClass", form.getCssClassName());
        formNode.setProperty("afterSubmissionText", form.getAfterSubmissionText());
        formNode.setProperty("layoutJson", form.getLayoutJson());
        // These three flags are written on every save, each adding its mixin first, so the mixins
        // stay on the node even when the flag is false.
        setMixinProperty(formNode, "fcmix:trackUser", "trackUser", form.isTrackUser());
        setMixinProperty(formNode, "fcmix:displayCaptcha", "displayCaptcha", form.isDisplayCaptcha());
        setMixinProperty(formNode, "fcmix:formSavable", "isFormSavable", form.isFormSavable());
        // theme and inputFocusInfo are written only when present; a null leaves any earlier value
        // in place.
        if (form.getTheme() != null) {
            setMixinProperty(formNode, "fcmix:formTheme", "theme", form.getTheme());
        }
        if (form.getInputFocusInfo() != null) {
            setMixinProperty(formNode, "fcmix:stepMetaData", "inputFocusInfo", form.getInputFocusInfo());
        }
        GlobalSubmission submission = form.getGlobalSubmission();
        if (submission != null) {
            formNode.addMixin("fcmix:submissionConstraints");
            formNode.setProperty("startDate", submission.getStartDate());
            formNode.setProperty("endDate", submission.getEndDate());
            formNode.setProperty("maxSubmissions", submission.getMaxSubmissions());
            // The counter is set only on the first save that carries submission constraints, so
            // rewriting the form keeps whatever count is stored.
            if (!formNode.hasProperty("numOfSubmissions")) {
                formNode.setProperty("numOfSubmissions", submission.getNumOfSubmissions());
            }
            formNode.setProperty("startDateMessage", submission.getStartDateMessage());
            formNode.setProperty("endDateMessage", submission.getEndDateMessage());
            formNode.setProperty("limitMessage", submission.getLimitMessage());
            formNode.setProperty("userSubmittedMessage", submission.getUserSubmittedMessage());
            formNode.setProperty("rememberUser", submission.isRememberUser());
            formNode.setProperty("timeZone", submission.getTimeZone());
        }
        // Runs after jcr:title is set, since translation copies the node's current title.
        translation(formNode, language);

        // Identifiers of the steps written in this pass; every other fcnt:step child of the form
        // is removed after the loop.
        Set<String> kept = new HashSet<>();
        // A null step list counts as empty, so every existing step is then removed.
        for (Step step : form.getSteps() == null ? new ArrayList<Step>() : form.getSteps()) {
            // child reuses the node only if it still sits under this form with type fcnt:step;
            // otherwise a new node named from step is added.
            JCRNodeWrapper stepNode = child(session, formNode, step.getJcrId(), "step", "fcnt:step");
            step.setJcrId(stepNode.getIdentifier());
            kept.add(stepNode.getIdentifier());
            stepNode.setProperty("jcr:title", step.getLabel());
            translation(stepNode, language);
            Set<String> keptFields = new HashSet<>();
            for (Field field : step.getInputs() == null ? new ArrayList<Field>() : step.getInputs()) {
                // Fields are named after their name and typed by their node type; changing the
                // type gives a new node, and the old one is pruned by removeOthers.
                JCRNodeWrapper fieldNode = child(session, stepNode, field.getJcrId(), field.getName(), field.getNodeType());
                field.setJcrId(fieldNode.getIdentifier());
                keptFields.add(fieldNode.getIdentifier());
                // Records the node's actual name, which can differ from the field name once it has
                // been made unique.
                fieldNode.setProperty("j:nodename", fieldNode.getName());
                fieldNode.setProperty("jcr:title", field.getLabel());
                translation(fieldNode, language);
                fieldNode.setProperty("choiceField", field.getChoiceField());
                fieldNode.setProperty("value", field.getValue());
                fieldNode.setProperty("tab", field.getTab());
                fieldNode.setProperty("template", field.getTemplate());
                fieldNode.setProperty("wizard", field.getWizard());
                fieldNode.setProperty("layoutUUID", field.getLayoutUUID());
                // Options are rewritten before the translation loop, so only the new option nodes
                // get their values copied.
                writeDefinitionOptions(fieldNode, field);
                // Each child of type fcmix:translatable gets its title and jsonValue copied into
                // the building language's translation.
                for (JCRNodeWrapper option : JCRContentUtils.getChildrenOfType(fieldNode, "fcmix:translatable")) {
                    translation(option, language);
                }
                // These four folders are deleted and rebuilt on every save, so their nodes get new
                // identifiers each time.
                writeSimpleFields(session, fieldNode, "validations", field.getValidations());
                writeSimpleFields(session, fieldNode, "logics", field.getLogics());
                writeSimpleFields(session, fieldNode, "prefills", field.getPrefills());
                writeSimpleFields(session, fieldNode, "miscDirectives", field.getMiscDirectives());
            }
            // Only fcmix:definition children not written in this pass are removed; other kinds of
            // children of the step stay.
            removeOthers(stepNode, "fcmix:definition", keptFields);
        }
        removeOthers(formNode, "fcnt:step", kept);

        JCRNodeWrapper actionsNode = getOrCreateNode(formNode, "actions", "jnt:folder");
        Set<String> keptActions = new HashSet<>();
        for (Action action : form.getActions() == null ? new ArrayList<Action>() : form.getActions()) {
            // The node name is the part of the type after the colon, e.g. type abc:mailAction
            // gives mailAction; with no colon indexOf gives -1 and the whole type is used.
            String name = action.getNodeType().substring(action.getNodeType().indexOf(':') + 1);
            JCRNodeWrapper actionNode = child(session, actionsNode, action.getJcrId(), name, action.getNodeType());
            action.setJcrId(actionNode.getIdentifier());
            keptActions.add(actionNode.getIdentifier());
            writeDefinitionOptions(actionNode, action);
        }
        // Actions missing from the model are removed from the actions folder.
        removeOthers(actionsNode, "fcmix:action", keptActions);

        // The progress bar node is deleted and recreated on each save, so its identifier changes;
        // a model without one leaves an existing progress bar and its mixin as they are.
        if (form.getProgressBar() != null) {
            formNode.addMixin("fcmix:hasProgressBar");
            if (formNode.hasNode("progressBar")) {
                formNode.getNode("progressBar").remove();
            }
            JCRNodeWrapper progressBar = formNode.addNode("progressBar", form.getProgressBar().getNodeType());
            progressBar.setProperty("template", form.getProgressBar().getTemplate());
            progressBar.setProperty("wizard", form.getProgressBar().getWizard());
            progressBar.setProperty("position", form.getProgressBar().getPosition());
            writeDefinitionOptions(progressBar, form.getProgressBar());
        }
        if (form.getCallbacks() != null && form.getCallbacks().getCallbacks() != null) {
            formNode.addMixin("fcmix:useCallbacks");
            // The callbacks node is updated in place when it exists; callbacks is stored as a
            // multi-valued property.
            JCRNodeWrapper callbacks = getOrCreateNode(formNode, "callbacks", "fcnt:callbacks");
            callbacks.setProperty("callbacks", form.getCallbacks().getCallbacks().toArray(new String[0]));
            callbacks.setProperty("displayTemplates", form.getCallbacks().isDisplayTemplates());
        }
        // Every change above stays pending in the session until this one save.
        session.save();
        return formNode;
    }

    /** Orders the form's steps, and each step's fields, as the form lists them. */
    protected void reorderFormNodes(Form form, JCRSessionWrapper session) throws RepositoryException {
        // Needs the jcrIds that writeFormToJCRNode wrote back into the model, so it runs after a
        // write; an identifier that does not resolve throws.
        JCRNodeWrapper formNode = session.getNodeByIdentifier(form.getJcrId());
        for (Step step : form.getSteps() == null ? new ArrayList<Step>() : form.getSteps()) {
            JCRNodeWrapper stepNode = session.getNodeByIdentifier(step.getJcrId());
            // orderBefore(name, null) moves a node to the end, so moving each in list order leaves
            // them in that order; e.g. list B, A on children A, B: B to the end gives A, B, then A
            // to the end gives B, A.
            formNode.orderBefore(stepNode.getName(), null);
            for (Field field : step.getInputs() == null ? new ArrayList<Field>() : step.getInputs()) {
                stepNode.orderBefore(session.getNodeByIdentifier(field.getJcrId()).getName(), null);
            }
        }
        session.save();
    }

    private static JCRNodeWrapper existing(JCRSessionWrapper session, String jcrId) throws RepositoryException {
        if (jcrId == null || jcrId.isEmpty()) {
            return null;
        }
        try {
            return session.getNodeByIdentifier(jcrId);
        } catch (javax.jcr.ItemNotFoundException e) {
            return null;
        }
    }

    /** The child that jcrId names, else a new child of the type named after name. */
    private static JCRNodeWrapper child(JCRSessionWrapper session, JCRNodeWrapper parent, String jcrId, String name,
            String type) throws RepositoryException {
        JCRNodeWrapper node = existing(session, jcrId);
        // Reuse needs both the same parent and the same primary type; a node found elsewhere or of
        // another type is left alone and a new child is made.
        if (node != null && node.getParent().getIdentifier().equals(parent.getIdentifier())
                && node.getPrimaryNodeTypeName().equals(type)) {
            return node;
        }
        // A null or empty name falls back to node.
        String nodeName = JCRContentUtils.generateNodeName(name == null || name.isEmpty() ? "node" : name);
        return parent.addNode(JCRContentUtils.findAvailableNodeName(parent, nodeName), type);
    }

    private static void removeOthers(JCRNodeWrapper parent, String type, Set<String> kept) throws RepositoryException {
        for (JCRNodeWrapper child : JCRContentUtils.getChildrenOfType(parent, type)) {
            if (!kept.contains(child.getIdentifier())) {
                child.remove();
            }
        }
    }

    /** The node's translation in the language, holding its title (and an option's value) in that language. */
    private static void translation(JCRNodeWrapper node, String language) throws RepositoryException {
        // The translation child is named j:translation_ plus the language, e.g. en gives
        // j:translation_en, and is created as nt:unstructured when missing.
        JCRNodeWrapper translation = node.hasNode("j:translation_" + language) ? node.getNode("j:translation_" + language)
                : node.addNode("j:translation_" + language, "nt:unstructured");
        translation.setProperty("jcr:language", language);
        // Only properties present on the node are copied; one no longer on the node keeps its old
        // value in the translation.
        for (String property : new String[] {"jcr:title", "jsonValue"}) {
            if (node.hasProperty(property)) {
                translation.setProperty(property, node.getProperty(property).getString());
            }
        }
    }

    private static void setMixinProperty(JCRNodeWrapper node, String mixin, String property, Object value)
            throws RepositoryException {
        node.addMixin(mixin);
        // Any non-Boolean value is cast to String, so callers pass only these two types.
        if (value instanceof Boolean) {
            node.setProperty(property, (Boolean) value);
        } else {
            node.setProperty(property, (String) value);
        }
    }

    /** Replaces the node's definition options with the model's (value as JSON text in jsonValue). */
    private static void writeDefinitionOptions(JCRNodeWrapper node, DefinitionOptionInterface owner)
            throws RepositoryException {
        // All existing option nodes of type fcnt:definitionOptions are removed before the model's
        // options are added.
        for (JCRNodeWrapper option : JCRContentUtils.getChildrenOfType(node, "fcnt:definitionOptions")) {
            option.remove();
        }
        for (DefinitionOption option : owner.getDefinitionOptions()) {
            // The option type follows isTranslatable; the name is the option name made unique
            // among the node's children.
            JCRNodeWrapper optionNode = node.addNode(JCRContentUtils.findAvailableNodeName(node, option.getName()),
                    option.isTranslatable() ? "fcnt:definitionOptionsTranslatable" : "fcnt:definitionOptions");
            optionNode.setProperty("jcr:title", option.getName());
            optionNode.setProperty("jsonValue", option.getValueAsString());
        }
    }

    private static void writeSimpleFields(JCRSessionWrapper session, JCRNodeWrapper fieldNode, String folder,
            List<? extends SimpleField> simpleFields) throws RepositoryException {
        // The whole folder is dropped first, so old entries never survive; a null or empty list
        // leaves no folder at all.
        if (fieldNode.hasNode(folder)) {
            fieldNode.getNode(folder).remove();
        }
        if (simpleFields == null || simpleFields.isEmpty()) {
            return;
        }
        JCRNodeWrapper folderNode = fieldNode.addNode(folder, "jnt:folder");
        for (SimpleField simpleField : simpleFields) {
            JCRNodeWrapper node = folderNode.addNode(JCRContentUtils.findAvailableNodeName(folderNode,
                    JCRContentUtils.generateNodeName(simpleField.getName())), simpleField.getNodeType());
            // Each new identifier goes back into the model, since these nodes are new on every
            // save.
            simpleField.setJcrId(node.getIdentifier());
            if (simpleField instanceof PrefillField) {
                // Prefills also store the service name and data key they read their value from.
                node.setProperty(PrefillField.SERVICE_NAME_PROPERTY, ((PrefillField) simpleField).getServiceName());
                node.setProperty(PrefillField.DATA_KEY_PROPERTY, ((PrefillField) simpleField).getDataKey());
            }
            writeDefinitionOptions(node, simpleField);
        }
    }
}
