/*
 * Emails the submitted form values back to the address the submitter typed into a designated
 * field. It loads the form by the formId parameter and walks the fields of every step. It builds
 * an ordered label-to-value map, masking passwords and skipping excluded fields, and takes the
 * recipient from the field whose j:nodename matches the action's configured label. It then reads
 * sender, subject and body from the form display node, fills the subject and body from that map
 * through MacroHandler, and sends the mail. Each outcome is returned as a JSON answer inside an
 * ActionResult.
 */
package org.selveno.modules.forms.actions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.drools.core.util.StringUtils;
import org.selveno.bin.ActionResult;
import org.selveno.modules.forms.actions.models.Email;
import org.selveno.modules.forms.utils.MacroHandler;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.Messages;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on mailService, addMetaData, sendEmailWithoutTemplate and
 * createDisplayableFileUploadResult, none of which is defined in this class.
 */
public class SendEmailToSubmitterAction extends EmailAction {
    private static final Logger logger = LoggerFactory.getLogger(SendEmailToSubmitterAction.class);

    /**
     * Sends an email to the address entered in the submitter email field of the form,
     * using the email settings of the form display.
     */
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        // Declared outside the try so the RepositoryException handler can still pass it to its
        // message; it stays null until a field matches the submitter email label.
        String emailTo = null;
        // Insertion-ordered, so macros see fields step by step in child order; a field name met
        // again in a later step replaces the value but keeps its first position.
        Map<String, String> resultMap = new LinkedHashMap<String, String>();

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("send email action start");
            }

            // JSONObject.append wraps each value in an array, so every key ends up holding a
            // one-element array such as "status":["success"].
            JSONObject jsonAnswer = new JSONObject();

            if (mailService.isEnabled()) {
                // get formStructure
                JCRNodeWrapper formStructure = session.getNodeByIdentifier(parameters.get("formId").get(0));

                //get password fields
                List passwordInputsName = new LinkedList<String>();
                // Password definitions are gathered from all descendants of the form, and any step
                // field with one of those names is masked below.
                NodeIterator childrenOfTypePassword = JCRContentUtils.getDescendantNodes(formStructure, "fcnt:passwordDefinition");
                while (childrenOfTypePassword.hasNext()) {
                    JCRNodeWrapper node = (JCRNodeWrapper) childrenOfTypePassword.next();
                    passwordInputsName.add(node.getName());
                }
                // get form steps
                List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(formStructure, "fcnt:step");
                // get submitter email label from action properties
                JCRNodeWrapper actionNode = resource.getNode();
                // This label is compared against each field's j:nodename property, not against the
                // node name.
                String submitterEmailLabel = actionNode.getNode("submitterEmailInput").getPropertyAsString("jsonValue");

                // get exclude fields list from action properties
                List excludedFieldsList = null;
                // Without an excludedFields child the list stays null and no field is excluded.
                if (actionNode.hasNode("excludedFields")) {
                    JCRNodeWrapper excludedFieldsNode = actionNode.getNode("excludedFields");
                    Type type = new TypeToken<List<String>>() {
                    }.getType();
                    // The jsonValue must be a JSON array of strings, each either
                    // stepIdentifier_fieldName for one step or _fieldName for that name in any
                    // step; e.g. step abc, field email is excluded by "abc_email" or by "_email".
                    excludedFieldsList = new Gson().fromJson(excludedFieldsNode.getPropertyAsString("jsonValue"), type);
                }

                for (JCRNodeWrapper stepNode : stepsList) {
                    // Only direct children of each step are visited.
                    for (JCRNodeWrapper field : stepNode.getNodes()) {
                        // skip excluded fields, non definition nodes and fields without submitted value
                        if (excludedFieldsList != null && (excludedFieldsList.contains(stepNode.getIdentifier() + "_" + field.getName()) || excludedFieldsList.contains("_" + field.getName()))
                                || !field.isNodeType("fcmix:definition") || !parameters.containsKey(field.getName())) {
                            continue;
                        }

                        String label = field.getName();
                        List<String> strings = parameters.get(field.getName());
                        StringBuilder values = new StringBuilder("");
                        // hide password in result
                        if (passwordInputsName.contains(field.getName())) {
                            // A fixed ten asterisks regardless of the real length or number of
                            // values, so the map and the emailed text never carry the password.
                            values.append("**********");
                        } else {
                            for (String string : strings) {
                                // Multiple values are comma-joined without spaces, e.g.
                                // ["red","blue"] becomes red,blue.
                                if (values.length() > 0) {
                                    values.append(",");
                                }
                                // Removes only the first rendererName entry and one adjacent
                                // comma, e.g. {"rendererName":"x","b":2} becomes {"b":2}; values
                                // without that key pass through unchanged.
                                values.append(string.replaceFirst(",?\"rendererName\":\"[^\"]*\",?", ""));
                            }
                        }

                        //get submitter email value
                        if (field.getProperty("j:nodename").getString().equals(submitterEmailLabel)) {
                            // If several fields match the label, the last one visited wins, and a
                            // multi-valued field yields its comma-joined string.
                            emailTo = values.toString();
                        }

                        if (field.isNodeType("fcnt:fileUploadDefinition")) {
                            // File upload values go through the inherited formatter before being
                            // stored; other types are stored as joined.
                            resultMap.put(label, createDisplayableFileUploadResult(values.toString()));
                        } else {
                            resultMap.put(label, values.toString());
                        }

                    }
                }

                // get settings from display form node
                String formDisplayId = parameters.get("formDisplayId").get(0);
                // A blank formDisplayId ends the action with 412 after all fields have already
                // been read.
                if (StringUtils.isEmpty(formDisplayId)) {
                    String successMessage = Messages.getWithArgs("resources.forms-core", "fcnt_mailAction.missingFormDisplayId", renderContext.getUILocale(), emailTo);
                    jsonAnswer.append("actionName", "sendEmailToSubmitter");
                    jsonAnswer.append("code", HttpServletResponse.SC_PRECONDITION_FAILED);
                    jsonAnswer.append("message", successMessage);
                    jsonAnswer.append("redirectUrl", "");
                    jsonAnswer.append("status", "error");

                    if (logger.isDebugEnabled()) {
                        logger.debug("send email action end");
                    }
                    return new ActionResult(HttpServletResponse.SC_PRECONDITION_FAILED, null, jsonAnswer);
                }
                JCRNodeWrapper formDisplayNode = session.getNodeByIdentifier(formDisplayId);

                // check if formDisplay has the fcmix:sendEmailToSubmitter mixin (if formDisplay contains the needed parameters)
                boolean sendEmailToSubmitter = formDisplayNode.isNodeType("fcmix:sendEmailToSubmitter");
                // Without the mixin no mail is sent, yet the answer is 200 with status success.
                if (!sendEmailToSubmitter) {
                    String message = Messages.get("resources.forms-core", "fcmix_sendEmailToSubmitter.noConfiguration", renderContext.getUILocale());
                    jsonAnswer.append("actionName", "sendEmailToSubmitter");
                    jsonAnswer.append("code", HttpServletResponse.SC_OK);
                    jsonAnswer.append("message", message);
                    jsonAnswer.append("redirectUrl", "");
                    jsonAnswer.append("status", "success");
                    logger.info(message);
                    return new ActionResult(HttpServletResponse.SC_OK, null, jsonAnswer);
                }

                //configure new email
                Email email = new Email(emailTo);
                // Sender falls back to the mail service's configured from address when the display
                // node sets none.
                if (formDisplayNode.hasProperty("emailFrom")) {
                    email.setFrom(formDisplayNode.getPropertyAsString("emailFrom"));
                } else {
                    email.setFrom(mailService.getSettings().getFrom());
                }
                //handle macro in emailSubject and affect new text value to email
                MacroHandler mh = new MacroHandler();
                // Subject and body are both expanded from the same resultMap, so excluded fields
                // cannot appear in either and passwords appear only as asterisks.
                email.setSubject(mh.handleTextWithFormattedValuesUsingFormDisplay(req, formDisplayNode.getProperty("emailSubject").getValue().getString(), resultMap));
                //handle macro in emailMessage and affect new text value to email
                email.setBody(mh.handleTextWithFormattedValuesUsingFormDisplay(req, formDisplayNode.getProperty("emailMessage").getValue().getString(), resultMap));
                // Set Locale
                Locale locale = resource.getLocale();
                // The mail uses the resource locale, while the response messages use the UI locale
                // of the render context.
                email.setLocale(locale);
                //adds meta data to the email
                addMetaData(email, req);
                sendEmailWithoutTemplate(email);

                String successMessage = Messages.getWithArgs("resources.forms-core", "fcnt_mailAction.mailSent", renderContext.getUILocale(), emailTo);
                jsonAnswer.append("actionName", "sendEmailToSubmitter");
                jsonAnswer.append("code", HttpServletResponse.SC_CREATED);
                jsonAnswer.append("message", successMessage);
                jsonAnswer.append("redirectUrl", "");
                jsonAnswer.append("status", "success");

                if (logger.isDebugEnabled()) {
                    logger.debug("send email action end");
                }
                // The JSON body reports 201 while the ActionResult status is 200.
                return new ActionResult(HttpServletResponse.SC_OK, null, jsonAnswer);
            } else {
                String successMessage = Messages.getWithArgs("resources.forms-core", "fcnt_mailAction.mailSettingError", renderContext.getUILocale(), emailTo);
                jsonAnswer.append("actionName", "sendEmailToSubmitter");
                jsonAnswer.append("code", HttpServletResponse.SC_PRECONDITION_FAILED);
                jsonAnswer.append("message", successMessage);
                jsonAnswer.append("redirectUrl", "");
                jsonAnswer.append("status", "error");

                if (logger.isDebugEnabled()) {
                    logger.debug("send email action end");
                }
                return new ActionResult(HttpServletResponse.SC_PRECONDITION_FAILED, null, jsonAnswer);
            }


        } catch (RepositoryException e) {
            // Only RepositoryException is handled here; any other exception, such as the one from
            // an absent formId parameter, propagates out of doExecute.
            logger.error("Error during mail sending: " + e.getMessage(), e);

            String errorMessage = Messages.getWithArgs("resources.forms-core", "fcnt_mailAction.mailNotSent", renderContext.getUILocale(), emailTo);
            JSONObject jsonAnswer = new JSONObject();
            jsonAnswer.append("actionName", "sendEmailToSubmitter");
            jsonAnswer.append("status", "error");
            // Repository failures answer 304 with status error; emailTo is null if the failure
            // came before the submitter field was reached.
            jsonAnswer.append("code", HttpServletResponse.SC_NOT_MODIFIED);
            jsonAnswer.append("redirectUrl", "");
            jsonAnswer.append("message", errorMessage);

            if (logger.isDebugEnabled()) {
                logger.debug("send email action end");
            }
            return new ActionResult(HttpServletResponse.SC_NOT_MODIFIED, null, jsonAnswer);
        }

    }
}
