/*
 * Turns form nodes into serialized Form models for rendering. The live version reads the live
 * workspace, sets the form's building language as fallback locale and stores a CSRF token through
 * Tokenizer. The preview version reads the default workspace and creates no token. Both versions
 * normalise fieldsets and then let addFormControls apply button settings from a form display node.
 * The class also delegates submission-constraint checks to SubmissionConstraintsManager. It lists
 * the JSON test data files shipped in the forms-core template package and reduces a form to a
 * skeleton of steps and their inputs.
 */
package org.selveno.modules.forms.api.impl.live;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.api.impl.live.submissionconstraints.BasicConstraintsList;
import org.selveno.modules.forms.api.impl.live.submissionconstraints.SubmissionConstraintsManager;
import org.selveno.modules.forms.formserialization.NodeToFormUtils;
import org.selveno.modules.forms.formserialization.models.Field;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.modules.forms.formserialization.models.FormControls;
import org.selveno.modules.forms.formserialization.models.Step;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(LoadForm.class);

    public LoadForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * Resolves the form and display nodes in the live session and returns whatever response the
     * constraints manager builds from them and the request.
     */
    public Response checkForConstraintsError(HttpServletRequest request, String formIdentifier, String formDisplayId, String language) throws RepositoryException {
        JCRSessionWrapper liveSession = getLiveSession(language);
        JCRNodeWrapper currentFormNode = liveSession.getNodeByIdentifier(formIdentifier);
        JCRNodeWrapper formDisplay = liveSession.getNodeByIdentifier(formDisplayId);
        SubmissionConstraintsManager manager = new SubmissionConstraintsManager(new BasicConstraintsList());
        return manager.canSubmit(request, liveSession, currentFormNode, formDisplay, false);
    }

    public Form getSerializedForm(String formIdentifier, String language, String formDisplayId, HttpServletRequest request) throws RepositoryException {
        final JCRSessionWrapper liveSession = getLiveSession(language);
        final JCRNodeWrapper currentFormNode = liveSession.getNodeByIdentifier(formIdentifier);
        // The site passed to the serializer is the nearest ancestor of type jnt:virtualsite, cast
        // to JCRSiteNode.
        final Form form = NodeToFormUtils.getForm(currentFormNode, (JCRSiteNode) JCRContentUtils.getParentOfType(currentFormNode, "jnt:virtualsite"));
        // Set only after the form has been read, so it affects later reads through this session,
        // such as the display node read in addFormControls.
        liveSession.setFallbackLocale(LanguageCodeConverters.languageCodeToLocale(form.getBuildingLang()));
        form.normalizeFieldsets();
        addFormControls(formDisplayId, liveSession, form);
        // Stores the session-side hash under formDisplayId and puts the raw token on the form;
        // this needs the HTTP session from the request.
        new Tokenizer().generateToken(request, form, formDisplayId);
        return form;
    }

    public Form getSerializedFormForPreview(String formIdentifier, String formDisplayId, String language) throws RepositoryException {
        // The path value "nodisplay" is turned into null so that addFormControls skips the display
        // lookup entirely.
        formDisplayId = formDisplayId.equals("nodisplay") ? null : formDisplayId;
        final JCRSessionWrapper defaultSession = getDefaultSession(language);
        final JCRNodeWrapper currentFormNode = defaultSession.getNodeByIdentifier(formIdentifier);
        final Form form = NodeToFormUtils.getForm(currentFormNode, (JCRSiteNode) JCRContentUtils.getParentOfType(currentFormNode, "jnt:virtualsite"));
        form.normalizeFieldsets();
        addFormControls(formDisplayId, defaultSession, form);
        return form;
    }

    /**
     * Sets controls only when a display id is given and that node carries the fcmix:customButtons
     * mixin; otherwise the form's controls are left untouched. The two hide flags default to false
     * when absent, while missing labels are simply left unset on the new FormControls.
     */
    public void addFormControls(String formDisplayId, JCRSessionWrapper session, Form form) throws RepositoryException {
        if (formDisplayId != null) {
            JCRNodeWrapper formDisplay = session.getNodeByIdentifier(formDisplayId);
            if (formDisplay.isNodeType("fcmix:customButtons")) {
                FormControls formControls = new FormControls();
                if (formDisplay.hasProperty("hideReset")) {
                    formControls.setHideReset(formDisplay.getProperty("hideReset").getBoolean());
                } else {
                    formControls.setHideReset(Boolean.FALSE);
                }
                if (formDisplay.hasProperty("hidePrevious")) {
                    formControls.setHidePrevious(formDisplay.getProperty("hidePrevious").getBoolean());
                } else {
                    formControls.setHidePrevious(Boolean.FALSE);
                }
                if (formDisplay.hasProperty("submitLabel")) {
                    formControls.setSubmitLabel(formDisplay.getPropertyAsString("submitLabel"));
                }
                if (formDisplay.hasProperty("previousLabel")) {
                    formControls.setPreviousLabel(formDisplay.getPropertyAsString("previousLabel"));
                }
                if (formDisplay.hasProperty("nextLabel")) {
                    formControls.setNextLabel(formDisplay.getPropertyAsString("nextLabel"));
                }
                if (formDisplay.hasProperty("resetLabel")) {
                    formControls.setResetLabel(formDisplay.getPropertyAsString("resetLabel"));
                }
                form.setControls(formControls);
            }
        }
    }

    /**
     * Answers {"files": [{filePath, fileName}, ...]} for every regular file below the testdata
     * folder, descending into subfolders.
     */
    public Response getFormJSONTestFiles() {
        JSONObject obj = new JSONObject();
        JSONArray files = new JSONArray();
        File folder = null;
        SelvenoTemplateManagerService templateManagerService = (SelvenoTemplateManagerService) SpringContextSingleton.getBean("SelvenoTemplateManagerService");
        try {
            // File(URI) throws IllegalArgumentException when the resource URI is not a plain file
            // URI, so both failure paths end in a 500 response.
            folder = new File(templateManagerService.getTemplatePackageById("forms-core").getResource("javascript/angular/components/formrendering/testdata").getURI());
        } catch (IOException e) {
            logger.error("could not find test files data", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        } catch (IllegalArgumentException e) {
            logger.error("could not find test files data", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // listFiles returns null when the path is not a readable directory, which is reported as a
        // 500 response instead of being iterated.
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null) {
            logger.error("could not list test files data in {}", folder);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // A JSON failure is only logged; the response is still 200, possibly without the "files"
        // key.
        try {
            populateArray(listOfFiles, files);
            obj.put("files", files);
        } catch (JSONException e) {
            logger.error("could not populate list of tests files data", e);
        }
        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }

    /**
     * Recurses depth-first and appends to the shared array. A file at ".../testdata/sub/a.json"
     * yields filePath "sub/a.json" and fileName "a.json".
     */
    private void populateArray(File[] listOfFiles, JSONArray files) throws JSONException {
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
                JSONObject o = new JSONObject();
                o.put("filePath", StringUtils.substringAfter(listOfFiles[i].getPath(), "testdata/"));
                o.put("fileName", listOfFiles[i].getName());
                files.put(o);
            } else if (listOfFiles[i].isDirectory()) {
                populateArray(listOfFiles[i].listFiles(), files);
            }
        }
    }

    /**
     * Produces {formIdentifier: {stepLabel: [{inputId, label}, ...]}}. Because it goes through
     * getSerializedForm with a null display id, it also stores a token in the session under that
     * null key.
     */
    public JSONObject getFormSkeleton(String formIdentifier, String language, HttpServletRequest request) throws RepositoryException, JSONException {
        Form form = getSerializedForm(formIdentifier, language, null, request);

        JSONObject jsonAnswer = new JSONObject();
        HashMap<String, ArrayList> steps = new HashMap<String, ArrayList>();

        for (Step step : form.getSteps()) {
            // Collect information about inputs.

            ArrayList<HashMap<String, String>> stepEntry = new ArrayList<HashMap<String, String>>();

            for (Field input : step.getInputs()) {
                HashMap<String, String> inputInformation = new HashMap<String, String>();
                inputInformation.put("inputId", input.getName());
                inputInformation.put("label", input.getLabel());

                stepEntry.add(inputInformation);

            }
            // Steps are keyed by label, so a later step with the same label replaces the earlier
            // one's list.
            steps.put(step.getLabel(), stepEntry);
        }
        // org.json wraps the HashMap as a nested JSON object, and put returns jsonAnswer itself.
        return jsonAnswer.put(formIdentifier, steps);
    }
}
