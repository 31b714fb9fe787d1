package org.selveno.modules.forms.api.subresources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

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

import org.selveno.modules.forms.api.impl.live.FormStorage;
import org.selveno.modules.forms.api.impl.live.FormSubmission;
import org.selveno.modules.forms.api.impl.live.LoadForm;
import org.selveno.modules.forms.api.impl.live.UploadFile;
import org.selveno.modules.forms.api.impl.live.UserInfo;
import org.selveno.modules.forms.api.model.ApiResponse;
import org.selveno.modules.forms.api.model.StoredForm;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single shared instance. The helpers below are built once and then used by all requests.
 */
@Singleton
public class FormLive {
    private static final Logger logger = LoggerFactory.getLogger(FormLive.class);
    public static final String MAPPING = "live";
    private FormSubmission formSubmission = null;
    private UploadFile uploadFile = null;
    private LoadForm loadForm = null;
    private FormStorage formStorage;
    private UserInfo userInfo;

    /**
     * Each helper is created once from the injected services, and each of them gets the same
     * JCRTemplate.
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
     * To perform a file upload.
     *
     * @param formIdentifier  UUID or path of the function containing the form.
     * @param fieldName       Name of the field which is going to be uploaded.
     * @param fileName        The original file name of the file to upload.
     * @param type            The mime type of the file to upload.
     * @param source          InputStream of the file we want to upload.
     * @return
     * 		ApiResponse object containing what the CallMap should display to the user.
     * @throws IOException
     *         if the form is unknown or if no temporary folder is specified in selveno.properties.
     */
    @POST
    @Path("/fileupload/{formIdentifier}/{fieldName}/{fileName}/{type}")
    @Produces(APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public ApiResponse uploadFile(
            @PathParam ("formIdentifier") String formIdentifier,
            @PathParam("fieldName") String fieldName,
            @PathParam("fileName") String fileName,
            @PathParam("type") String type,
            InputStream source) throws IOException {
        // An IOException is not caught here. It propagates to the JAX-RS runtime.
        return uploadFile.performUpload(formIdentifier, fieldName, fileName, type, source);
    }

    /**
     * Form submission on live mode.
     *
     * @param formIdentifier  UUID or path of the function containing the form.
     * @param language        Designate which language version we want.
     * @param items           All items of the form in string format.
     * @param request         The servlet request we are processing.
     * @param response        The servlet response we are going to return.
     * @return
     * 		A Response object mostly used by the UI part.
     */
    @POST
    @Path("/{formIdentifier}/{language}")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public Response submitForm(
            @PathParam ("formIdentifier") String formIdentifier,
            @PathParam ("language") String language,
            String items,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) {
        // The helper takes language before formIdentifier, which is the reverse of the path order.
        return formSubmission.performSubmit(language, formIdentifier, items, request, response);
    }

    /**
     * For getting the form in a serialized mode ready to be used by the client
     * width a JSON response.
     *
     * @param formIdentifier         Identifier of the function containing the form, either
     *                               as path or UUID.
     * @param formDisplayIdentifier  Either one of the modes (week, month, year,
     *                               day) or an identifier of the function containing the
     *                               FormDisplay to use.
     * @param language               Designate which language version we want.
     * @param request                Servlet request info to retrieve details on the current user.
     * @return
     *        A response object containing components to process the
     *        form on the client side. If success, 200 with the form data else 500
     */
    @GET
    @Path("/{formIdentifier}/{formDisplayIdentifier}/{language}")
    @Produces(APPLICATION_JSON)
    public Response getJcrForm(
            @PathParam("formIdentifier") String formIdentifier,
            @PathParam("formDisplayIdentifier") String formDisplayIdentifier,
            @PathParam("language") String language,
            @Context HttpServletRequest request) {
        try {
            // The form is loaded before the constraint check, so a loading failure gives a 500
            // even when a constraint would also reject the request.
            final Form form = loadForm.getSerializedForm(formIdentifier, language, formDisplayIdentifier, request);
            // if there is a mode constraint
            final Response resp = loadForm.checkForConstraintsError(request, formIdentifier, formDisplayIdentifier, language);
            // A non-null response means a mode constraint blocked access. It is returned unchanged
            // and the loaded form is discarded.
            if (resp != null) {
                return resp;
            }
            return Response.status(Response.Status.OK).entity(form.getJson()).build();
        } catch (RepositoryException e) {
            // Message and stack trace go to the log only. The client receives a fixed JSON error
            // body.
            logger.error("Cannot perform form's loading: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform form's loading\"}").build();
        }
    }

    /**
     * For getting the form in a serialized mode ready to be used by the client
     * width a JSON response.
     *
     * @param formIdentifier    Identifier of the function containing the form, either
     *                          as path or UUID.
     * @param formDisplayIdentifier  Either one of the modes (week, month, year,
     *                          day) or an identifier of the function containing the
     *                          FormDisplay to use.
     * @param language          Designate which language version we want.
     * @return
     *        A response object containing components to process the
     *        form on the client side.
     */
    @GET
    @Path("/preview/{formIdentifier}/{formDisplayIdentifier}/{language}")
    @Produces(APPLICATION_JSON)
    public Response getJcrFormForPreview(
            @PathParam("formIdentifier") String formIdentifier,
            @PathParam("formDisplayIdentifier") String formDisplayIdentifier,
            @PathParam("language") String language) {
        try {
            // Preview takes no request, so no user details are used and no constraint check is
            // made.
            final Form form = loadForm.getSerializedFormForPreview(formIdentifier, formDisplayIdentifier, language);
            return  Response.status(Response.Status.OK).entity(form.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's loading: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform form's loading\"}").build();
        }
    }

    
    /**
     * Retrieve form from user data
     * @param formIdentifier
     * 		Form identifier the user wants to query
     * @param language
     *		Language for which user wants result
     * @return
     * 		Return form saved for user
     */
    @GET
    @Path("/savedform/{formIdentifier}/{language}")
    @Produces(APPLICATION_JSON)
    public Response getSavedForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language) {
        try {
            // The prefilled form comes back as a JSON string. Each of the three failure types maps
            // to a 500 with its own message.
            return Response.status(Response.Status.OK).entity(formStorage.getPrefilledForm(formIdentifier, language)
                .toString())
                .build();
        } catch (JSONException e) {
            logger.error("Cannot create json: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Could not store retrieved form\"}")
                    .build();
        } catch (RepositoryException e) {
            logger.error("Could not retrieve prefilled form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Could not retrieve prefilled form\"}")
                    .build();
        } catch (ParseException e) {
            // A ParseException here comes from reading the form's last published date.
            logger.error("Could not parse form's last published date." + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Could not parse form's last published date.\"}")
                    .build();
        }
    }

    /**
     * Returns all test files in json format for the serialization of forms
     *
     * @return
     * 		a response object containing the file(s).
     */
    @GET
    @Path("/jsonformfiles")
    @Produces(APPLICATION_JSON)
    public Response getFormJSONTestFiles()
    {
        // The response is built entirely by LoadForm and returned unchanged.
        return loadForm.getFormJSONTestFiles();
    }

    /**
     * Get the elements that will allow to display per name o id the form.
     *
     * @param formIdentifier  Identifier of the function containing the form, either
     *                        as path or UUID.
	 * @param language
	 *            The language of the site
	 * @return a response object containing components to process the
	 *         form on the client side.
	 */
	@GET
	@Path("/skeleton/{formIdentifier}/{language}")
	@Produces(APPLICATION_JSON)
	public Response getInputsLabelId(@PathParam("formIdentifier") String formIdentifier,
			@PathParam("language") String language, @Context HttpServletRequest request) {
		try {
			// The skeleton lets the client look up inputs by name or id. JSON and repository
			// failures give the same 500 body.
			return 	Response.status(Response.Status.OK).entity(
				loadForm.getFormSkeleton(formIdentifier, language, request).toString()).build();
		} catch (JSONException e) {
			logger.error("Cannot create json: " + e.getMessage());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot retrieve inputs information\"}").build();
		} catch (RepositoryException e) {
            logger.error("Cannot retrieve inputs information: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot retrieve inputs information\"}").build();
		}
	}
	
	/**
	 * Store form data for user.
	 * 
	 * @param language
	 * 		Language in which the form is stored.
	 * @param data
	 * 		The form data to store.
	 * @return
	 * 		ApiResponse In case of success return StoredForm as json, else error message.
	 */
	@POST
	@Path("/store/{language}")
	@Consumes(APPLICATION_JSON)
	public Response storeFormForUser(@PathParam("language") String language, String data) {
		// A new mapper is made per call, so its configuration does not affect other requests.
		final ObjectMapper mapper = new ObjectMapper();
		// Unknown properties in the body are ignored, so extra client fields do not make parsing
		// fail.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		StoredForm sf;
		try {
			sf = mapper.readValue(data, StoredForm.class);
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
	
	/**
	 * Remove the form with the provided identifier
	 * @param uuid
	 * 		Identifier of the form to remove
	 * @param language
	 * 		Language of the form the user wants to remove.
	 * @return
	 * 		Response object containing info concerning the removal.
	 */
	@DELETE
	@Path("/remove/{uuid}/{language}")
	@Consumes(APPLICATION_JSON)
	public Response removeForm(@PathParam("uuid") String uuid, @PathParam("language") String language) {
        try {
            // The outcome and its status come from FormStorage. Only repository errors are turned
            // into a 500 here.
            return formStorage.removeForm(uuid, language);
        } catch (RepositoryException e) {
            logger.error("Failed to remove form under user's node: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"messsage\" : \"Failed to remove form\"}").build();
		}
	}

    /**
     * Get information about the requesting user.
     * @return
     *  Response object containing author and editor information.
     */
    @GET
    @Path("/userinfo/{language}")
    @Produces(APPLICATION_JSON)
    public Response getUserInfo(@PathParam("language") String language) {
        try {
            // The response is built by UserInfo. Repository and JSON failures each map to a 500
            // with their own message.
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
