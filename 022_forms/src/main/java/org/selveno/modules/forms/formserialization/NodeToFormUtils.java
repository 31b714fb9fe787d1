package org.selveno.modules.forms.formserialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.forms.formserialization.models.Action;
import org.selveno.modules.forms.formserialization.models.Callbacks;
import org.selveno.modules.forms.formserialization.models.DefinitionOption;
import org.selveno.modules.forms.formserialization.models.DefinitionOptionInterface;
import org.selveno.modules.forms.formserialization.models.Field;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.modules.forms.formserialization.models.GlobalSubmission;
import org.selveno.modules.forms.formserialization.models.PrefillField;
import org.selveno.modules.forms.formserialization.models.ProgressBar;
import org.selveno.modules.forms.formserialization.models.SimpleField;
import org.selveno.modules.forms.formserialization.models.Step;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeToFormUtils {

    private static final Logger logger = LoggerFactory.getLogger(NodeToFormUtils.class);
    public static String FORM_FACTORY_MODEL_VERSION = "V2.0";

    /** The form as the builder edits it, the same as the live form. */
    public static Form getFormForBuilder(JCRNodeWrapper formNode, JCRSiteNode siteNode) throws RepositoryException {
        return getForm(formNode, siteNode);
    }

    public static Form getForm(JCRNodeWrapper formNode, JCRSiteNode siteNode) throws RepositoryException {

        String buildingLang = formNode.getProperty("buildingLang").getString();
        Locale buildingLocale = LanguageCodeConverters.languageCodeToLocale(buildingLang);
        // The building language becomes the session's fallback locale, so translatable properties
        // with no value in the session's locale are read in the language the form was built in. It
        // is cleared again before returning.
        formNode.getSession().setFallbackLocale(buildingLocale);
        try {
        Form currentForm = new Form(formNode.getIdentifier(),formNode.getName(),buildingLang,formNode.getPropertyAsString("jcr:lastModified"));
        
        currentForm.setDisplayableName(formNode.getDisplayableName());
        if(formNode.hasProperty("jcr:description")) {
        	currentForm.setFormDescription(formNode.getPropertyAsString("jcr:description"));
        }
        if(formNode.hasProperty("cssClass")) {
        	currentForm.setCssClassName(formNode.getPropertyAsString("cssClass"));
        }
        if(formNode.hasProperty("afterSubmissionText")) {
        	currentForm.setAfterSubmissionText(formNode.getPropertyAsString("afterSubmissionText"));
        }
        if(formNode.hasProperty("layoutJson")) {
        	currentForm.setLayoutJson(formNode.getPropertyAsString("layoutJson"));
        }
        if (formNode.isNodeType("fcmix:trackUser")) {
            currentForm.setTrackUser(formNode.getProperty("trackUser").getBoolean());
        }
        if (formNode.isNodeType("fcmix:displayCaptcha")) {
            currentForm.setDisplayCaptcha(formNode.getProperty("displayCaptcha").getBoolean());
        }
        if (formNode.isNodeType("fcmix:formTheme")) {
            currentForm.setTheme(formNode.getProperty("theme").getString());
        }
        if (formNode.isNodeType("fcmix:formSavable")) {
            // Forms without the mixin are reported as not savable instead of leaving the flag
            // unset.
            currentForm.setFormSavable(formNode.getProperty("isFormSavable").getBoolean());
        } else {
            currentForm.setFormSavable(false);
        }
        if (formNode.isNodeType("fcmix:stepMetaData")) {
            currentForm.setInputFocusInfo(formNode.getPropertyAsString("inputFocusInfo"));
        } else {
            // "{}" is an empty JSON object, used when the form has no step metadata mixin.
            currentForm.setInputFocusInfo("{}");
        }

        GlobalSubmission globalSubmission = new GlobalSubmission();
        if(formNode.isNodeType("fcmix:submissionConstraints")) {
        	globalSubmission.setStartDate(formNode.getPropertyAsString("startDate"));
            globalSubmission.setEndDate(formNode.getPropertyAsString("endDate"));
            globalSubmission.setMaxSubmissions(formNode.getProperty("maxSubmissions").getLong());
            globalSubmission.setNumOfSubmissions(formNode.getProperty("numOfSubmissions").getLong());
            globalSubmission.setStartDateMessage(formNode.getPropertyAsString("startDateMessage"));
            globalSubmission.setEndDateMessage(formNode.getPropertyAsString("endDateMessage"));
            globalSubmission.setLimitMessage(formNode.getPropertyAsString("limitMessage"));
            globalSubmission.setUserSubmittedMessage(formNode.getPropertyAsString("userSubmittedMessage"));
            globalSubmission.setRememberUser(formNode.getProperty("rememberUser").getBoolean());
            globalSubmission.setTimeZone(formNode.getPropertyAsString("timeZone"));
        }else {
        	globalSubmission.setStartDate("");
            globalSubmission.setEndDate("");
            globalSubmission.setMaxSubmissions(1000);
            globalSubmission.setNumOfSubmissions(0);
            globalSubmission.setStartDateMessage("");
            globalSubmission.setEndDateMessage("");
            globalSubmission.setLimitMessage("");
            globalSubmission.setUserSubmittedMessage("");
            globalSubmission.setRememberUser(false);
            globalSubmission.setTimeZone("CET");
        }
        currentForm.setGlobalSubmission(globalSubmission);
        
        Comparator<Locale> localeComparator = new CustomLocaleComparator(LanguageCodeConverters.languageCodeToLocale(buildingLang));
        List<Locale> existingFormLocales = formNode.getExistingLocales();
        Collections.sort(existingFormLocales, localeComparator);
        for(Locale locale : existingFormLocales) {
        	// Language names are shown in the building language, not in the session locale.
        	currentForm.putExistingLanguages(locale.toString(), locale.getDisplayName(buildingLocale));
        }

        // The site languages are copied into a new list so that sorting works on a list owned
        // here.
        List<Locale> existingSiteLocales = new ArrayList<Locale>(siteNode.getActiveLiveLanguagesAsLocales());
        Collections.sort(existingSiteLocales, localeComparator);
        for(Locale locale : existingSiteLocales) {
        	// Missing languages are the site's active live languages that have no translation of
        	// this form. Both maps are filled in the order set by the building-locale comparator.
        	if(!existingFormLocales.contains(locale)) {
        		currentForm.putMissingLanguages(locale.toString(), locale.getDisplayName(buildingLocale));
        	}
        }
        
        // Steps and fields are added in the order JCRContentUtils returns the children.
        List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(formNode, "fcnt:step");

        for (JCRNodeWrapper stepNode: stepsList) {
            Step currentStep = new Step(stepNode.getIdentifier(),stepNode.getPropertyAsString("jcr:title"));
            List<JCRNodeWrapper> fieldsNodes = JCRContentUtils.getChildrenOfType(stepNode, "fcmix:definition");
            for (JCRNodeWrapper fieldNode: fieldsNodes) {
                Field currentField = new Field(fieldNode.getIdentifier(),fieldNode.getName(),fieldNode.getPropertyAsString("jcr:title"),fieldNode.getPrimaryNodeTypeName());
                if (fieldNode.hasProperty("choiceField")) {
                    currentField.setChoiceField(fieldNode.getPropertyAsString("choiceField"));
                }
                if (fieldNode.hasProperty("value")) {
                    currentField.setValue(fieldNode.getPropertyAsString("value"));
                }
                currentField.setTab(fieldNode.getPropertyAsString("tab"));
                currentField.setTemplate(fieldNode.getPropertyAsString("template"));
                currentField.setWizard(fieldNode.getPropertyAsString("wizard"));
                currentField.setLayoutUUID(fieldNode.getPropertyAsString("layoutUUID"));

                addDefinitionOptions(JCRContentUtils.getChildrenOfType(fieldNode,"fcnt:definitionOptions"),currentField);

                if (fieldNode.hasNode("validations")) {
                    addSimpleFields(fieldNode.getNode("validations"), currentField, "fcmix:validation");
                }
                if (fieldNode.hasNode("logics")) {
                    addSimpleFields(fieldNode.getNode("logics"), currentField, "fcmix:logic");
                }
                if (fieldNode.hasNode("prefills")) {
                    addSimpleFields(fieldNode.getNode("prefills"), currentField, "fcmix:prefill");
                }
                if (fieldNode.hasNode("miscDirectives")) {
                    addSimpleFields(fieldNode.getNode("miscDirectives"), currentField, "fcmix:miscDirective");
                }

                currentStep.addField(currentField);
            }
            currentForm.addStep(currentStep);
        }
        // The "actions" child is read unconditionally, so a form without it throws here.
        addActions(formNode.getNode("actions"), currentForm);
        addProgressBar(formNode, currentForm);
        addCallbacks(formNode, currentForm);
        return currentForm;
        } finally {
            // Resets the fallback locale set at the start so later reads on this session do not fall
            // back to the building language.
            formNode.getSession().setFallbackLocale(null);
        }
    }
    
    private static void addDefinitionOptions(List<JCRNodeWrapper> optionNodes, DefinitionOptionInterface definitionOptionInterface) throws RepositoryException {
        for (JCRNodeWrapper optionNode : optionNodes) {
            // The option's displayable name is the key. It is flagged translatable when the option
            // node has the fcmix:translatable mixin.
            definitionOptionInterface.addDefinitionOption(new DefinitionOption(optionNode.getDisplayableName(),
            optionNode.getProperty("jsonValue").getString(),optionNode.isNodeType("fcmix:translatable")));
        }
    }

    private static void addSimpleFields(JCRNodeWrapper validationsJcrNode, Field currentField, String mixin) throws RepositoryException {
        List<JCRNodeWrapper> simpleFieldList = JCRContentUtils.getChildrenOfType(validationsJcrNode, mixin);
        for (JCRNodeWrapper simpleFieldNode: simpleFieldList) {
            // Each mixin maps to one list on the field. Prefills also carry a service name and
            // data key, and both are read as required properties. Any other mixin value adds
            // nothing.
            switch (mixin) {
                case "fcmix:validation":
                    SimpleField currentSimpleField = new SimpleField(simpleFieldNode.getIdentifier(),simpleFieldNode.getName(),simpleFieldNode.getPrimaryNodeTypeName());
                    addDefinitionOptions(JCRContentUtils.getChildrenOfType(simpleFieldNode,"fcnt:definitionOptions"),currentSimpleField);
                    currentField.addValidation(currentSimpleField);
                    break;
                case "fcmix:logic":
                    SimpleField currentSimpleFieldForLogics = new SimpleField(simpleFieldNode.getIdentifier(),simpleFieldNode.getName(),simpleFieldNode.getPrimaryNodeTypeName());
                    addDefinitionOptions(JCRContentUtils.getChildrenOfType(simpleFieldNode,"fcnt:definitionOptions"),currentSimpleFieldForLogics);
                    currentField.addLogic(currentSimpleFieldForLogics);
                    break;
                case "fcmix:prefill":
                    PrefillField currentPrefillField = new PrefillField(simpleFieldNode.getIdentifier(),simpleFieldNode.getName(),simpleFieldNode.getPrimaryNodeTypeName());
                    currentPrefillField.setServiceName(simpleFieldNode.getProperty("serviceName").getString());
                    currentPrefillField.setDataKey(simpleFieldNode.getProperty("dataKey").getString());
                    addDefinitionOptions(JCRContentUtils.getChildrenOfType(simpleFieldNode,"fcnt:definitionOptions"),currentPrefillField);
                    currentField.addPrefill(currentPrefillField);
                    break;
                case "fcmix:miscDirective":
                    SimpleField miscDirectiveField = new SimpleField(simpleFieldNode.getIdentifier(),simpleFieldNode.getName(),simpleFieldNode.getPrimaryNodeTypeName());
                    addDefinitionOptions(JCRContentUtils.getChildrenOfType(simpleFieldNode,"fcnt:definitionOptions"),miscDirectiveField);
                    currentField.addMiscDirectives(miscDirectiveField);
                    break;
                default:
                    break;
            }
        }
    }

    private static void addActions(JCRNodeWrapper stepActionJcrNode, Form form) throws RepositoryException {
        List<JCRNodeWrapper> actionList = JCRContentUtils.getChildrenOfType(stepActionJcrNode, "fcmix:action");
        for(JCRNodeWrapper action: actionList) {
            Action currentAction = new Action(action.getIdentifier(),action.getPrimaryNodeTypeName());
            addDefinitionOptions(JCRContentUtils.getChildrenOfType(action,"fcnt:definitionOptions"),currentAction);
            form.addAction(currentAction);
        }
    }

    private static void addProgressBar(JCRNodeWrapper formNode, Form form) throws RepositoryException {
        // The progress bar is read only when the form carries the mixin, and then a "progressBar"
        // child must exist.
        if(formNode.isNodeType("fcmix:hasProgressBar")) {
            JCRNodeWrapper progressBarNode = formNode.getNode("progressBar");
            ProgressBar progressBar = new ProgressBar(progressBarNode.getPrimaryNodeTypeName(), progressBarNode.getPropertyAsString("template"),
            progressBarNode.getPropertyAsString("wizard"), progressBarNode.getPropertyAsString("position"));
            addDefinitionOptions(JCRContentUtils.getChildrenOfType(progressBarNode,"fcnt:definitionOptions"),progressBar);
            form.setProgressBar(progressBar);
        }
    }

    private static void addCallbacks(JCRNodeWrapper formNode, Form form) throws RepositoryException {
        if (formNode.isNodeType("fcmix:useCallbacks")) {
            JCRNodeWrapper callbacksNode = formNode.getNode("callbacks");
            List<String> list = new ArrayList<>();
            // When the callbacks property exists, "displayTemplates" is read as well and must also
            // be present.
            if (callbacksNode.hasProperty("callbacks")) {
                JCRValueWrapper[] wrapper = callbacksNode.getProperty("callbacks").getValues();
                for (int i = 0; i < wrapper.length; i++)
                    list.add(wrapper[i].getString());
                Callbacks callbacks = new Callbacks(list, callbacksNode.getProperty("displayTemplates").getValue().getBoolean());
                form.setCallbacks(callbacks);
            } else {
                // A form with the callbacks mixin but no callbacks values gets no Callbacks
                // object, and the mixin is removed from the node in this session.
                formNode.removeMixin("fcmix:useCallbacks");
            }
        }
    }

    /**
     * This function checks if a form has been saved by a module with old definitions and call the form save
     * with the latest definitions if necessary.
     * @param formNode the form to check.
     * @param jcrTemplate the jcrTemplate to use to resave the form if necessary.
     * @param selvenoTemplateManagerService the service to get the latest module configurations.
     */
    public static void migrateForm(JCRNodeWrapper formNode, JCRTemplate jcrTemplate, SelvenoTemplateManagerService selvenoTemplateManagerService) throws RepositoryException {
        // With a null JCRTemplate there is no way to open locale sessions, so the form is left as
        // is.
        if(!isFormCurrentModelVersion(formNode) && jcrTemplate != null) {
            // The version is written and saved before any structural change, so a later call sees
            // the current version and returns without migrating again.
            formNode.setProperty("formFactoryModelVersion", FORM_FACTORY_MODEL_VERSION);
            formNode.getSession().save();
            Map<String, Map<String, String>> definitionsInfoMap = getDefinitionsInfoMap(formNode,jcrTemplate,selvenoTemplateManagerService);

            // The languages come from the form's existing i18n nodes. The jcr:language of each one
            // is turned into a Locale.
            NodeIterator ni = formNode.getI18Ns();
            List<Locale> localeList = new ArrayList<>();
            while (ni.hasNext()) {
                Node currentNode = ni.nextNode();
                localeList.add(LanguageCodeConverters.languageCodeToLocale(currentNode.getProperty("jcr:language").getString()));
            }
            // Each language found in the i18n nodes gets its own pass with a system session in
            // that locale, so translatable properties are read and written in that language. Work
            // that does not depend on the language is left to the last pass (index localeListSize
            // - 1). With [en, fr], that is the pass where i == 1.
            int localeListSize = localeList.size();
            for (int i = 0; i < localeListSize; i++) {
                Locale currentLocale = localeList.get(i);
                JCRSessionWrapper currentSession = jcrTemplate.getSessionFactory().getCurrentSystemSession("default",currentLocale,currentLocale);
                // The same form is reopened by identifier so that reads and writes go through the
                // session for this locale.
                JCRNodeWrapper formToMigrate = currentSession.getNodeByIdentifier(formNode.getIdentifier());

                List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(formToMigrate, "fcnt:step");
                
                for (JCRNodeWrapper stepNode : stepsList) {
                    if(stepNode.hasProperty("stepNumber")) {
                        stepNode.getProperty("stepNumber").remove();
                    }
                    
                    // Button definition children of a step are removed outright in every pass.
                    removeButtonNode(JCRContentUtils.getChildrenOfType(stepNode,"fcnt:buttonDefinition"));
                    removeButtonNode(JCRContentUtils.getChildrenOfType(stepNode,"fcnt:buttonTripleDefinition"));

                    List<JCRNodeWrapper> fieldsNodes = JCRContentUtils.getChildrenOfType(stepNode, "fcmix:definition");
                    for (JCRNodeWrapper fieldNode : fieldsNodes) {
                        // Runs in every language pass so jcr:title is copied from the label in
                        // each language. The label node itself is removed only on the last pass.
                        removeLabelAndSyncTitle(localeListSize,i,fieldNode);
                        fieldNode.addMixin("fcmix:extendedDefinition");
                        // Definitions are matched by primary node type. Template and wizard values
                        // from the installed module's definition replace the field's own values,
                        // and each key is applied only if that definition declares it.
                        if(definitionsInfoMap.containsKey(fieldNode.getPrimaryNodeTypeName())) {
                            Map<String, String> currentDefinitionInfo = definitionsInfoMap.get(fieldNode.getPrimaryNodeTypeName());
                            if(currentDefinitionInfo.containsKey("template")) {
                                fieldNode.setProperty("template",currentDefinitionInfo.get("template"));
                            }
                            if(currentDefinitionInfo.containsKey("wizard")) {
                                fieldNode.setProperty("wizard",currentDefinitionInfo.get("wizard"));
                            }
                        }
                        fieldNode.addMixin("fcmix:layoutUUID");
                        // A fresh random UUID is written on every language pass, so with several
                        // languages this property is set once per pass.
                        fieldNode.setProperty("layoutUUID", UUID.randomUUID().toString());

                        if (fieldNode.hasNode("validations")) {
                            JCRNodeWrapper validationsNode = fieldNode.getNode("validations");
                            List<JCRNodeWrapper> validationNodes = JCRContentUtils.getChildrenOfType(validationsNode, "fcmix:validation");
                            for (JCRNodeWrapper validation : validationNodes) {
                                if (validation.hasNode("activator")) {
                                    validation.getNode("activator").remove();
                                }
                                if (validation.hasNode("ordernumber")) {
                                    validation.getNode("ordernumber").remove();
                                }
                                removeTypeOnDefinitionOptions(localeListSize,i,validation);
                            }
                        }

                        if (fieldNode.hasProperty("supportedValidationTypes")) {
                            fieldNode.getProperty("supportedValidationTypes").remove();
                        }

                        removeTypeOnDefinitionOptions(localeListSize,i,fieldNode);
                    }
                }
                
                JCRNodeWrapper actionsNode = formToMigrate.getNode("actions");
                List<JCRNodeWrapper> actionList = JCRContentUtils.getChildrenOfType(actionsNode, "fcmix:action");
                for(JCRNodeWrapper actionNode : actionList) {
                    if(actionNode.hasProperty("tab")) {
                        actionNode.getProperty("tab").remove();
                    }
                    removeLabelAndSyncTitle(localeListSize,i,actionNode);
                }
                // Each language pass is saved on its own session.
                currentSession.save();
            }
        }
    }

    
    private static Map<String, Map<String, String>> getDefinitionsInfoMap(JCRNodeWrapper formNode, JCRTemplate jcrTemplate, SelvenoTemplateManagerService selvenoTemplateManagerService) throws RepositoryException {
        Map<String, Map<String, String>> definitionsInfoMap = new HashMap<>();
        Set<String> dependencies = formNode.getResolveSite().getInstalledModulesWithAllDependencies();
        for(String dependency : dependencies) {
            SelvenoTemplatesPackage templatePackageById = selvenoTemplateManagerService.getTemplatePackageById(dependency);
            if(templatePackageById != null) {
                // Definition nodes are searched only under the folder of the installed version of
                // each module.
                String rootPath = templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion().toString();
                JCRSessionWrapper currentUserSession = formNode.getSession();
                QueryManager qm = jcrTemplate.getSessionFactory().getCurrentSystemSession("default",currentUserSession.getLocale(),currentUserSession.getFallbackLocale()).getWorkspace().getQueryManager();
                // One query per module that the site uses, including dependencies. When two
                // definitions share a node type, the last one put into the map wins.
                Query q = qm.createQuery("SELECT * FROM [fcmix:definition] AS result WHERE ISDESCENDANTNODE(result, '" + rootPath + "')", "JCR-SQL2");
                NodeIterator ni = q.execute().getNodes();
                while (ni.hasNext()) {
                    Map<String, String> currentDefinitionInfo = new HashMap<>();
                    JCRNodeWrapper node = (JCRNodeWrapper) ni.nextNode();
                    if (node.hasProperty("template")) {
                        currentDefinitionInfo.put("template", node.getPropertyAsString("template"));
                    }
                    if (node.hasProperty("wizard")) {
                        currentDefinitionInfo.put("wizard", node.getPropertyAsString("wizard"));
                    }
                    // Definitions with neither template nor wizard are left out, so a field of
                    // that type keeps its values.
                    if(!currentDefinitionInfo.isEmpty()) {
                        definitionsInfoMap.put(node.getPrimaryNodeTypeName(), currentDefinitionInfo);
                    }
                }
            }
        }
        return definitionsInfoMap;
    }

    private static boolean isFormCurrentModelVersion(JCRNodeWrapper formNode) throws RepositoryException {
        // A form without the version property counts as outdated and is migrated.
        return formNode.hasProperty("formFactoryModelVersion") && formNode.getPropertyAsString("formFactoryModelVersion").equals(FORM_FACTORY_MODEL_VERSION);
    }
    
    private static void removeTypeOnDefinitionOptions(int localeListSize, int currentIndex, JCRNodeWrapper fieldNode) throws RepositoryException {
        // Definition option "type" properties are removed only on the last language pass, in line
        // with the label removal.
        if(currentIndex == localeListSize - 1) {
            List<JCRNodeWrapper> definitionOptions = JCRContentUtils.getChildrenOfType(fieldNode, "fcnt:definitionOptions");
            for (JCRNodeWrapper definitionOption : definitionOptions) {
                if (definitionOption.hasProperty("type")) {
                    definitionOption.getProperty("type").remove();
                }
            }
        }
    }
    
    private static void removeLabelAndSyncTitle(int localeListSize, int currentIndex, JCRNodeWrapper currentNode) throws RepositoryException {
    	if(currentNode.hasNode("label")) {
    		JCRNodeWrapper labelNode = currentNode.getNode("label");
    		// The label's jsonValue in the current session locale becomes this node's title. The
    		// label node must still exist here, which is why only the last pass deletes it.
    		currentNode.setProperty("jcr:title", labelNode.getPropertyAsString("jsonValue"));
    		currentNode.getProperty("label").remove();
    		// Deleting the label earlier would leave later language passes with no label to copy
    		// from.
    		if(currentIndex == localeListSize - 1) {
    			labelNode.remove();
    		}
    	}
    }
    
    private static void removeButtonNode(List<JCRNodeWrapper> buttonNodeList) throws RepositoryException {
    	for(JCRNodeWrapper buttonNode : buttonNodeList) {
    		buttonNode.remove();
    	}
    }
}
