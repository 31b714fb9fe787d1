/*
 * Handles a form submission by collecting the submitted values of the fields defined in the form's
 * steps, taking the submitter's address from one configured field, and mailing the collected data
 * back to that address. doExecute reads the form node, its password fields and its steps from the
 * JCR session, builds an ordered map from label to value, then checks the form display node before
 * it composes and sends the Email. Each outcome is reported as a JSON answer with actionName,
 * code, message, redirectUrl and status. A RepositoryException raised anywhere in the flow becomes
 * a 304 error answer.
 */
package org.selveno.modules.formfactory.actions;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.tools.generic.DateTool;
import org.drools.core.util.StringUtils;
import org.selveno.bin.ActionResult;
import org.selveno.modules.formfactory.actions.models.Email;
import org.selveno.modules.formfactory.utils.MacroHandler;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.EncryptionUtils;
import org.selveno.utils.i18n.Messages;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses mailService, addMetaData and sendEmailWithoutTemplate inherited from EmailAction.
 */
public class SendEmailToSubmitterAction extends EmailAction {

    private static final Logger logger = LoggerFactory.getLogger(SendEmailToSubmitterAction.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {

        // Declared outside the try block so the catch block can still put the address, possibly
        // null, into its error message.
        String emailTo = null;
        // Insertion-ordered, so the mail lists fields in step and field order. A later field with
        // the same displayable label overwrites the earlier value but keeps the earlier position.
        Map<String, String> resultMap = new LinkedHashMap<>();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("send email action start");
            }
            JSONObject jsonAnswer = new JSONObject();
            // When mail is disabled the whole block is skipped, and the method falls through to
            // the mail-settings error answer at the end.
            if (mailService.isEnabled()) {
                // A missing formId key makes get(0) throw a NullPointerException. Only
                // RepositoryException is caught here, so that exception leaves doExecute.
                JCRNodeWrapper formStructure = session.getNodeByIdentifier(parameters.get("formId").get(0));

                // Holds the node names of every password definition anywhere under the form;
                // values of those fields are encrypted below instead of copied.
                List passwordInputsName = new LinkedList<>();
                NodeIterator childrenOfTypePassword = JCRContentUtils.getDescendantNodes(formStructure,
                                                                                        "fcnt:passwordDefinition");
                while (childrenOfTypePassword.hasNext()) {
                    JCRNodeWrapper node = (JCRNodeWrapper)childrenOfTypePassword.next();
                    passwordInputsName.add(node.getName());
                }

                String formTitle = formStructure.getProperty("jcr:title").getString();
                List<JCRNodeWrapper> stepsList = JCRContentUtils.getChildrenOfType(formStructure, "fcnt:step");

                JCRNodeWrapper actionNode = resource.getNode();
                // The jsonValue of the action's submitterEmailInput child names the field whose
                // value becomes the recipient address.
                String submitterEmailLabel = actionNode.getNode("submitterEmailInput").getPropertyAsString("jsonValue");

                for (JCRNodeWrapper stepNode : stepsList) {
                    // Only the direct child nodes of each step are examined.
                    for (JCRNodeWrapper field : stepNode.getNodes()) {
                        if (field.isNodeType("fcmix:definition")) {
                            // Fields with no submitted parameter are left out of the mail
                            // entirely.
                            if (parameters.containsKey(field.getName())) {
                                String label = field.getDisplayableName();
                                List<String> strings = parameters.get(field.getName());
                                StringBuilder values = new StringBuilder("");
                                // For a password field only the first submitted value is used, and
                                // it is stored encrypted.
                                if (passwordInputsName.contains(field.getName())) {
                                    values.append(EncryptionUtils.passwordBaseEncrypt(strings.get(0)));
                                } else {
                                    for (String string : strings) {
                                        if (values.length() > 0) {
                                            values.append(",");
                                        }

                                        // Multiple values are joined with commas, for example
                                        // ["a","b"] gives "a,b". The first "rendererName" entry
                                        // and its adjacent commas are removed, so
                                        // {"rendererName":"x","v":"1"} becomes {"v":"1"}.
                                        values.append(string.replaceFirst(",?\"rendererName\":\"[^\"]*\",?", ""));
                                    }
                                }

                                // The recipient is the joined value string. If several fields
                                // match, the last one iterated wins; if none match, emailTo stays
                                // null.
                                if (field.getPropertyAsString("j:nodename").equals(submitterEmailLabel)) {
                                    emailTo = values.toString();
                                }
                                resultMap.put(label, values.toString());
                            }
                        }
                    }
                }

                // An empty formDisplayId yields a 412 answer before the display node is read or
                // any mail is composed.
                String formDisplayId = parameters.get("formDisplayId").get(0);
                if (StringUtils.isEmpty(formDisplayId)) {
                    final String successMessage = Messages.getWithArgs("resources.form-factory-core",
                                                                       "fcnt_mailAction.missingFormDisplayId",
                                                                       renderContext.getUILocale(),
                                                                       new Object[] { emailTo });
                    // org.json's append wraps each value in a JSON array, so the client receives
                    // for example "status":["error"].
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
                // Without the fcmix:sendEmailToSubmitter mixin on the display node, the action
                // reports success with code 200 and sends nothing.
                boolean sendEmailToSubmitter = formDisplayNode.isNodeType("fcmix:sendEmailToSubmitter");
                if (!sendEmailToSubmitter) {
                    final String message = Messages.get("resources.form-factory-core",
                                                        "fcmix_sendEmailToSubmitter.noConfiguration",
                                                        renderContext.getUILocale());
                    jsonAnswer.append("actionName", "sendEmailToSubmitter");
                    jsonAnswer.append("code", HttpServletResponse.SC_OK);
                    jsonAnswer.append("message", message);
                    jsonAnswer.append("redirectUrl", "");
                    jsonAnswer.append("status", "success");
                    logger.info(message);
                    return new ActionResult(HttpServletResponse.SC_OK, null, jsonAnswer);
                }

                Email email = new Email(emailTo);
                // A sender set on the display node takes precedence over the mail service's
                // default sender.
                if (formDisplayNode.hasProperty("emailFrom")) {
                    email.setFrom(formDisplayNode.getPropertyAsString("emailFrom"));
                } else {
                    email.setFrom(mailService.getSettings().getFrom());
                }

                MacroHandler mh = new MacroHandler();
                // MacroHandler resolves the subject and body from the emailSubject and
                // emailMessage properties, using the request parameters.
                email.setSubject(mh.handleTextUsingFormDisplay(session, req, "emailSubject", parameters));
                email.setBody(mh.handleTextUsingFormDisplay(session, req, "emailMessage", parameters));

                final Locale locale = resource.getLocale();
                email.setLocale(locale);
                email.addBinding("formDatas", resultMap);
                // These bindings are added after setSubject and setBody, so they carry the already
                // processed text.
                email.addBinding("emailSubject", email.getSubject());
                email.addBinding("emailBodyMessage", email.getBody());
                // Falls back to the form node's displayable name when jcr:title is empty.
                email.addBinding("formName", StringUtils.isEmpty(formTitle) ? formStructure.getDisplayableName() : formTitle);
                email.addBinding("submitter", renderContext.getUser());
                email.addBinding("date", new DateTool());
                email.addBinding("submissionDate", Calendar.getInstance());
                email.addBinding("locale", locale);
                addMetaData(email, req);

                sendEmailWithoutTemplate(email);
                final String successMessage = Messages.getWithArgs("resources.form-factory-core",
                                                                   "fcnt_mailAction.mailSent",
                                                                   renderContext.getUILocale(),
                                                                   new Object[] { emailTo });
                jsonAnswer.append("actionName", "sendEmailToSubmitter");
                jsonAnswer.append("code", HttpServletResponse.SC_CREATED);
                jsonAnswer.append("message", successMessage);
                jsonAnswer.append("redirectUrl", "");
                jsonAnswer.append("status", "success");
                if (logger.isDebugEnabled()) {
                    logger.debug("send email action end");
                }
                return new ActionResult(HttpServletResponse.SC_OK, null, jsonAnswer);
            }
            // Reached only when the mail service is disabled.
            final String successMessage = Messages.getWithArgs("resources.form-factory-core", "fcnt_mailAction.mailSettingError", renderContext.getUILocale(),
                    new Object[]{ emailTo });
            jsonAnswer.append("actionName", "sendEmailToSubmitter");
            jsonAnswer.append("code", HttpServletResponse.SC_PRECONDITION_FAILED);
            jsonAnswer.append("message", successMessage);
            jsonAnswer.append("redirectUrl", "");
            jsonAnswer.append("status", "error");
            if (logger.isDebugEnabled()) {
                logger.debug("send email action end");
            }
            return new ActionResult(HttpServletResponse.SC_PRECONDITION_FAILED, null, jsonAnswer);
        } catch (RepositoryException e) {
            // Any JCR failure, including a missing form or display node, lands here and is
            // answered with 304.
            logger.error("Error during mail sending: " + e.getMessage(), e);
            final String errorMessage = Messages.getWithArgs("resources.form-factory-core",
                                                             "fcnt_mailAction.mailNotSent",
                                                             renderContext.getUILocale(),
                                                             new Object[] { emailTo });
            // A fresh JSONObject is needed because the one built in the try block is out of scope
            // here.
            JSONObject jsonAnswer = new JSONObject();
            jsonAnswer.append("actionName", "sendEmailToSubmitter");
            jsonAnswer.append("status", "error");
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
