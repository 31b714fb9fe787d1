package org.selveno.modules.formfactory.api.impl.live;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.modules.formfactory.api.model.StoredForm;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps partly filled forms for the current live user, as children of that user's node; the guest
 * account can neither store nor read them.
 */
public class FormStorage extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(FormStorage.class);

    public FormStorage(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    public Response storeForm(StoredForm storedForm, String locale) throws RepositoryException {
        JCRSessionWrapper session = getLiveSession(locale);
        SelvenoUser user = session.getUser();
        // Only the account named "guest" counts as anonymous; every other user may store forms.
        if (user.getName().equals("guest")) {
            return Response.status(Response.Status.UNAUTHORIZED).entity("{\"messsage\" : \"You are not an authorized user\"}").build();
        }
        JCRUserNode userNode = session.getUserNode();
        // The mixin is added on the first store so the user node can hold stored-form children;
        // later calls skip it.
        if (!JCRContentUtils.isNodeType(userNode, "fcmix:formStorage")) {
            userNode.addMixin("fcmix:formStorage");
        }
        // There is one stored form per form name: storing again reuses the node and overwrites
        // every property below.
        JCRNodeWrapper formNode = getOrCreateNode(userNode, storedForm.getFormName(), "fcnt:storedForm");
        if (!formNode.isNodeType("fcmix:extendedStoredForm")) {
            formNode.addMixin("fcmix:extendedStoredForm");
        }
        formNode.setProperty("formName", storedForm.getFormName());
        formNode.setProperty("uuid", storedForm.getUuid());
        formNode.setProperty("formSteps", storedForm.getFormSteps());
        formNode.setProperty("formStatus", storedForm.getFormStatus());
        formNode.setProperty("currentStep", storedForm.getCurrentStep());
        formNode.setProperty("affectedInputs", storedForm.getAffectedInputs());
        formNode.setProperty("stepMetaData", storedForm.getStepMetaData());
        formNode.setProperty("lastModified", storedForm.getLastModified());
        // Nothing is persisted until this save, so the mixins and properties are committed
        // together.
        session.save();
        return Response.status(Response.Status.OK).entity("{\"message\" : \"Form was saved under your profile\"}").build();
    }

    public JSONObject getPrefilledForm(String formId, String language) throws RepositoryException, JSONException, ParseException {
        JSONObject responseJson = new JSONObject();
        JSONObject form = new JSONObject();
        JCRSessionWrapper session = getLiveSession(language);
        SelvenoUser user = session.getUser();
        boolean authorized = !user.getName().equals("guest");
        responseJson.put("isAuthorized", authorized);
        // This is read before the authorization check, so an unknown formId fails for guests too.
        String formLastPublished = session.getNodeByUUID(formId).getPropertyAsString("j:lastPublished");
        if (authorized) {
            JCRNodeWrapper userNode = session.getUserNode();
            List<JCRNodeWrapper> savedForms = JCRContentUtils.getChildrenOfType(userNode, "fcnt:storedForm");
            for (JCRNodeWrapper savedForm : savedForms) {
                if (savedForm.getPropertyAsString("uuid").equals(formId)) {
                    String savedFormlastModified = savedForm.getPropertyAsString("jcr:lastModified");
                    // Both dates must match this pattern, with milliseconds and an offset, e.g.
                    // 2020-01-02T03:04:05.678+01:00, or parse throws ParseException.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                    // The saved copy is returned only if it was modified after the form was last
                    // published. Otherwise the form may have changed since, so the copy is deleted
                    // and "form" stays empty.
                    if (df.parse(formLastPublished).before(df.parse(savedFormlastModified))) {
                        form.put("formSteps", savedForm.getPropertyAsString("formSteps"));
                        // currentStep must hold an integer string or this throws
                        // NumberFormatException.
                        form.put("currentStep", Integer.parseInt(savedForm.getPropertyAsString("currentStep")));
                        form.put("formStatus", savedForm.getPropertyAsString("formStatus"));
                        form.put("affectedInputs", savedForm.getPropertyAsString("affectedInputs"));
                        form.put("stepMetaData", savedForm.getPropertyAsString("stepMetaData"));
                        form.put("lastModified", savedForm.getPropertyAsString("lastModified"));
                    } else {
                        savedForm.remove();
                        session.save();
                    }
                    // Only the first stored form with a matching uuid is considered.
                    break;
                }
            }
        }
        responseJson.put("form", form);
        return responseJson;
    }

    public Response removeForm(String uuid, String locale) throws RepositoryException {
        JCRSessionWrapper session = getLiveSession(locale);
        SelvenoUser user = session.getUser();
        if (user.getName().equals("guest")) {
            return Response.status(Response.Status.UNAUTHORIZED).entity("{\"messsage\" : \"You are not an authorized user\"}").build();
        }
        JCRUserNode userNode = session.getUserNode();
        List<JCRNodeWrapper> forms = JCRContentUtils.getChildrenOfType(userNode, "fcnt:storedForm");
        for (JCRNodeWrapper form : forms) {
            // Only the first match is removed. The save and the OK answer happen even when no form
            // matched.
            if (form.getPropertyAsString("uuid").equals(uuid)) {
                form.remove();
                break;
            }
        }
        session.save();
        return Response.status(Response.Status.OK).entity("{\"messsage\" : \"Form was removed\"}").build();
    }
}
