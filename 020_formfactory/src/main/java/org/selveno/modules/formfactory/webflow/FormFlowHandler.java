/*
 * Drives a multi-step form session kept in a Form object: it builds the form from its content
 * node, moves between steps, merges each step's submitted JSON into the form's result map and
 * checks the token and captcha before actions run. executeActions first creates or syncs a results
 * node in the live workspace. It then regroups block inputs, adds the form id and runs each
 * configured action under a system session with the result map as parameters. Every change to the
 * result map is followed by generateJsonResults, so the form's JSON copy always matches its map.
 */
package org.selveno.modules.formfactory.webflow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.bin.SystemAction;
import org.selveno.modules.formfactory.api.ApiBackendType;
import org.selveno.modules.formfactory.bundle.DefinitionService;
import org.selveno.modules.formfactory.model.SnippetsDefinition;
import org.selveno.modules.formfactory.webflow.model.Field;
import org.selveno.modules.formfactory.webflow.model.FieldOption;
import org.selveno.modules.formfactory.webflow.model.Form;
import org.selveno.modules.formfactory.webflow.model.Step;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.utils.LanguageCodeConverters;
import org.selveno.utils.i18n.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;

/**
 * Serializable so it can be stored with the form session state; the injected services are
 * transient, so they are kept out of that state.
 */
public class FormFlowHandler implements Serializable {
    private static final long serialVersionUID = 3207842514429544020L;
    private static final Logger logger = LoggerFactory.getLogger(FormFlowHandler.class);
    @Autowired
    private transient DefinitionService definitionService;
    @Autowired
    private transient SelvenoTemplateManagerService templateManagerService;
    @Autowired
    private transient JCRTemplate jcrTemplate;

    /**
     * Starts a session at step 0 and fills the JSON copy of the result map, so it exists before
     * any values are saved.
     */
    public Form initForm(Resource resource) {
        Form form = FlowUtils.wrapJCRNodeToForm(resource.getNode(), true);
        form.setCurrentStep(0);
        generateJsonResults(form);
        return form;
    }

    public SnippetsDefinition getSnippets(RenderContext renderContext) throws Exception {
        return definitionService.getSnippetsDefinition(renderContext);
    }

    /**
     * Always returns "ok". A failure to write the results metadata is only logged and the actions
     * still run. The redirect set by the last action that returns a non-empty URL is the one left
     * on the render context.
     */
    public String executeActions(HttpServletRequest request, RenderContext renderContext, Resource resource, Form currentForm) {
        String formId = currentForm.getJcrId();
        String sitePath = renderContext.getSite().getPath();
        try {
            setOrUpdateFormResultMetaData(sitePath, formId, resource.getNode().getSession().getLocale());
        } catch (RepositoryException e) {
            logger.error("Unable to save Form Metadata in The result - FormId : " + formId);
            e.printStackTrace();
        }
        // Add the Form ID in the result
        List<String> formInfoList = new ArrayList<>();
        formInfoList.add(formId);
        // Regrouping runs before the formId entry is added and before any action is called, so
        // actions receive block values as one JSON entry per block.
        rewriteMapResultIfBlock(currentForm);
        currentForm.getMapResult().put("formId", formInfoList);
        // Only options named "actionname" trigger a call. Their value is looked up by name among
        // the registered actions, and unknown names are skipped without error.
        List<Field> fieldActionList = currentForm.getFormStepAction().getStepActionContent();
        for (Field fieldAction : fieldActionList) {
            List<FieldOption> fieldActionOptionList = fieldAction.getOptions();
            for (FieldOption fieldOption : fieldActionOptionList) {
                // Call every action set in Step Action
                if (fieldOption.getName().equals("actionname")) {
                    Action action = templateManagerService.getActions().get(fieldOption.getValue().toString());
                    ActionResult result = null;
                    if (action != null) {
                        try {
                            // The action's resource is the action's own content node, found by its
                            // JCR id through the session of the rendered node.
                            JCRNodeWrapper actionNode = resource.getNode().getSession().getNodeByIdentifier(fieldAction.getFieldJcrId());
                            Resource actionResource = new Resource(actionNode, "html", null, "page");
                            result = callAction(request, renderContext, actionResource, action, currentForm);
                        } catch (RepositoryException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    // A null result means the action was unknown, its node lookup failed or
                    // callAction caught an exception; none of these adds to the JSON action
                    // results.
                    if (result != null) {
                        List<String> resultList = currentForm.getJsonActionResult();
                        resultList.add(result.getJson().toString());
                        if (StringUtils.isNotEmpty(result.getUrl())) {
                            renderContext.setRedirect(result.getUrl());
                        }
                        currentForm.setJsonActionResult(resultList);
                    }
                }
            }
        }
        generateJsonResults(currentForm);
        return "ok";
    }

    /**
     * Collapses keys of the form blockId_block_inputId into one entry per block. The entry holds a
     * single JSON object string. Example: "addr_block_street"=["Main"] and
     * "addr_block_zip"=["123"] become "addr"=["{\"street\":\"Main\",\"zip\":123}"], and the two
     * source keys are removed. Keys without "_block_" stay as they are.
     */
    private static void rewriteMapResultIfBlock(Form currentForm) {
        Map<String, Map<String, List<String>>> groupByBlock = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : currentForm.getMapResult().entrySet()) {
            // entry.getKey() is like blockId_block_inputId
            if (StringUtils.contains(entry.getKey(), "_block_")) {
                String blockId = entry.getKey().split("_block_")[0];
                String inputId = entry.getKey().split("_block_")[1];
                if (groupByBlock.containsKey(blockId)) {
                    groupByBlock.get(blockId).put(inputId, entry.getValue());
                } else {
                    Map<String, List<String>> inputOfBlock = new HashMap<>();
                    inputOfBlock.put(inputId, entry.getValue());
                    groupByBlock.put(blockId, inputOfBlock);
                }
            }
        }
        ObjectMapper mapper = new ObjectMapper();
        for (Map.Entry<String, Map<String, List<String>>> block : groupByBlock.entrySet()) {
            // unwrap the list with only one value
            Map<String, Object> blockValues = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> field : block.getValue().entrySet()) {
                // A one-element list is unwrapped to its string, so ["Main"] is stored as "Main".
                // Longer lists stay lists.
                Object valueObject = field.getValue().size() > 1 ? field.getValue() : field.getValue().get(0);
                try {
                    // Text that parses as JSON is stored as a JSON node, so "123" becomes a number
                    // and an object string becomes nested JSON. Anything that does not parse keeps
                    // its original value.
                    JsonNode jsonValue = mapper.readTree(valueObject.toString());
                    valueObject = jsonValue;
                } catch (IOException e) {
                    // Not JSON so not interested
                }
                // Every "_id" in the input id is removed, so "city_id" is stored under "city".
                blockValues.put(field.getKey().replaceAll("_id", ""), valueObject);
                // Removing from the result map here does not disturb the loop, which walks the
                // separate groupByBlock map.
                currentForm.getMapResult().remove(block.getKey() + "_block_" + field.getKey());
            }
            // the whole block is stored as one JSON value in one array
            JsonNode jsonBlock = mapper.valueToTree(blockValues);
            List<String> values = new ArrayList<>();
            values.add(jsonBlock.toString());
            currentForm.getMapResult().put(block.getKey(), values);
        }
    }

    /**
     * Runs in a system session on the live workspace and the given locale. It looks for the
     * results node whose parentForm equals formId. If one exists, it syncs that node's actions,
     * metadata and field labels with the form; if not, it creates the node under
     * sitePath/formFactory/results. Either way it ends with ensureMinimalViewStructureForResults.
     */
    private void setOrUpdateFormResultMetaData(final String sitePath, final String formId, Locale locale) throws RepositoryException {

        jcrTemplate.doExecuteWithSystemSession(null, "live", locale, new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JCRNodeWrapper fcResults = session.getNode(sitePath + "/formFactory/results");

                JCRNodeWrapper parentForm = session.getNodeByIdentifier(formId);

                JCRNodeWrapper actionsNode = parentForm.getNode("actions");

                QueryManager qm = session.getWorkspace().getQueryManager();
                // Single quotes in the id are doubled so the value stays inside the JCR-SQL2
                // string literal.
                Query q = qm.createQuery("SELECT * FROM [fcnt:formResults] AS child WHERE child.[parentForm] = '" + formId.replace("'", "''") + "'", Query.JCR_SQL2);
                NodeIterator ni = q.execute().getNodes();
                JCRNodeWrapper resultForm;

                String fieldsStatement;
                Query fieldsQuery;
                NodeIterator fields;
                JCRNodeWrapper field;
                JCRNodeWrapper fieldLabel;
                String labelRequest;
                Query labelsQuery;
                NodeIterator labels;
                JCRNodeWrapper resultLabel;
                String fieldLabelValue;
                String choices;
                // Only the first matching results node is used.
                if (ni.hasNext()) { // The results node already exists
                    resultForm = (JCRNodeWrapper) ni.nextNode();
                    JCRNodeWrapper resultActionsNode = resultForm.getNode("actions");
                    JCRNodeWrapper labelsNode = resultForm.getNode("labels");
                    List<String> actionNames = new ArrayList<>();
                    // Makes the result's actions mirror the form's actions by name. Missing ones
                    // are copied and extra ones are removed. An action already present under the
                    // same name is not recopied, so its content is not refreshed.
                    JCRNodeIteratorWrapper actions = actionsNode.getNodes();
                    while (actions.hasNext()) {
                        JCRNodeWrapper action = (JCRNodeWrapper) actions.next();
                        actionNames.add(action.getName());
                        if (!resultActionsNode.hasNode(action.getName())) {
                            session.getWorkspace().copy(action.getPath(), resultActionsNode.getPath() + "/" + action.getName());
                        }
                    }
                    JCRNodeIteratorWrapper resultActions = resultActionsNode.getNodes();
                    while (resultActions.hasNext()) {
                        JCRNodeWrapper resultAction = (JCRNodeWrapper) resultActions.next();
                        if (!actionNames.contains(resultAction.getName())) {
                            resultAction.remove();
                        }
                    }

                    // The session is saved before setResultFormMetaDataProperties because that
                    // method opens one system session per language. Those sessions find the
                    // results node by identifier, so they only see persisted state.
                    session.save();

                    setResultFormMetaDataProperties(resultForm, parentForm);

                    session.save();
                    // Try to update Form Labels
                    fieldsStatement = "SELECT * FROM [fcmix:definition] AS defNode WHERE ISDESCENDANTNODE(defNode,''{0}'') AND defNode.[jcr:primaryType] NOT LIKE ''%button%'' ORDER BY [j:nodename]";
                    fieldsQuery = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(fieldsStatement, parentForm.getPath()), Query.JCR_SQL2);
                    fields = fieldsQuery.execute().getNodes();
                    while (fields.hasNext()) {
                        field = (JCRNodeWrapper) fields.next();
                        fieldLabel = field.getNode("label");
                        labelRequest = "SELECT * FROM [fcnt:definitionOptionsTranslatable] as labelNode WHERE ISDESCENDANTNODE(labelNode,''{0}'') AND labelNode.[fieldId] = ''{1}''";
                        // The cloned label is found by the fieldId property that
                        // cloneLabelToResult wrote, not by name, so a renamed field still matches
                        // its label.
                        labelsQuery = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(labelRequest, resultForm.getPath() + "/labels", field.getIdentifier()), Query.JCR_SQL2);
                        labels = labelsQuery.execute().getNodes();
                        // No matching label means the field was added after the results node was
                        // created, so its label is copied in as new.
                        if (labels.getSize() == 0) { // New field
                            cloneLabelToResult(field, labelsNode, session);
                        } else {
                            // The existing label is brought in line with the field: its text, its
                            // node name (which follows a field rename), and its choices. Choices
                            // are updated only when the label already stores them.
                            resultLabel = (JCRNodeWrapper) labels.nextNode();
                            fieldLabelValue = fieldLabel.getProperty("jsonValue").getString();
                            if (!StringUtils.equals(fieldLabelValue, resultLabel.getProperty("jsonValue").getString())) {
                                resultLabel.setProperty("jsonValue", fieldLabelValue);
                            }
                            if (!StringUtils.equals(field.getName(), resultLabel.getName())) {
                                resultLabel.rename(field.getName());
                            }
                            if (resultLabel.hasProperty("choices")) {
                                choices = getChoicesFromField(field);
                                if (!StringUtils.equals(resultLabel.getProperty("choices").getString(), choices)) { // Check if the choices have changed in the original field
                                    resultLabel.setProperty("choices", choices);
                                }
                            }
                        }
                    }
                    session.save();
                } else {
                    // findAvailableNodeName picks a free name in the results folder based on the
                    // form's name. Setting parentForm to the form node stores a reference whose
                    // string value is the form's identifier, which is what the query above matches
                    // later.
                    resultForm = fcResults.addNode(JCRContentUtils.findAvailableNodeName(fcResults, parentForm.getName()), "fcnt:formResults");
                    JCRNodeWrapper labelsNode = resultForm.addNode("labels", "fcnt:resultLabels");
                    resultForm.setProperty("parentForm", parentForm);
                    resultForm.setProperty("created", parentForm.getProperty("jcr:created").getDate());
                    resultForm.setProperty("createdBy", parentForm.getProperty("jcr:createdBy").getString());

                    // Saved before the per-language sessions in setResultFormMetaDataProperties
                    // look this new node up by identifier.
                    session.save();

                    setResultFormMetaDataProperties(resultForm, parentForm);

                    session.save();

                    // Copies the whole actions subtree of the form into the new results node.
                    session.getWorkspace().copy(actionsNode.getPath(), resultForm.getPath() + "/" + actionsNode.getName());
                    session.save();

                    // Add labels to the result
                    fieldsStatement = "SELECT * FROM [fcmix:definition] AS defNode WHERE ISDESCENDANTNODE(defNode,''{0}'') AND defNode.[jcr:primaryType] NOT LIKE ''%button%'' ORDER BY [j:nodename]";
                    fieldsQuery = session.getWorkspace().getQueryManager().createQuery(MessageFormat.format(fieldsStatement, parentForm.getPath()), Query.JCR_SQL2);
                    fields = fieldsQuery.execute().getNodes();
                    while (fields.hasNext()) {
                        field = (JCRNodeWrapper) fields.next();
                        cloneLabelToResult(field, labelsNode, session);
                    }
                    session.save();
                }
                ensureMinimalViewStructureForResults(resultForm);

                return null;
            }
        });
    }

    /**
     * Acts only when at least one action under the result's actions node maps to an
     * ApiBackendType. It then makes sure the node has a submissions folder and that the folder
     * holds at least one fcnt:splittedResult child. Repository errors are logged and otherwise
     * ignored.
     */
    private void ensureMinimalViewStructureForResults(JCRNodeWrapper resultForm) {
        try {
            QueryManager qm = resultForm.getSession().getWorkspace().getQueryManager();
            JCRNodeIteratorWrapper nodes = (JCRNodeIteratorWrapper) qm.createQuery("select * from [fcnt:definitionOptions] where localname()='actionname' and isdescendantnode('" + resultForm.getPath() + "/actions')", Query.JCR_SQL2).execute().getNodes();
            Action action;
            // Stop as soon as one action is an API backend; return if there is none
            do {
                if (!nodes.hasNext()) {
                    return;
                }
                JCRNodeWrapper next = nodes.nextNode();
                // An action name with no registered action gives null, and null is never an
                // instance of ApiBackendType, so the loop moves to the next node.
                action = templateManagerService.getActions().get(next.getProperty("jsonValue").getString());
            } while (!(action instanceof ApiBackendType));

            JCRNodeWrapper submissions;
            if (!resultForm.hasNode("submissions")) {
                submissions = resultForm.addNode("submissions", "fcnt:submissions");
                // The split config creates folders by the creation date's month, day, hour and
                // minute, one level each.
                submissions.addMixin("jmix:autoSplitFolders");
                submissions.setProperty("j:splitNodeType", "fcnt:splittedResult");
                submissions.setProperty("j:splitConfig", "date,jcr:created,MM;date,jcr:created,dd;date,jcr:created,HH;date,jcr:created,mm");
            } else {
                submissions = resultForm.getNode("submissions");
            }

            // Only one child is requested, since an empty result is all this check needs. The
            // placeholder is added and saved only when no such child exists yet.
            if (JCRContentUtils.getChildrenOfType(submissions, "fcnt:splittedResult", 1).isEmpty()) {
                submissions.addNode("fakeSplittedResultForAreaDisplay", "fcnt:splittedResult");
                resultForm.getSession().save();
            }
        } catch (RepositoryException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Keeps the step index at 0 or above; calling this at step 0 does nothing.
     */
    public void backToPreviousStep(Form currentForm) {
        if (currentForm.getCurrentStep() > 0) {
            currentForm.setCurrentStep(currentForm.getCurrentStep() - 1);
        }
    }

    /**
     * Keeps the step index at most the last step. With 3 steps, a call at step 2 does nothing;
     * with no steps, size()-1 is -1 and the index stays put.
     */
    public void goToNextStep(Form currentForm) {
        if (currentForm.getCurrentStep() < currentForm.getFormSteps().size() - 1) {
            currentForm.setCurrentStep(currentForm.getCurrentStep() + 1);
        }
    }

    /**
     * Parses data as a JSON object whose key order is kept. Each key except "captcha" replaces its
     * entry in the result map. Example: {"name":"Ann","tags":["a","b"]} stores name=["Ann"] and
     * tags=["a","b"]. If parsing fails, the error is logged and the map is left unchanged.
     */
    @SuppressWarnings("unchecked")
    public void saveValues(Form currentForm, String data) {
        ObjectMapper mapper = new ObjectMapper();
        Map<Object, Object> results;
        try {
            results = mapper.readValue(data, LinkedHashMap.class);
            for (Map.Entry entry : results.entrySet()) {
                if (!entry.getKey().equals("captcha")) { // Exclude captcha key from Form Results
                    List<String> values = new ArrayList<String>();
                    try {
                        // A list value is used as it is. A string fails the cast and is wrapped in
                        // a new one-element list instead.
                        values = (List) entry.getValue();
                    } catch (ClassCastException ex) {
                        String value = (String) MapUtils.getObject(results, entry.getKey());
                        values.add(value);
                    }
                    // Manage the edit in the same step
                    if (!MapUtils.isEmpty(currentForm.getMapResult())) {
                        if (currentForm.getMapResult().containsKey(entry.getKey())) {
                            currentForm.getMapResult().remove(entry.getKey());
                        }
                    }
                    currentForm.getMapResult().put((String) entry.getKey(), values);
                }
            }
            generateJsonResults(currentForm);
        } catch (JsonProcessingException e) {
            logger.error("Error when parsing JSON {}", data);
        } catch (IOException e1) {
            logger.error("Error when accessing JSON value");
        }
    }

    /**
     * Returns false for a null token or a token that is not a key of formTokensMap. It also
     * returns false when the result map holds a key that no field of any step declares. For
     * guests, the submitted captcha must equal the one stored under the token. The checks fit the
     * map as saveValues fills it, with block keys still in blockId_block_inputId form, before
     * executeActions regroups them and adds formId.
     */
    public boolean validTokenAndCaptcha(Form currentForm, HashMap<String, LinkedHashMap<String, ArrayList<String>>> formTokensMap, String submittedToken,
                                        String submittedCaptcha, RenderContext renderContext, MessageContext messageContext) throws Exception {
        if (submittedToken != null) {
            // Check if valid Token
            if (formTokensMap == null || !formTokensMap.containsKey(submittedToken)) {
                return false;
            }

            List<String> listID = new ArrayList<String>();
            for (Step step : currentForm.getFormSteps()) {
                for (Field field : step.getStepContent()) {
                    // A block input with id option "addr" and an option "street_id" whose value is
                    // "street" allows the key "addr_block_street". A plain field allows only its
                    // "id" value.
                    if (field.isBlockInput()) {
                        String blockId = "";
                        for (FieldOption fieldOption : field.getOptions()) {
                            if (fieldOption.getName().equals("id")) {
                                blockId = fieldOption.getValue().toString();
                            }
                        }
                        for (FieldOption fieldOption : field.getOptions()) {
                            if (StringUtils.endsWith(fieldOption.getName(), "_id")) {
                                listID.add(blockId + "_block_" + fieldOption.getValue().toString());
                            }
                        }
                    } else {
                        for (FieldOption fieldOption : field.getOptions()) {
                            if (fieldOption.getName().equals("id")) {
                                listID.add(fieldOption.getValue().toString());
                            }
                        }
                    }
                }
            }
            List<String> parametersID = new ArrayList<String>(currentForm.getMapResult().keySet());
            for (String id : parametersID) {
                // Every returned ID should be present in the list
                // Or the ID starts with _eventId_ (added by Webflow)
                if (!id.startsWith("_eventId_") && !listID.contains(id)) {
                    return false;
                }
            }
            // end Token check
            if (!renderContext.isLoggedIn()) {
                // start Captcha Check for Guest User
                String jcrCaptcha = formTokensMap.get(submittedToken).get("jcrCaptcha").get(0);
                if (!submittedCaptcha.equals(jcrCaptcha)) {
                    // On a mismatch, the stored captcha is blanked and an error message is
                    // attached to the "captcha" source before returning false.
                    formTokensMap.get(submittedToken).get("jcrCaptcha").set(0, "");
                    messageContext.addMessage(
                            new MessageBuilder().error().source("captcha")
                                    .defaultText(Messages.get("resources.form-factory-core", "fcnt_viewFormStep.message.errorSubmittedCaptcha", renderContext.getUILocale()))
                                    .build());
                    return false;
                }
            }
            // end Captcha Check for Guest User
        } else {
            return false;
        }
        return true;
    }

    private ActionResult callAction(final HttpServletRequest request, final RenderContext renderContext, Resource resource, Action action, final Form currentForm) {
        URLResolver mainResolver = (URLResolver) request.getAttribute("urlResolver");
        String urlPathInfo = StringUtils.substringBefore(mainResolver.getUrlPathInfo(), mainResolver.getPath()) + resource.getNode().getPath();
        urlPathInfo += "/*";
        URLResolverFactory urlResolverFactory = (URLResolverFactory) SpringContextSingleton.getBean("urlResolverFactory");
        URLResolver resolver = urlResolverFactory.createURLResolver(urlPathInfo, request.getServerName(), request);
        final Action originalAction = action;
        try {
            // The wrapper's doExecuteAsSystem forwards to the original action's doExecute, passing
            // the system session it receives in place of the user session.
            action = new SystemAction() {
                @Override
                public ActionResult doExecuteAsSystem(HttpServletRequest request, RenderContext renderContext, JCRSessionWrapper systemSession, Resource resource, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
                    return originalAction.doExecute(request, renderContext, resource, systemSession, parameters, urlResolver);
                }
            };
            // The action's parameters are the form's result map itself, so it sees the regrouped
            // blocks and the formId entry.
            return action.doExecute(request, renderContext, resource, renderContext.getMainResource().getNode().getSession(), currentForm.getMapResult(), resolver);
        } catch (Exception e) {
            logger.error("Error executing action", e);
            return null;
        }
    }

    /**
     * Copies each language's title from the form onto the result node. Each title is saved through
     * its own system session opened in that language. The non-translatable dates and user names
     * are then set on resultForm in the caller's session, so they persist only when the caller
     * saves.
     */
    private void setResultFormMetaDataProperties(JCRNodeWrapper resultForm, JCRNodeWrapper parentForm) throws RepositoryException {
        // Translatable properties
        NodeIterator i18ns = parentForm.getI18Ns();
        while (i18ns.hasNext()) {
            Node currentLanguageNode = i18ns.nextNode();
            String currentLocale = currentLanguageNode.getProperty("jcr:language").getString();
            final String localizedTitle = currentLanguageNode.getProperty("jcr:title").getString();
            jcrTemplate.doExecuteWithSystemSession(null, "live", LanguageCodeConverters.languageCodeToLocale(currentLocale), new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    session.getNodeByIdentifier(resultForm.getIdentifier()).setProperty("jcr:title", localizedTitle);
                    session.save();
                    return null;
                }
            });
        }

        // Non-translatable properties
        resultForm.setProperty("buildingLang", parentForm.getProperty("buildingLang").getString());

        resultForm.setProperty("lastModified", parentForm.getProperty("jcr:lastModified").getDate());
        resultForm.setProperty("lastModifiedBy", parentForm.getProperty("jcr:lastModifiedBy").getString());

        resultForm.setProperty("lastPublished", parentForm.getProperty("j:lastPublished").getDate());
        resultForm.setProperty("lastPublishedBy", parentForm.getProperty("j:lastPublishedBy").getString());
    }

    private static void generateJsonResults(Form currentForm) {
        ObjectMapper mapper = new ObjectMapper();
        // Serializes the whole result map to a JSON string and stores it on the form, replacing
        // the previous copy.
        currentForm.setJsonResults(mapper.valueToTree(currentForm.getMapResult()).toString());
    }

    //Copy the label of a field into the labels node of the result
    private void cloneLabelToResult(JCRNodeWrapper fieldNode, JCRNodeWrapper labelsNode, JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper label = fieldNode.getNode("label");
        // A field without choiceField (the builder writes none for fields without choices), or with
        // an empty one, has no choices.
        String choiceField = fieldNode.getPropertyAsString("choiceField");
        // The copy is named after the field node, which is why the sync step renames it when the
        // field is renamed. The fieldId set next is what later queries match on.
        session.getWorkspace().copy(label.getPath(), labelsNode.getPath() + "/" + fieldNode.getName());
        JCRNodeWrapper clonedLabel = labelsNode.getNode(fieldNode.getName());
        clonedLabel.setProperty("fieldId", fieldNode.getIdentifier());
        clonedLabel.setProperty("choiceField", choiceField);
        // Choices are stored only when choiceField is non-empty, and as a JSON string read from
        // the field.
        if (StringUtils.isNotEmpty(choiceField)) {
            String choices = getChoicesFromField(fieldNode);
            clonedLabel.setProperty("choices", choices);
        }
    }

    //Get the list of choices from a field
    private String getChoicesFromField(JCRNodeWrapper fieldNode) throws RepositoryException {
        if (fieldNode.hasProperty("choiceField")) {
            String choiceField = fieldNode.getProperty("choiceField").getString();
            JCRNodeWrapper choiceNode = fieldNode.getNode(choiceField);
            return choiceNode.getProperty("jsonValue").getString();
        }
        return null;
    }

}
