/*
 * Serves the live-side form REST endpoints. These cover file upload, submission, loading a form's
 * JSON (normal and preview), prefilled saved forms, the form skeleton, storing and removing a
 * user's saved form, and user info. The constructor builds one helper per concern from the
 * injected services. Because the class is a singleton, those helpers are shared by every request.
 * Each endpoint delegates to a helper. Where it catches RepositoryException, JSONException,
 * ParseException or IOException, it logs the failure and returns a 500 whose small JSON body holds
 * a fixed message rather than the exception detail.
 */
package org.selveno.modules.formfactory.api.subresources;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.impl.live.FormStorage;
import org.selveno.modules.formfactory.api.impl.live.FormSubmission;
import org.selveno.modules.formfactory.api.impl.live.LoadForm;
import org.selveno.modules.formfactory.api.impl.live.UploadFile;
import org.selveno.modules.formfactory.api.impl.live.UserInfo;
import org.selveno.modules.formfactory.api.model.ApiResponse;
import org.selveno.modules.formfactory.api.model.StoredForm;
import org.selveno.modules.formfactory.formserialization.models.Form;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest api used for form submission and file upload for the load of the live-edit js
 */

@Singleton
public class FormLive {

    private static final Logger logger = LoggerFactory.getLogger(FormLive.class);
    public static final String MAPPING = "live";
    /**
     * Each helper field is assigned only in the constructor and never reassigned, so all
     * concurrent requests go through the same helper instances.
     */
    private org.selveno.modules.formfactory.api.impl.live.FormSubmission formSubmission = null;
    private UploadFile uploadFile = null;
    private org.selveno.modules.formfactory.api.impl.live.LoadForm loadForm = null;
    private FormStorage formStorage;
    private UserInfo userInfo;

    /**
     * The injected JCRTemplate is handed to the submission, load, storage and user-info helpers.
     * The submission helper also gets the URL resolver factory and template manager, while the
     * upload helper is built with no arguments.
     */
    @Inject
    public FormLive(JCRTemplate jcrTemplate, URLResolverFactory urlResolverFactory, SelvenoTemplateManagerService selvenoTemplateManagerService) {
        formSubmission = new FormSubmission(jcrTemplate, urlResolverFactory, selvenoTemplateManagerService);
        uploadFile = new UploadFile();
        loadForm = new LoadForm(jcrTemplate);
        formStorage = new FormStorage(jcrTemplate);
        userInfo = new UserInfo(jcrTemplate);
    }

    /**
     * Rest Api to perform file upload
     */
    @POST()
    @Path("/fileupload/{formIdentifier}/{fieldName}/{fileName}/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public ApiResponse uploadFile(@PathParam("formIdentifier") String formIdentifier, @PathParam("fieldName") String fieldName, @PathParam("fileName") String fileName, @PathParam("type") String type, InputStream source) {
        // Passes the raw octet-stream body straight through together with the four path segments;
        // any error handling and the response content are left to performUpload.
        return uploadFile.performUpload(formIdentifier, fieldName, fileName, type, source);
    }

    /**
     * Rest Api to perform the form Submission
     */
    @POST()
    @Path("/{formIdentifier}/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response submitForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language, String items, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        // performSubmit takes the language before the form identifier, the reverse of the path
        // order. The JSON body arrives unparsed as the items string, and the servlet request and
        // response are forwarded for the helper's own use.
        return formSubmission.performSubmit(language, formIdentifier, items, request, response);
    }

    /**
     * Rest Api to load form json
     */
    @GET()
    @Path("/{formIdentifier}/{formDisplayIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJcrForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("formDisplayIdentifier") String formDisplayIdentifier, @PathParam("language") String language, @Context HttpServletRequest request) {
        try {
            // getSerializedForm takes language before formDisplayIdentifier, unlike the path
            // order. The form is serialized before the constraint check runs, so a
            // RepositoryException here returns the 500 without any constraint check.
            Form form = loadForm.getSerializedForm(formIdentifier, language, formDisplayIdentifier, request);
            // A non-null response from the constraint check replaces the form JSON entirely. A
            // null result means no constraint error and lets the serialized form be returned with
            // 200.
            Response resp = loadForm.checkForConstraintsError(request, formIdentifier, formDisplayIdentifier, language);
            if (resp != null) {
                return resp;
            }
            return Response.status(Response.Status.OK).entity(form.getJson()
            ).build();
        } catch (RepositoryException e) {
            // The message is logged alone first, then the full stack trace; the client only sees
            // the fixed error string below.
            logger.error("Cannot perform form's loading: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform form's loading\"}").build();
        }
    }

    /**
     * Rest Api to load form json for preview in live or edit
     */
    @GET()
    @Path("/preview/{formIdentifier}/{formDisplayIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJcrFormForPreview(@PathParam("formIdentifier") String formIdentifier, @PathParam("formDisplayIdentifier") String formDisplayIdentifier, @PathParam("language") String language) {
        try {
            // The preview path has no request parameter and skips the constraint check that
            // getJcrForm performs, so it always returns the serialized form when loading succeeds.
            Form form = loadForm.getSerializedFormForPreview(formIdentifier, formDisplayIdentifier, language);
            return Response.status(Response.Status.OK).entity(form.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's loading: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform form's loading\"}").build();
        }
    }

    /**
     * Returns the prefilled form object from storage as a string. Each of the three checked
     * exceptions maps to its own 500 message, with ParseException tied to parsing the form's last
     * published date.
     */
    @GET()
    @Path("/savedform/{formIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSavedForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language) {
        try {
            return Response.status(Response.Status.OK).entity(formStorage.getPrefilledForm(formIdentifier, language).toString()).build();
        } catch (JSONException e) {
            logger.error("Cannot create json: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not store retrieved form\"}").build();
        } catch (RepositoryException e) {
            logger.error("Could not retrieve prefilled form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not retrieve prefilled form\"}").build();
        } catch (ParseException e) {
            logger.error("Could not parse form's last published date." + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Could not parse form's last published date.\"}").build();
        }
    }

    @GET()
    @Path("/jsonformfiles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFormJSONTestFiles() {
        // Delegates entirely; the helper builds the whole Response, including its status.
        return loadForm.getFormJSONTestFiles();
    }

    @GET()
    @Path("/skeleton/{formIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getInputsLabelId(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language, @Context HttpServletRequest request) {
        try {
            // The skeleton comes back as an object and is turned into the body with toString; JSON
            // and repository failures both produce the same client message but are logged
            // differently.
            return Response.status(Response.Status.OK).entity(loadForm.getFormSkeleton(formIdentifier, language, request).toString()).build();
        } catch (JSONException e) {
            logger.error("Cannot create json: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot retrieve inputs information\"}").build();
        } catch (RepositoryException e) {
            logger.error("Cannot retrieve inputs information: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot retrieve inputs information\"}").build();
        }
    }


    @POST()
    @Path("/store/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response storeFormForUser(@PathParam("language") String language, String data) {
        // A new mapper is built per call. Unknown properties are ignored, so extra fields in the
        // body are dropped instead of failing the parse, e.g. a body with an added "foo" key still
        // maps to StoredForm.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        StoredForm sf;
        try {
            sf = mapper.readValue(data, StoredForm.class);

            // The storage helper builds the success response itself. A malformed body surfaces as
            // an IOException from readValue and is answered with a 500, not a 400.
            return formStorage.storeForm(sf, language);

        } catch (IOException e) {
            logger.error("Failed to parse passed StoredForm: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"messsage\" : \"Failed to process data in your request\"}").build();
        } catch (RepositoryException e) {
            logger.error("Failed to save form under user's node: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"messsage\" : \"Failed to add form to your user node\"}").build();
        }

    }

    @DELETE()
    @Path("/remove/{uuid}/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeForm(@PathParam("uuid") String uuid, @PathParam("language") String language) {
        try {
            // Only the uuid and language from the path are used; no request body is read even
            // though JSON is declared as consumed.
            return formStorage.removeForm(uuid, language);

        } catch (RepositoryException e) {
            logger.error("Failed to remove form under user's node: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"messsage\" : \"Failed to remove form\"}").build();
        }
    }


    @GET()
    @Path("/userinfo/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserInfo(@PathParam("language") String language) {

        try {
            // The helper returns the finished Response; only its repository and JSON failures are
            // turned into 500s here.
            return userInfo.userInfo(language);
        } catch (RepositoryException e) {
            logger.error("Failed to get user info: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"messsage\" : \"Failed to get user info\"}").build();
        } catch (JSONException e) {
            logger.error("Failed to create json object with user info: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"messsage\" : \"Failed to create json object with user info\"}").build();
        }
    }

}
