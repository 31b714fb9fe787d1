/*
 * Handles one live form submission. It parses the submitted JSON items and then checks the
 * captcha, the form token and the submission constraints. Once those pass, it loads the values
 * into the Form's result map, runs each configured action and returns the action results, plus a
 * rendered submission message when the display defines one. Before the actions run, it creates or
 * refreshes a results node under the site's formFactory/results folder. Using root-user system
 * sessions, it syncs that node's actions, per-language titles, field labels and choices from the
 * form. The site field is written by performSubmit and read by localeIsActiveOnSite, so every
 * label and metadata helper depends on performSubmit having set it first.
 */
package org.selveno.modules.forms.api.impl.live;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.UrlValidator;
import org.selveno.bin.ActionResult;
import org.selveno.bin.SystemAction;
import org.selveno.modules.forms.api.ApiBackendType;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.api.impl.builder.FormRoleManager;
import org.selveno.modules.forms.api.impl.live.submissionconstraints.BasicConstraintsList;
import org.selveno.modules.forms.api.impl.live.submissionconstraints.SubmissionConstraintsManager;
import org.selveno.modules.forms.formserialization.NodeToFormUtils;
import org.selveno.modules.forms.formserialization.models.Action;
import org.selveno.modules.forms.formserialization.models.DefinitionOption;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.modules.forms.utils.MacroHandler;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getLiveSession, createRenderContext and the jcrTemplate field are not declared here, so they are
 * inherited; the constructor passes the JCR template and this class's logger up to
 * AbstractResource.
 */
public class FormSubmission extends AbstractResource {

    /**
     * Besides logging, this static logger is the monitor for both synchronized blocks in
     * setOrUpdateFormResultMetaData, so results-node updates are serialized across every instance
     * of this class that shares it.
     */
    public static final Logger logger = LoggerFactory.getLogger(FormSubmission.class);
    /**
     * Name of the form display property that holds a custom redirect target; executeActions turns
     * it into a redirectToUrl entry.
     */
    private static final String REDIRECT_URL = "redirectUrl";
    /**
     * Registry of named actions; an action's actionname option value (or jsonValue in
     * ensureMinimalViewStructureForResults) is the key looked up in getActions().
     */
    private SelvenoTemplateManagerService templateManagerService;
    /**
     * Creates the URLResolver handed to each action in callAction.
     */
    private URLResolverFactory urlResolverFactory;
    /**
     * Site of the form currently being submitted, overwritten on each performSubmit call and read
     * by localeIsActiveOnSite; it is mutable instance state shared by every call made on this
     * object.
     */
    private JCRSiteNode site;

    /**
     * The other two services are only stored; they are used later for action lookup and URL
     * resolution.
     */
    public FormSubmission(JCRTemplate jcrTemplateService,URLResolverFactory urlResolverFactory,
                          SelvenoTemplateManagerService templateManagerService) {
        super(jcrTemplateService,logger);
        this.urlResolverFactory = urlResolverFactory;
        this.templateManagerService = templateManagerService;
    }

    /**
     * The checks run in a fixed order: JSON parse (500 on failure), captcha (406), token (403),
     * then submission constraints (their own response when its status is 400 or more). Only then
     * is the token dropped, the values loaded and the actions run. A RepositoryException and any
     * other exception both end in a 400 with a JSON error, plus submissionErrorMessage when one
     * can be rendered.
     */
    public Response performSubmit(String language, String formIdentifier, String items, HttpServletRequest request, HttpServletResponse
                                  response) {
        try {
            // The live session uses the requested language, so localized properties read later
            // (titles, labels, messages) come from that locale.
            JCRSessionWrapper session = getLiveSession(language);
            JCRNodeWrapper node = session.getNodeByIdentifier(formIdentifier);
            // Setting the field here is what lets the label and metadata helpers filter
            // translations by this site's active live languages.
            site = ((JCRSiteNode) JCRContentUtils.getParentOfType(node, "jnt:virtualsite"));
            Form form = NodeToFormUtils.getForm(node, site);
            // A LinkedHashMap keeps actionResults ahead of submissionMessage in the serialized
            // entity.
            Map<String, Object> submissionResults = new LinkedHashMap<String, Object>();
            ObjectMapper mapper = new ObjectMapper();
            HashMap<String, Object> ParamsMap;
            try {
                // Untyped values are bound the default Jackson way: JSON arrays become ArrayList
                // and JSON objects become LinkedHashMap, which are the shapes
                // populateFormMapResults tests for.
                MapType mapType = mapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class);
                ParamsMap = mapper.readValue(items, mapType);
            } catch (IOException e) {
                logger.error("Unable to deserialize json. " + e.getMessage());
                // The exception message is concatenated straight into a hand-built JSON string,
                // not escaped through a JSON library.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Unable to deserialize json. " + e
                        .getMessage() + "\"}").build();
            }
            // The captcha is checked before the token; validateCaptcha returns true without any
            // remote call unless the form requires a captcha, a key is configured and the user is
            // a guest.
            if (!validateCaptcha(session, node, ParamsMap.get("captchaResponse").toString())) {
                return Response.status(Response.Status.NOT_ACCEPTABLE)
                        .entity("{\"error\":\"Can not accept submission due to invalid captcha\"}").build();
            }
            // This display identifier is reused for the token check, the constraints, the
            // submission message and the redirect lookup.
            String formDisplayId = ParamsMap.get("formDisplayId").toString();
            // Both a missing token and a failed verification take this branch; the null check
            // comes first, so the cast and verifyToken only run with a value.
            if (ParamsMap.get("token") == null || !new Tokenizer().verifyToken(request, (String) ParamsMap.get("token"), form,
                                                                               formDisplayId)) {
                JSONObject jsonResponse = new JSONObject();
                try {
                    jsonResponse.put("error", "Could not validate form token upon form submission.");
                    // The error message is rebuilt from the raw items and the form identifier, not
                    // from the objects parsed above.
                    String submissionErrorMessage = getSubmissionErrorMessage(formIdentifier, language, items, request);
                    if (!StringUtils.isEmpty(submissionErrorMessage)) {
                        jsonResponse.put("submissionErrorMessage", submissionErrorMessage);
                    }
                    return Response.status(Response.Status.FORBIDDEN).entity(jsonResponse.toString()).build();
                } catch (JSONException ex) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity("{\"error\":\"Could not validate form token upon form submission.\"}")
                            .build();
                }
            }
            JCRNodeWrapper formDisplayNode = session.getNodeByIdentifier(formDisplayId);
            // A new manager over a fresh BasicConstraintsList is built for each submission, so no
            // constraint state carries over between calls.
            SubmissionConstraintsManager submissionConstraintsManager = new SubmissionConstraintsManager(new BasicConstraintsList());
            Response resp = submissionConstraintsManager.canSubmit(request, session, node, formDisplayNode, true);
            // A null response, or one below 400, lets the submission go on; a non-null accepted
            // response is kept, because its cookies are added to the final answer.
            if (resp != null && resp.getStatus() >= Response.Status.BAD_REQUEST.getStatusCode()) {
                return resp;
            }
            // the token is not part of the submitted values
            ParamsMap.remove("token");

            // Every remaining parameter becomes a list of strings in the form's map result, which
            // callAction passes to actions as their parameters and the macro handler reads.
            populateFormMapResults(ParamsMap, form);

            // executeActions reads the site path from this context, and actions may set a redirect
            // on it.
            RenderContext context = createRenderContext(request, response, session, node);

            // actionResults is a list of each action's JSON map in action order; any custom
            // redirect entry comes last.
            submissionResults.put("actionResults", executeActions(request, context, session, form, formDisplayNode));
            // The message's macros are filled from the submitted values, so it can echo what the
            // user entered.
            if (formDisplayNode.hasProperty("submissionMessage")) {
                MacroHandler macroHandler = new MacroHandler();
                submissionResults.put("submissionMessage",
                                      macroHandler.handleTextUsingFormDisplay(session, request, "submissionMessage",
                                                                              form.getMapResult()));
            }

            if (resp != null) {
                Map<String, NewCookie> c = resp.getCookies();
                // The array is sized to the cookie map, and the loop fills every slot in the map's
                // iteration order.
                NewCookie[] cookies = new NewCookie[c.size()];

                int i = 0;
                for (Map.Entry<String, NewCookie> entry : c.entrySet()) {
                    cookies[i++] = entry.getValue();
                }

                // Cookies from the accepted constraint response go onto the success response,
                // together with the results entity.
                return Response.status(Response.Status.OK).entity(submissionResults).cookie(cookies).build();
            }
            return Response.status(Response.Status.OK).entity(submissionResults).build();
        } catch (RepositoryException e) {
            logger.error("Encountered Repository Exception:", e);
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("error", "Encountered Repository Exception while trying to submit form: " + e.getMessage());
                String submissionErrorMessage = getSubmissionErrorMessage(formIdentifier, language, items, request);
                if (!StringUtils.isEmpty(submissionErrorMessage)) {
                    jsonResponse.put("submissionErrorMessage", submissionErrorMessage);
                }
                return Response.status(Response.Status.BAD_REQUEST).entity(jsonResponse.toString()).build();
            } catch (JSONException ex) {
                // Fallback when the JSON body cannot be built; the repository message is inlined
                // into a literal JSON string.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("{\"error\":\"Encountered Repository Exception while trying to submit form:" + e.getMessage() + "\"}")
                        .build();
            }
        } catch (Exception e) {
            logger.error("Error while saving form.", e);
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("error", "Error while saving form.");
                String submissionErrorMessage = getSubmissionErrorMessage(formIdentifier, language, items, request);
                if (!StringUtils.isEmpty(submissionErrorMessage)) {
                    jsonResponse.put("submissionErrorMessage", submissionErrorMessage);
                }
                return Response.status(Response.Status.BAD_REQUEST).entity(jsonResponse.toString()).build();
            } catch (JSONException ex) {
                // Fallback for the generic handler; only the exception message is returned, inside
                // a hand-built JSON string.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"" + e.getMessage() + "\"}")
                        .build();
            }
        }
    }

    /**
     * The results metadata is refreshed first; a failure there is only logged, so the actions
     * still run. Each action whose actionname option names a registered action runs, and its JSON
     * is stored under the action's name. Two actions with the same name overwrite one value at its
     * first position. A configured redirect adds one more entry at the end, and only the values
     * are returned.
     */
    private List<Object> executeActions(HttpServletRequest request, RenderContext renderContext, JCRSessionWrapper session, Form currentForm,
                                        JCRNodeWrapper formDisplay) throws javax.jcr.RepositoryException, org.json.JSONException {
        String formId = currentForm.getJcrId();
        // The site path is where setOrUpdateFormResultMetaData finds the formFactory/results
        // folder.
        String sitePath = renderContext.getSite().getPath();

        Map<String, Object> results = new LinkedHashMap<String, Object>();
        try {
            setOrUpdateFormResultMetaData(sitePath, formId, session.getLocale());
        } catch (javax.jcr.RepositoryException e) {
            logger.error("Unable to save Form Metadata in The result - FormId : " + formId, e);
        }

        ObjectMapper mapper = new ObjectMapper();
        // LinkedHashMap keeps the key order of each action's JSON when it is converted to a
        // Jackson map.
        MapType mapType = mapper.getTypeFactory().
                constructMapType(LinkedHashMap.class, String.class, Object.class);

        // formId is wrapped in a one-element list to match the list-of-strings shape of the other
        // map entries, so actions see it like any submitted field.
        List<String> formInfoList = new ArrayList<String>();
        formInfoList.add(formId);
        currentForm.putMapResult("formId", formInfoList);

        List<Action> actionFieldList = currentForm.getActions();
        for (Action actionField : actionFieldList) {
            for (DefinitionOption definitionOption : actionField.getDefinitionOptions()) {
                // Only the actionname option selects the action; the other definition options of
                // the action node are ignored here.
                if (definitionOption.getName().equals("actionname")) {
                    // A name with no registered action gives null, so that action is skipped
                    // silently.
                    org.selveno.bin.Action action = templateManagerService.getActions().get(definitionOption.getValueAsString());
                    ActionResult result = null;
                    if (action != null) {
                        // The action's own node becomes the resource passed to it, with the
                        // configuration-page context.
                        JCRNodeWrapper actionNode = session.getNodeByIdentifier(actionField.getJcrId());
                        Resource actionResource = new Resource(actionNode, "html", null, Resource.CONFIGURATION_PAGE);
                        // callAction catches every exception and returns an ActionResult with
                        // status 500 and an error JSON, so a failing action still adds an entry.
                        result = callAction(request, renderContext, actionResource, action, currentForm);
                    }
                    // A result is non-null only when action was found, so action.getName() below
                    // has a value.
                    if (result != null && result.getJson() != null) {
                        try {
                            // The org.json object is round-tripped through its string form into a
                            // Jackson map, so the entity holds plain maps and lists.
                            results.put(action.getName(), mapper.readValue(result.getJson().toString(), mapType));
                            // Each later action with a non-empty URL overwrites an earlier
                            // redirect on the render context.
                            if (StringUtils.isNotEmpty(result.getUrl())) {
                                renderContext.setRedirect(result.getUrl());
                            }
                        } catch (IOException e) {
                            logger.error("Can not convert JSON", e);
                        }
                    }
                }
            }
        }
        // Handle RedirectToUrl
        if (formDisplay.hasProperty(REDIRECT_URL)) {
            try {
                // The entry goes in last under the key redirectToUrl; an action that is itself
                // named redirectToUrl would share this key and be replaced in its earlier
                // position.
                JSONObject redirectJson = constructCustomRedirect(formDisplay.getPropertyAsString(REDIRECT_URL));
                results.put("redirectToUrl", mapper.readValue(redirectJson.toString(), mapType));
            } catch (IOException e) {
                logger.error("Can not convert JSON", e);
            }
        }

        // Keys are dropped, and the values keep the insertion order of the LinkedHashMap.
        List<Object> resultList = new ArrayList<Object>();
        for (String key : results.keySet()) {
            resultList.add(results.get(key));
        }

        return resultList;
    }

    /**
     * org.json append stores each value inside a JSON array, so the result reads like actionName:
     * ["redirectToUrl"], status: ["success"], and a client must read the first element of each
     * field.
     */
    private JSONObject constructCustomRedirect(String url) throws org.json.JSONException {
        JSONObject jsonAnswer = new JSONObject();

        UrlValidator urlValidator = new UrlValidator();
        jsonAnswer.append("actionName", "redirectToUrl");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        jsonAnswer.append("redirectUrl", url);

        // The status and message depend on UrlValidator's verdict on the prefixed URL; an invalid
        // URL is still returned in redirectUrl, together with status error.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(url) && urlValidator.isValid(url)) {
            jsonAnswer.append("status", "success");
            jsonAnswer.append("message", "URL is correct, redirect to : " + url);
        } else {
            jsonAnswer.append("status", "error");
            jsonAnswer.append("message", "They have an error with the url provided, please check and correct : " + url);
        }
        return jsonAnswer;
    }

    /**
     * Runs in a live system session as the root user, in the submitter's locale. If a formResults
     * node already references the form, it is refreshed only when new, never published, or
     * published before the form's j:lastPublished. Otherwise, a node named after the form is
     * created under formFactory/results, or an existing one is relinked. Both paths finish by
     * updating the ACLs from the form.
     */
    private void setOrUpdateFormResultMetaData(final String sitePath, final String formId, Locale locale) throws
            javax.jcr.RepositoryException {
        jcrTemplate.doExecuteWithSystemSessionAsUser(getRootUser(), "live", locale, new JCRCallback<Object>() {
            public Object doInJCR(JCRSessionWrapper session) throws javax.jcr.RepositoryException {
                // JCR getNode throws PathNotFoundException when the folder is missing, so the site
                // must already have formFactory/results.
                JCRNodeWrapper fcResults = session.getNode(sitePath + "/formFactory/results");
                JCRNodeWrapper parentForm = session.getNodeByIdentifier(formId);
                // The form must have an actions child; both branches copy actions from it.
                JCRNodeWrapper actionsNode = parentForm.getNode("actions");
                QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();

                // Check if form has an existing results form
                Query q = queryManager.createQuery(
                        "SELECT * FROM [fcnt:formResults] AS child WHERE child.[parentForm] = '" + formId + "'", Query.JCR_SQL2);
                // When several results nodes reference the form, only the first one the query
                // returns is used.
                NodeIterator ni = q.execute().getNodes();
                if (ni.hasNext()) {
                    JCRNodeWrapper resultForm = (JCRNodeWrapper) ni.nextNode();

                    /*
                     * The following code will analyse the results form field by field and generate
                     * all the necessary labels.
                     */
                    synchronized (logger) {
                        // The comparison is strictly before, so equal publish dates skip the
                        // refresh; a results node that has never been stamped always refreshes.
                        if (resultForm.isNew() || !resultForm.hasProperty("lastPublished") || resultForm.getProperty("lastPublished").getDate().before(parentForm.getProperty("j:lastPublished").getDate())) {
                            FormRoleManager.updateACLs(session, resultForm, parentForm);

                            JCRNodeWrapper resultActionsNode = resultForm.getNode("actions");
                            JCRNodeWrapper labelsNode = resultForm.getNode("labels");

                            // Sync the actions node
                            List<String> actionNames = new ArrayList<String>();
                            // Actions are matched by node name: a missing one is copied from the
                            // form, while one already present is left unchanged, not updated.
                            JCRNodeIteratorWrapper actions = actionsNode.getNodes();
                            while (actions.hasNext()) {
                                JCRNodeWrapper action = (JCRNodeWrapper) actions.next();
                                actionNames.add(action.getName());
                                if (!resultActionsNode.hasNode(action.getName())) {
                                    session.getWorkspace().copy(action.getPath(), resultActionsNode.getPath() + "/" + action.getName());
                                }
                            }
                            // This second pass removes result actions whose names are no longer on
                            // the form, so both sets end up with the same names.
                            JCRNodeIteratorWrapper resultActions = resultActionsNode.getNodes();
                            while (resultActions.hasNext()) {
                                JCRNodeWrapper resultAction = (JCRNodeWrapper) resultActions.next();
                                if (!actionNames.contains(resultAction.getName())) {
                                    resultAction.remove();
                                }
                            }
                            // The copies and removals are saved first;
                            // setResultFormMetaDataProperties re-evaluates the same date test,
                            // which still passes because lastPublished is only written at its end.
                            session.save();
                            setResultFormMetaDataProperties(resultForm, parentForm);

                            // Sync the labels
                            session.save();
                            // In MessageFormat, the doubled single quotes produce literal single
                            // quotes and {0} becomes the form path. The query selects definition
                            // nodes under the form, skips types containing button and nodes on the
                            // info tab, and orders them by node name.
                            String fieldsStatement = "SELECT * FROM [fcmix:definition] AS defNode WHERE ISDESCENDANTNODE(defNode,''{0}'') AND defNode.[jcr:primaryType] NOT LIKE ''%button%'' and defNode.tab <> ''info'' ORDER BY [j:nodename]";
                            Query fieldsQuery = queryManager.createQuery(MessageFormat.format(fieldsStatement, parentForm.getPath()),
                                                                         Query.JCR_SQL2);
                            NodeIterator fields = fieldsQuery.execute().getNodes();
                            while (fields.hasNext()) {
                                JCRNodeWrapper field = (JCRNodeWrapper) fields.next();
                                // The title is read in the session's locale; it is compared below
                                // with the label's stored label value.
                                String label = field.getPropertyAsString("jcr:title");
                                // Labels are matched by fieldId, not by name, so a field renamed
                                // on the form still finds its existing label, which is then
                                // renamed to match.
                                String labelRequest = "SELECT * FROM [fcnt:definitionOptionsTranslatable] as labelNode WHERE ISDESCENDANTNODE(labelNode,''{0}'') AND labelNode.[fieldId] = ''{1}''";
                                Query labelsQuery = queryManager.createQuery(
                                        MessageFormat.format(labelRequest, resultForm.getPath() + "/labels", field.getIdentifier()),
                                        Query.JCR_SQL2);
                                NodeIterator labels = labelsQuery.execute().getNodes();
                                if (labels.getSize() == 0) {
                                    // A field with no label yet gets one cloned, with every active
                                    // language's title and its choices.
                                    cloneLabelToResult(field, labelsNode);
                                } else {
                                    JCRNodeWrapper resultLabel = (JCRNodeWrapper) labels.nextNode();

                                    // Ensure title is correct
                                    if (!StringUtils.equals(label, resultLabel.getPropertyAsString("label"))) {
                                        resultLabel.setProperty("label", label);
                                    }

                                    // Ensure name is correct
                                    if (!StringUtils.equals(field.getName(), resultLabel.getName())) {
                                        // Renaming keeps the label's node name equal to the field
                                        // name, which cloneLabelToResult relies on when it looks
                                        // labels up by name.
                                        resultLabel.rename(field.getName());
                                    }

                                    // Ensure choices are correct
                                    if (resultLabel.hasProperty("choices")) {
                                        // Choices are refreshed only for labels that already have
                                        // a choices property; other labels keep only their title
                                        // and name sync.
                                        getChoicesFromField(field, resultLabel);
                                    }
                                }
                            }
                            session.save();

                            // Ensure the submissions structure exists when a backend action stores the results
                            ensureMinimalViewStructureForResults(resultForm, queryManager);
                        }
                    }
                } else {
                    synchronized (logger) {
                        // An existing results node with the form's name that is not linked to another form
                        // gets relinked to this parent form; otherwise a new results form is created
                        JCRNodeWrapper resultForm;
                        // A new node is created when no child carries the form's name, or when one
                        // does but its parentForm resolves to another node. formMismatchesName
                        // returns false on any exception, so an unresolvable reference leads to
                        // the relink branch.
                        if (!fcResults.hasNode(parentForm.getName()) || (fcResults.hasNode(parentForm.getName()) && formMismatchesName(fcResults, parentForm))) {
                            if (fcResults.hasNode(parentForm.getName())) {
                                // The conflicting node is renamed after the form it references,
                                // which frees the name; for example, a results node called contact
                                // that points to form contact-old becomes contact-old.
                                String newName = fcResults.getNode(parentForm.getName()).getProperty("parentForm").getRealProperty().getNode().getName();
                                fcResults.getNode(parentForm.getName()).rename(newName);
                                session.save();
                            }
                            // The node starts with only a labels child; actions are copied in
                            // after the metadata is written.
                            resultForm = fcResults.addNode(parentForm.getName(), "fcnt:formResults");
                            JCRNodeWrapper labelsNode = resultForm.addNode("labels", "fcnt:resultLabels");
                            // This branch stores parentForm from the node itself, while the relink
                            // branch stores the identifier string.
                            resultForm.setProperty("parentForm", parentForm);
                            resultForm.setProperty("created", parentForm.getProperty("jcr:created").getDate());
                            resultForm.setProperty("createdBy", parentForm.getPropertyAsString("jcr:createdBy"));
                            // The node is saved before the metadata step because the per-language
                            // titles are written through separate sessions that find it by
                            // identifier.
                            session.save();
                            setResultFormMetaDataProperties(resultForm, parentForm);
                            session.save();

                            // The form's whole actions subtree is copied under the new results
                            // node, keeping the same child name.
                            session.getWorkspace().copy(actionsNode.getPath(), resultForm.getPath() + "/" + actionsNode.getName());
                            session.save();

                            String fieldsStatement = "SELECT * FROM [fcmix:definition] AS defNode WHERE ISDESCENDANTNODE(defNode,''{0}'') AND defNode.[jcr:primaryType] NOT LIKE ''%button%'' and defNode.tab <> ''info'' ORDER BY [j:nodename]";
                            Query fieldsQuery = queryManager.createQuery(MessageFormat.format(fieldsStatement, parentForm.getPath()),
                                                                         Query.JCR_SQL2);
                            // Each matching field gets a label clone; this uses the same field
                            // query as the refresh path.
                            NodeIterator fields = fieldsQuery.execute().getNodes();
                            while (fields.hasNext()) {
                                JCRNodeWrapper field = (JCRNodeWrapper) fields.next();
                                cloneLabelToResult(field, labelsNode);
                            }
                            session.save();

                            ensureMinimalViewStructureForResults(resultForm, queryManager);
                        } else {
                            // In the relink branch, the existing node with the form's name is
                            // pointed at this form and saved. The method then calls itself, so the
                            // query path finds the node and runs the full refresh.
                            resultForm = fcResults.getNode(parentForm.getName());
                            resultForm.setProperty("parentForm", parentForm.getIdentifier());
                            session.save();
                            setOrUpdateFormResultMetaData(sitePath, formId, locale);
                        }
                        // ACLs are updated at the end of both branches of this block, after the
                        // node has been created or relinked.
                        FormRoleManager.updateACLs(session, resultForm, parentForm);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns true only when the node named after the form has a parentForm reference that
     * resolves to a different node; a missing property, a broken reference or any other exception
     * gives false.
     */
    private boolean formMismatchesName(JCRNodeWrapper fcResults, JCRNodeWrapper parentForm) {
        try {
            return !fcResults.getNode(parentForm.getName()).getProperty("parentForm").getRealProperty().getNode().equals(parentForm);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same freshness test as the refresh path, so calling it again after lastPublished is
     * stamped does nothing. It needs the form to have j:lastPublished and jcr:lastModified,
     * because getProperty throws when they are absent. The non-localized properties are set on
     * resultForm's own session, and each caller saves after this returns.
     */
    private void setResultFormMetaDataProperties(final JCRNodeWrapper resultForm, final JCRNodeWrapper parentForm) throws
            javax.jcr.RepositoryException {
        if (resultForm.isNew() || !resultForm.hasProperty("lastPublished") || resultForm.getProperty("lastPublished").getDate().before(parentForm.getProperty("j:lastPublished").getDate())) {
            // Each translation node carries its language code in jcr:language, and that code picks
            // the session locale below.
            javax.jcr.NodeIterator i18ns = parentForm.getI18Ns();
            while (i18ns.hasNext()) {
                final javax.jcr.Node currentLanguageNode = i18ns.nextNode();
                String currentLocale = currentLanguageNode.getProperty("jcr:language").getString();
                // Translations for languages that are not active live on the submitted site are
                // skipped, so their titles are never copied.
                if (localeIsActiveOnSite(currentLocale)) {
                    final String localizedTitle = currentLanguageNode.getProperty("jcr:title").getString();
                    // Each title is written in its own system session opened in that language's
                    // locale, so it lands on the matching translation of the results node.
                    jcrTemplate.doExecuteWithSystemSessionAsUser(getRootUser(), "live", LanguageCodeConverters
                            .languageCodeToLocale(currentLocale), new JCRCallback<Object>() {
                        @Override
                        public Object doInJCR(JCRSessionWrapper session) throws javax.jcr.RepositoryException {
                            session.getNodeByIdentifier(resultForm.getIdentifier()).setProperty("jcr:title", localizedTitle);
                            session.save();
                            return null;
                        }
                    });
                }
            }
            resultForm.setProperty("buildingLang", parentForm.getPropertyAsString("buildingLang"));
            resultForm.setProperty("lastModified", parentForm.getProperty("jcr:lastModified").getDate());
            resultForm.setProperty("lastModifiedBy", parentForm.getPropertyAsString("jcr:lastModifiedBy"));
            resultForm.setProperty("lastPublished", parentForm.getProperty("j:lastPublished").getDate());
            resultForm.setProperty("lastPublishedBy", parentForm.getPropertyAsString("j:lastPublishedBy"));
        }
    }

    private SelvenoUser getRootUser() {
        // Every system session in this class runs as the root user returned here.
        return SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser();
    }

    /**
     * Builds a resolver for the live render path of the action node. The action is wrapped in a
     * SystemAction whose doExecuteAsSystem forwards to the original action with the session it is
     * given. The form's map result serves as the request parameters. Any exception becomes a 500
     * ActionResult whose JSON holds the error message.
     */
    private ActionResult callAction(HttpServletRequest request, RenderContext renderContext, Resource resource,
                                    org.selveno.bin.Action action,
                                    Form currentForm) throws org.json.JSONException {
        final URLResolver resolver = urlResolverFactory.createURLResolver(
                "/render/live/" + resource.getLocale().toString() + resource.getNode().getPath() + "/*", request.getServerName(), request);
        try {
            final org.selveno.bin.Action originalAction = action;
            action = new SystemAction() {
                public ActionResult doExecuteAsSystem(HttpServletRequest request, RenderContext renderContext,
                                                      JCRSessionWrapper systemSession, Resource resource, Map<String, List<String>> parameters,
                                                      URLResolver urlResolver) throws Exception {
                    // Apart from the parameter order, the delegate passes its arguments through
                    // unchanged, using the system session it receives as the action's session.
                    return originalAction.doExecute(request, renderContext, resource, systemSession, parameters, urlResolver);
                }
            };
            // The parameters are the map built by populateFormMapResults, plus the formId entry
            // added in executeActions.
            return action.doExecute(request, renderContext, resource, renderContext.getMainResource().getNode().getSession(),
                                    currentForm.getMapResult(), resolver);
        } catch (Exception e) {
            logger.error("Error executing action", e);
            // String.valueOf turns a null message into the text null, so the error key is always
            // present in the JSON.
            return new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, new JSONObject().put(
                    "error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * The label node is named after the field and carries its identifier in fieldId. An existing
     * label with that name is reused and only gets its fieldId reset. A new one is saved before
     * the translations are copied, because those run in other sessions that look the node up by
     * identifier.
     */
    private void cloneLabelToResult(final JCRNodeWrapper fieldNode, final JCRNodeWrapper labelsNode) throws
            javax.jcr.RepositoryException {
        if (labelsNode.hasNode(fieldNode.getName())) {
            final JCRNodeWrapper labelNode = labelsNode.getNode(fieldNode.getName());
            labelNode.setProperty("fieldId", fieldNode.getIdentifier());
            cloneTranslatedLabel(fieldNode, labelNode);
            getChoicesFromField(fieldNode, labelNode);
        } else {
            final JCRNodeWrapper labelNode = labelsNode.addNode(fieldNode.getName(), "fcnt:definitionOptionsTranslatable");
            labelNode.setProperty("fieldId", fieldNode.getIdentifier());
            labelsNode.getSession().save();
            cloneTranslatedLabel(fieldNode, labelNode);
            getChoicesFromField(fieldNode, labelNode);
        }
    }

    /**
     * For each translation in a language active on the site, writes the field's localized
     * jcr:title as the label in a session of that locale. It also removes any jsonValue property
     * there, leaving only the label text.
     */
    private void cloneTranslatedLabel(JCRNodeWrapper fieldNode, final JCRNodeWrapper labelNode) throws
            javax.jcr.RepositoryException {
        javax.jcr.NodeIterator i18ns = fieldNode.getI18Ns();
        while (i18ns.hasNext()) {
            final javax.jcr.Node currentLanguageNode = i18ns.nextNode();
            String currentLocale = currentLanguageNode.getProperty("jcr:language").getString();
            if (localeIsActiveOnSite(currentLocale)) {
                final String localizedTitle = currentLanguageNode.getProperty("jcr:title").getString();
                jcrTemplate.doExecuteWithSystemSessionAsUser(getRootUser(), "live", LanguageCodeConverters
                        .languageCodeToLocale(currentLocale), new JCRCallback<Object>() {
                    @Override
                    public Object doInJCR(JCRSessionWrapper session) throws javax.jcr.RepositoryException {
                        JCRNodeWrapper nodeByIdentifier = session.getNodeByIdentifier(labelNode.getIdentifier());
                        nodeByIdentifier.setProperty("label", localizedTitle);
                        if (nodeByIdentifier.hasProperty("jsonValue")) {
                            nodeByIdentifier.getProperty("jsonValue").remove();
                        }
                        session.save();
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Applies only to fields that have a choiceField property, whose comma-separated names are
     * child nodes of the field. With one name, that child's localized jsonValue is copied verbatim
     * as choices. With several names, one JSON object is built per language, keyed by child name;
     * for example, with choiceField a,b, English values X and Y give {"a":X,"b":Y}.
     */
    private void getChoicesFromField(final JCRNodeWrapper fieldNode, final JCRNodeWrapper labelNode) throws javax.jcr.RepositoryException {
        if (fieldNode.hasProperty("choiceField")) {
            // The raw choiceField string is copied onto the label as well as the choices.
            labelNode.setProperty("choiceField", fieldNode.getProperty("choiceField").getString());
            String[] choiceField = fieldNode.getProperty("choiceField").getString().split(",");
            if (choiceField.length == 1) {
                JCRNodeWrapper optionsNodes = fieldNode.getNode(choiceField[0]);
                javax.jcr.NodeIterator i18ns = optionsNodes.getI18Ns();
                while (i18ns.hasNext()) {
                    final javax.jcr.Node currentLanguageNode = i18ns.nextNode();
                    String currentLocale = currentLanguageNode.getProperty("jcr:language").getString();
                    if (localeIsActiveOnSite(currentLocale)) {
                        final String localizedTitle = currentLanguageNode.getProperty("jsonValue").getString();
                        jcrTemplate.doExecuteWithSystemSessionAsUser(getRootUser(), "live", LanguageCodeConverters
                                .languageCodeToLocale(currentLocale), new JCRCallback<Object>() {
                            @Override
                            public Object doInJCR(JCRSessionWrapper session) throws javax.jcr.RepositoryException {
                                JCRNodeWrapper nodeByIdentifier = session.getNodeByIdentifier(labelNode.getIdentifier());
                                nodeByIdentifier.setProperty("choices", localizedTitle);
                                session.save();
                                return null;
                            }
                        });
                    }
                }
            } else {
                // Each language gets one builder starting with an opening brace; the entries for
                // that language are added to it.
                final Map<String, StringBuilder> builderMap = new HashMap<String, StringBuilder>();
                for (String s : choiceField) {
                    JCRNodeWrapper choiceNode = fieldNode.getNode(s);
                    javax.jcr.NodeIterator i18ns = choiceNode.getI18Ns();
                    while (i18ns.hasNext()) {
                        final javax.jcr.Node currentLanguageNode = i18ns.nextNode();
                        String currentLocale = currentLanguageNode.getProperty("jcr:language").getString();
                        if (localeIsActiveOnSite(currentLocale)) {
                            StringBuilder jsonValue;
                            if (builderMap.containsKey(currentLocale)) {
                                jsonValue = builderMap.get(currentLocale);
                            } else {
                                jsonValue = new StringBuilder("{");
                                builderMap.put(currentLocale, jsonValue);
                            }
                            final String localizedTitle = currentLanguageNode.getProperty("jsonValue").getString();
                            // separate entries of the same language
                            if (jsonValue.length() > 1) {
                                // A length above 1 means an entry already follows the brace, so a
                                // comma is needed before the next one.
                                jsonValue.append(",");
                            }
                            // The localized jsonValue is inserted without quotes, so it must
                            // already be valid JSON text for the assembled object to parse.
                            jsonValue.append("\"").append(s).append("\":").append(localizedTitle);
                        }
                    }
                }

                // Each object is closed and then written as choices in a system session of its own
                // locale, one language at a time.
                for (String s : builderMap.keySet()) {
                    builderMap.get(s).append("}");
                    jcrTemplate.doExecuteWithSystemSessionAsUser(getRootUser(), "live", LanguageCodeConverters
                            .languageCodeToLocale(s), new JCRCallback<Object>() {
                        @Override
                        public Object doInJCR(JCRSessionWrapper session) throws javax.jcr.RepositoryException {
                            JCRNodeWrapper nodeByIdentifier = session.getNodeByIdentifier(labelNode.getIdentifier());
                            nodeByIdentifier.setProperty("choices", builderMap.get(s).toString());
                            session.save();
                            return null;
                        }
                    });
                }
            }
        }
    }

    /**
     * If one of the result form's actions is an API backend action, makes sure the result form has a split
     * "submissions" folder holding at least one split result node, so that the results area can be displayed.
     */
    private void ensureMinimalViewStructureForResults(JCRNodeWrapper resultFormNode, QueryManagerWrapper
            queryManager) throws RepositoryException {
        String actionQualifiedNamePath = resultFormNode.getPath() + "/actions";
        // The query finds the actionname options under the result node's actions; their jsonValue
        // holds the registered action name.
        JCRNodeIteratorWrapper nodes = queryManager.createQuery(
                "SELECT * FROM [fcnt:definitionOptions] WHERE localname()='actionname' AND isdescendantnode('" + actionQualifiedNamePath + "')",
                Query.JCR_SQL2).execute().getNodes();
        while (nodes.hasNext()) {
            JCRNodeWrapper next = nodes.nextNode();
            org.selveno.bin.Action action = templateManagerService.getActions().get(next.getPropertyAsString("jsonValue"));
            // The loop stops at the first API backend action, so the folder is checked at most
            // once.
            if (action instanceof ApiBackendType) {
                JCRNodeWrapper submissions;
                if (!resultFormNode.hasNode("submissions")) {
                    // A new submissions folder is made an auto-split folder with the split node
                    // type and split configuration set here.
                    submissions = resultFormNode.addNode("submissions", "fcnt:submissions");
                    submissions.addMixin("jmix:autoSplitFolders");
                    submissions.setProperty("j:splitNodeType", "fcnt:splittedResult");
                    submissions.setProperty("j:splitConfig",
                                            "date,jcr:created,MM;date,jcr:created,dd;date,jcr:created,HH;date,jcr:created,mm;date,jcr:created,ss");
                } else {
                    submissions = resultFormNode.getNode("submissions");
                }
                // When the folder has no split result child, a placeholder split result is added
                // and saved; an existing folder that already has one is left unchanged and not
                // saved.
                if (JCRContentUtils.getChildrenOfType(submissions, "fcnt:splittedResult", 1).isEmpty()) {
                    submissions.addNode("fakeSplittedResultForAreaDisplay", "fcnt:splittedResult");
                    resultFormNode.getSession().save();
                }
                break;
            }
        }
    }

    /**
     * Verification runs only when all of these hold: the form has displayCaptcha set to true, its
     * formFactory ancestor has type fcmix:captcha with a non-empty backendCaptchaApiKey, and the
     * user is a guest; in every other case it returns true. It posts the response and the key to
     * the URL in the recaptcha.verify.url setting and returns the success flag. A reply without
     * success makes org.json throw, which performSubmit turns into a 400.
     */
    private boolean validateCaptcha(JCRSessionWrapper session, JCRNodeWrapper form, String response) throws UnirestException,
            org.json.JSONException, javax.jcr.RepositoryException {
        SelvenoUser user = session.getUser();
        JCRNodeWrapper ff = JCRContentUtils.getParentOfType(form, "fcnt:formFactory");

        // Check captcha response against ff captcha info
        if (form.hasProperty("displayCaptcha") && form.getProperty("displayCaptcha").getBoolean() &&
            JCRContentUtils.isNodeType(ff, "fcmix:captcha") && ff.getPropertyAsString("backendCaptchaApiKey") != null && !ff.getPropertyAsString("backendCaptchaApiKey").equals("") && SelvenoUserManagerService.isGuest(user)) {
            HttpResponse<JsonNode> json = Unirest.post(SettingsBean.getInstance().getProperty("recaptcha.verify.url"))
                    .field("response", response)
                    .field("secret", ff.getPropertyAsString("backendCaptchaApiKey"))
                    .asJson();

            JSONObject resp = ((JsonNode) json.getBody()).getObject();
            return resp.getBoolean("success");
        }

        return true;
    }

    /**
     * Turns each parameter into a list of strings. A string becomes one element, list items are
     * copied, and a map is re-serialized as a JSON string unless it holds only rendererName. Any
     * other non-null value uses toString, and null gives an empty list. For example,
     * {"n":"x","t":["a","b"],"k":3} gives n:[x], t:[a,b], k:[3].
     */
    private void populateFormMapResults(HashMap<String, Object> ParamsMap, Form form) {
        ObjectMapper mapper = new ObjectMapper();
        for (String key : ParamsMap.keySet()) {
            List<String> value = new ArrayList<String>();
            if (ParamsMap.get(key) instanceof String && !ParamsMap.get(key).equals("token")) {
                value.add((String) ParamsMap.get(key));
            } else if (ParamsMap.get(key) instanceof ArrayList) {
                for (String arrayListValue : (ArrayList<String>) ParamsMap.get(key)) {
                    value.add(arrayListValue);
                }
            } else if (ParamsMap.get(key) instanceof LinkedHashMap) {
                try {
                    Map map = (Map) ParamsMap.get(key);
                    // a map holding only the renderer name carries no submitted value
                    if (map.size() <= 1 && map.containsKey("rendererName")) {
                        continue;
                    }
                    value.add(mapper.writeValueAsString(map));
                } catch (JsonProcessingException e) {
                    // After a serialization failure, the key is still stored, with an empty list.
                    logger.error("Unable to serialize Json object. " + e.getMessage());
                }
            } else if (ParamsMap.get(key) != null) {
                value.add(ParamsMap.get(key).toString());
            }
            form.putMapResult(key, value);
        }
    }

    /**
     * Rebuilds the session, form and parameters from the raw arguments, so it works however far
     * performSubmit got. The token stays in the parameters because it is not removed here. It also
     * leaves the site field untouched. Returns null when the items do not parse, formDisplayId is
     * absent, the display has no submissionErrorMessage, the macro handler returns null, or a JSON
     * or repository error occurs.
     */
    private String getSubmissionErrorMessage(String formIdentifier, String language, String items, HttpServletRequest request) {
        String message = null;
        try {
            JCRSessionWrapper session = getLiveSession(language);
            JCRNodeWrapper node = session.getNodeByIdentifier(formIdentifier);
            JCRSiteNode site = ((JCRSiteNode) JCRContentUtils.getParentOfType(node, "jnt:virtualsite"));
            Form form = NodeToFormUtils.getForm(node, site);

            HashMap<String, Object> ParamsMap;
            try {
                ObjectMapper mapper = new ObjectMapper();
                MapType mapType = mapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class);
                ParamsMap = mapper.readValue(items, mapType);
                // The map result is filled before the display is checked, so the message's macros
                // can show the values the user submitted.
                populateFormMapResults(ParamsMap, form);
            } catch (IOException ex) {
                logger.error("Unable to deserialize json. " + ex.getMessage());
                return null;
            }
            if (ParamsMap.get("formDisplayId") == null) {
                return message;
            }
            String formDisplayId = ParamsMap.get("formDisplayId").toString();
            // The display node is loaded by the identifier taken from the submitted items.
            JCRNodeWrapper formDisplayNode = session.getNodeByIdentifier(formDisplayId);
            if (!formDisplayNode.hasProperty("submissionErrorMessage")) {
                return message;
            } else {
                MacroHandler macroHandler = new MacroHandler();
                try {
                    String newMessage = macroHandler
                            .handleTextUsingFormDisplay(session, request, "submissionErrorMessage", form.getMapResult());

                    if (newMessage != null) {
                        message = newMessage;
                    }
                } catch (JSONException ex) {
                    logger.error("Unable to format submission text. " + ex.getMessage());
                }
            }
        } catch (RepositoryException e) {
            logger.error("Failed to retriever submission error message", e.getMessage());
        }
        return message;
    }

    /**
     * Compares the language code string exactly as stored in jcr:language with the site's active
     * live languages; it uses the site set by the latest performSubmit on this instance.
     */
    private boolean localeIsActiveOnSite(String locale) {
        Set<String> locales = site.getActiveLiveLanguages();
        return locales.contains(locale);
    }
}
