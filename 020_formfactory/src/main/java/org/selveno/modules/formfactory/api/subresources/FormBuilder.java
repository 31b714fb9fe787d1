/*
 * Exposes the form builder's operations as HTTP endpoints that produce JSON. Each endpoint passes
 * its path parameters and raw request body to one helper object, then turns the result, or a
 * checked exception, into a Response with a status code and a small JSON message. All helpers are
 * built once in the injected constructor and share the same JCRTemplate, plus whichever platform
 * services each one needs. Because the class is a @Singleton, the same helper instances serve
 * every request. No endpoint needs to be called before another; each call stands alone.
 */
package org.selveno.modules.formfactory.api.subresources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.formfactory.api.impl.builder.CreateForm;
import org.selveno.modules.formfactory.api.impl.builder.DeleteForm;
import org.selveno.modules.formfactory.api.impl.builder.DuplicateForm;
import org.selveno.modules.formfactory.api.impl.builder.EmailTemplate;
import org.selveno.modules.formfactory.api.impl.builder.ExportForm;
import org.selveno.modules.formfactory.api.impl.builder.FFModules;
import org.selveno.modules.formfactory.api.impl.builder.FormList;
import org.selveno.modules.formfactory.api.impl.builder.FormPublication;
import org.selveno.modules.formfactory.api.impl.builder.GetDefinitions;
import org.selveno.modules.formfactory.api.impl.builder.ImportForm;
import org.selveno.modules.formfactory.api.impl.builder.LoadForm;
import org.selveno.modules.formfactory.api.impl.builder.SaveForm;
import org.selveno.modules.formfactory.api.impl.builder.StartWorkflow;
import org.selveno.modules.formfactory.api.impl.builder.Themes;
import org.selveno.modules.formfactory.api.model.ApiResponse;
import org.selveno.modules.formfactory.formserialization.models.Form;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.services.render.RenderService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.workflow.WorkflowService;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FormBuilder allows to perform actions with a form from the Form Builder
 */
@Singleton
public class FormBuilder {

    /**
     * A single logger for the class. Most repository failures are logged twice: once with only the
     * message, then again with the full stack trace.
     */
    private static final Logger logger = LoggerFactory.getLogger(FormBuilder.class);
    public static final String MAPPING = "builder";

    /**
     * Each helper is set only in the constructor. Some helpers serve more than one endpoint:
     * deleteForm serves delete, mark-for-deletion and undelete; createForm serves creation and the
     * name check; loadForm serves loading and copying; formPublication serves publish and
     * unpublish.
     */
    private DeleteForm deleteForm;
    private CreateForm createForm;
    private FormList formList;
    private DuplicateForm duplicateForm;
    private FormPublication formPublication;
    private SaveForm saveForm;
    private ExportForm exportForm;
    private ImportForm importForm;
    private LoadForm loadForm;
    private StartWorkflow startWorkflow;
    private GetDefinitions getDefinitions;
    private Themes themes;
    private EmailTemplate emailTemplate;
    private FFModules ffModules;

    /**
     * The constructor is private, so instances come only from the injector. It hands each helper
     * the JCRTemplate plus only the services that helper takes. With a singleton scope, these
     * helpers are shared by concurrent requests.
     */
    @Inject
    private FormBuilder(JCRTemplate jcrTemplate, JCRPublicationService publicationService, ImportExportService importExportService,
                        WorkflowService workflowService, PublicationHelper publicationHelper, SelvenoTemplateManagerService templateManagerService,
                        RenderService renderService) {
        createForm = new CreateForm(jcrTemplate);
        formList = new FormList(jcrTemplate, workflowService, publicationService);
        deleteForm = new DeleteForm(jcrTemplate);
        duplicateForm = new DuplicateForm(jcrTemplate);
        formPublication = new FormPublication(jcrTemplate);
        importForm = new ImportForm(jcrTemplate, importExportService);
        saveForm = new SaveForm(jcrTemplate);
        exportForm = new ExportForm(jcrTemplate, importExportService);
        loadForm = new LoadForm(jcrTemplate, templateManagerService);
        startWorkflow = new StartWorkflow(jcrTemplate, workflowService, publicationService, publicationHelper);
        getDefinitions = new GetDefinitions(jcrTemplate, templateManagerService);
        themes = new Themes(jcrTemplate, renderService);
        emailTemplate = new EmailTemplate(jcrTemplate, templateManagerService);
        ffModules = new FFModules(jcrTemplate, templateManagerService);
    }

    /**
     * Returns the serialized list from formList unchanged as the body of a 200 response. Only a
     * RepositoryException is caught here.
     */
    @GET
    @Path("/formslist/{mainResourceIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFormList(@PathParam("mainResourceIdentifier") String mainResourceIdentifier,
                                @PathParam("language") String language) {
        try {
            String serializedFormsList = formList.getForms(language, mainResourceIdentifier);
            // StringUtils.isEmpty is true for both null and "", so either result is reported as a
            // 500 with a fixed JSON error body instead of an empty 200.
            if (StringUtils.isEmpty(serializedFormsList)) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Failed to get form's list!\"}").build();
            }
            return Response.status(Response.Status.OK).entity(serializedFormsList).build();
        } catch (RepositoryException e) {
            logger.error("Cannot get form's list: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot get form's list\"}").build();
        }
    }

    /**
     * Loads one form in the given language and returns its JSON. A RepositoryException gives a 500
     * whose body includes the exception message.
     */
    @GET
    @Path("/form/{formIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getForm(@PathParam("formIdentifier") String formIdentifier,
                            @PathParam("language") String language) {
        try {
            Form formToLoad = loadForm.getForm(formIdentifier, language);
            return Response.status(Response.Status.OK).entity(formToLoad.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's loading " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            // Unlike the other endpoints, this error body is a Map rather than a literal string.
            // How it turns into JSON depends on the entity provider registered for
            // application/json.
            Map<String, String> error = new HashMap<>();
            error.put("error", "Cannot perform form's loading due to: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
        }
    }

    /**
     * Creates a form in the target site from the raw JSON body. The created Form's JSON is
     * returned, so the client gets back what was stored.
     */
    @POST
    @Path("/form/{language}/targetsite/{siteIdentifier}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createForm(@PathParam("language") String language,
                               @PathParam("siteIdentifier") String siteIdentifier,
                               String data) {
        // A null or empty body is rejected with 400 before the helper is called. The body here is
        // plain text ("No data"), not JSON.
        if (StringUtils.isEmpty(data)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("No data").build();
        }

        try {
            // performCreation receives the language, the site identifier and the body string
            // unparsed, so parsing happens inside the helper.
            Form newForm = createForm.performCreation(language, siteIdentifier, data);
            return Response.status(Response.Status.OK).entity(newForm.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform creation of the form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform creation of the form\"}").build();
        } catch (IOException e) {
            logger.error("Cannot parse json data: " + e.getMessage(), data);
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot parse json data\"}").build();
        }
    }

    /**
     * Saves an edited form. The path's formIdentifier is not passed on: performSave receives only
     * the language and the raw body.
     */
    @PUT
    @Path("/form/{formIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateForm(@PathParam("formIdentifier") String formIdentifier,
                               @PathParam("language") String language,
                               String data) {
        if (StringUtils.isEmpty(data)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("No data").build();
        }

        try {
            // The returned Form is serialized with getJson and sent back, so the client sees the
            // saved state.
            Form form = saveForm.performSave(language, data);
            return Response.status(Response.Status.OK).entity(form.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's saving: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform form's saving\"}").build();
        } catch (IOException e) {
            // A parse failure logs the offending body at error level, but logs the stack trace
            // only when debug is on. It answers 400, because the input was bad.
            logger.error("Cannot parse json data : {}", data);
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"Cannot parse json data\"}").build();
        }
    }

    /**
     * Deletes a form. performDelete returns a message; that message becomes the 200 body as-is.
     */
    @DELETE
    @Path("/delete/{formIdentifier}/{language}/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteForm(@PathParam("formIdentifier") String formIdentifier,
                               @PathParam("language") String language) {

        try {
            String message = deleteForm.performDelete(formIdentifier, language);
            // An empty or null message is read as a refusal and answered with 403, saying a
            // published form cannot be deleted.
            if (StringUtils.isEmpty(message)) {
                return Response.status(Response.Status.FORBIDDEN).entity("{\"error\":\"Could not delete published form.\"}").build();
            }
            return Response.status(Response.Status.OK).entity(message).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's deletion: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform form's deletion\"}").build();
        }
    }

    /**
     * The helper builds the whole Response itself. This method only adds handling for a
     * RepositoryException.
     */
    @PUT
    @Path("/markfordeletion/{formIdentifier}/{language}/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response markForDeletion(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language) {

        try {
            return deleteForm.markToDeleteForm(formIdentifier, language);
        } catch (RepositoryException e) {
            logger.error("Unable to mark form for deletion: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
        }
        // This is reached only after the catch block runs, because the try block always returns.
        // It sends a 500 with a fixed JSON error.
        return
                Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("{\"error\": \"Unable to mark form for deletion.\"}").build();
    }

    /**
     * Same pattern as markForDeletion: the helper's Response is returned directly. A
     * RepositoryException falls through to the 500 below.
     */
    @PUT
    @Path("/undelete/{formIdentifier}/{language}/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response undeleteForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language) {

        try {
            return deleteForm.performUndeletion(formIdentifier, language);
        } catch (RepositoryException e) {
            logger.error("Unable to restore form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
        }
        return
                Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("{\"error\": \"Unable to perform undeletion.\"}").build();
    }

    /**
     * Duplicates a form using parameters from the JSON body. Whatever performFormDuplication
     * returns is sent as the 200 body.
     */
    @POST
    @Path("/duplicateform/{formIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response duplicateForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language, String data) {

        try {
            // The empty-body check sits inside the try block. It still returns 400 before any
            // repository work starts.
            if (StringUtils.isEmpty(data)) {
                return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"No data.\"}").build();
            }
            return Response.status(Response.Status.OK).entity(duplicateForm.performFormDuplication(formIdentifier, language, data)).build();
        } catch (RepositoryException e) {
            logger.error("Unable to duplicate form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\": \"An error occurred during form duplication.\"}").build();
        } catch (JSONException e) {
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\": \"Unable to parse json data.\"}").build();
        } catch (BadRequestException e) {
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\": \"Parameters passed were malformed.\"}").build();
        }
    }

    /**
     * Exports forms as a zip download. The body must be a JSON object whose formIdentifiers key
     * holds a list of identifiers. For example, {"formIdentifiers":["a","b"]} has two entries and
     * takes the multi-form path; {"formIdentifiers":["a"]} takes the single-form path.
     */
    @POST
    @Path("/exportforms/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response exportForm(@PathParam("language") String language, String data, @Context HttpServletRequest request) {
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe and
        // this resource is a singleton. The pattern uses dashes and underscores only, so the
        // result can go into the download file name.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd__HH-mm");
        String dateTime = df.format(new Date(System.currentTimeMillis()));

        try {
            // Jackson reads the body into a HashMap of String to raw ArrayList. Invalid JSON
            // throws a JsonProcessingException, which is an IOException and so lands in the 400
            // branch below. If the formIdentifiers key is missing, get returns null; the size call
            // then throws, and the generic catch turns that into a 500.
            ObjectMapper objectMapper = new ObjectMapper();
            HashMap<String, ArrayList> parameters = null;
            MapType mapType = objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, ArrayList.class);
            parameters = objectMapper.readValue(data, mapType);
            ArrayList<String> formIdentifiersList = parameters.get("formIdentifiers");

            Response.ResponseBuilder response;
            File exportedZipFile;

            // An empty identifier list gives 400 without calling the exporter.
            if (formIdentifiersList.size() == 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"No data.\"}").build();
            }

            // With two or more identifiers, all forms go into one zip. Its file name is
            // "ExportedForms" followed by the timestamp above.
            if (formIdentifiersList.size() > 1) {
                exportedZipFile = exportForm.exportFormsToZip(formIdentifiersList, language);
                // If the exporter returns no file, the response is a bare 500 from serverError,
                // with no body.
                if (exportedZipFile != null) {
                    response = Response.ok(exportedZipFile);
                    response.type("application/zip").header("Content-Disposition", "attachment; filename=" + "ExportedForms" + dateTime + ".zip");
                } else {
                    response = Response.serverError();
                }
                return response.build();
            }

            // With exactly one identifier, the exporter returns a map. The "file" entry holds the
            // zip and the "fileName" entry holds the base name used in Content-Disposition.
            Map<String, Object> map = exportForm.exportFormToZip(formIdentifiersList.get(0), language);
            exportedZipFile = (File) map.get("file");
            if (exportedZipFile != null) {
                response = Response.ok(exportedZipFile);
                response.type("application/zip").header("Content-Disposition", "attachment; filename=" + map.get("fileName") + ".zip");
            } else {
                response = Response.serverError();
            }
            // The response is built first. Then the finally block registers the zip for deletion,
            // which happens when the JVM exits, not when the response has been sent.
            try {
                return response.build();
            } finally {
                FileUtils.forceDeleteOnExit(exportedZipFile);
            }
        } catch (IOException e) {
            logger.error("InputOutput error.");
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"Error occurred while exporting form\"}").build();
        } catch (RepositoryException e) {
            logger.error("Error while exporting form. " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\": \"Form could not be exported\"}").build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form could not be exported\"}").build();
        }
    }

    /**
     * Imports forms from a raw byte stream uploaded as application/octet-stream into the given
     * site. performImport returns nothing that is used here; success is assumed whenever it does
     * not throw.
     */
    @POST
    @Path("/importforms/{siteIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response importForm(@PathParam("siteIdentifier") String siteIdentifier, @PathParam("language") String language,
                               InputStream source) {
        // StringUtils.isEmpty catches a null or empty site id. It is checked before any of the
        // stream is read.
        if (StringUtils.isEmpty(siteIdentifier)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"Invalid site id.\"}").build();
        }
        try {
            importForm.performImport(siteIdentifier, language, source);
        } catch (RepositoryException e) {
            logger.error("Error during import process. " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"Unable to complete import process.\"}").build();
        } catch (IOException e) {
            // An IOException is logged as a failure to create the temporary file, with only its
            // message. The client gets 400.
            logger.error("Failed to create tmp file: " + e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"File could not be uploaded\"}").build();
        }
        return Response.status(Response.Status.OK).entity("{\"success\": \"Import successfully completed.\"}").build();
    }

    /**
     * Asks createForm whether a form name is already used in this language. The helper's
     * JSONObject is sent back as its string form.
     */
    @POST
    @Path("/checkformnameavailability/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response checkFormNameAvailability(@PathParam("language") String language, String data) {

        if (StringUtils.isEmpty(data)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"No data\"}").build();
        }

        try {
            JSONObject jsonAnswer = createForm.checkIfFormNameExists(language, data);
            return Response.status(Response.Status.OK).entity(jsonAnswer.toString()).build();
        } catch (RepositoryException e) {
            logger.error("Failed to check form name availability: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform request\"}").build();
        } catch (JSONException e) {
            logger.error("Cannot parse json data : {}", data);
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"" + e.getMessage() + "\"}").build();
        }

    }

    @PUT
    @Path("/formstartworkflow/{byPass}/{formIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public ApiResponse publishForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language,
                                   @PathParam("byPass") boolean byPass) {
        if (byPass) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Publishes a form in the given language. This overload takes two parameters; JAX-RS picks
     * between the two publishForm methods by their different paths, not by signature.
     */
    @PUT
    @Path("/publishform/{formId}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response publishForm(@PathParam("formId") String formId, @PathParam("language") String language) {
        try {
            formPublication.publishForm(formId, language);
            return Response.status(Response.Status.OK).entity("{\"success\": \"Form has been published!\"}").build();
        } catch (RepositoryException e) {
            logger.error("Failed to publish form: {}", e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form failed to publish.\"}").build();
        } catch (SchedulerException e) {
            logger.error("Failed to publish form", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form failed to publish.\"}").build();
        }
    }

    /**
     * The path segment named formId is bound to formIdentifier. Failures are handled the same way
     * as in publishing.
     */
    @PUT
    @Path("/unpublish/{formId}/{language}/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response unpublishForm(@PathParam("formId") String formIdentifier, @PathParam("language") String language) {

        try {
            formPublication.unpublishForm(formIdentifier, language);
            return Response.status(Response.Status.OK).entity("{\"success\": \"Form has been unpublished!\"}").build();
        } catch (RepositoryException e) {
            logger.error("Failed to unpublish form: {}", e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form failed to unpublish.\"}").build();
        } catch (SchedulerException e) {
            logger.error("Failed to unpublish form", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form failed to unpublish.\"}").build();
        }
    }

    /**
     * Starts the publication workflow on a form. A JCR failure and a GWTSelvenoServiceException
     * give different 500 messages, so the client can tell which step failed.
     */
    @PUT
    @Path("/workflowonform/{formId}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response startWorkflow(@PathParam("formId") String formId, @PathParam("language") String language) {
        try {
            startWorkflow.startWorkflow(formId, language);
            return Response.status(Response.Status.OK).entity("{\"success\": \"Workflow has been started!\"}").build();
        } catch (RepositoryException e) {
            logger.error("Unable to start workflow: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form failed to do operation in JCR.\"}").build();
        } catch (GWTSelvenoServiceException e) {
            logger.error("Failed to call publicationHelper: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"Form failed to call publicationHelper.\"}").build();
        }
    }

    /**
     * Copies a form under newName, taken from the URL path. The string that getFormCopy returns is
     * sent as the 200 body unchanged.
     */
    @POST
    @Path("/copyform/{formId}/{language}/{newName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyForm(@PathParam("formId") String formId,
                             @PathParam("language") String language,
                             @PathParam("newName") String newName) {
        try {
            String form = loadForm.getFormCopy(formId, language, newName);
            return Response.status(Response.Status.OK).entity(form).build();
        } catch (RepositoryException e) {
            logger.error("Unable to do copy form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\": \"JCR operation failed!\"}").build();
        }
    }

    /**
     * Returns the serialized definitions of the kind named by typeOfDefinition for the main
     * resource and language. The serializer's output is sent unchanged.
     */
    @GET
    @Path("/definitionslist/{typeOfDefinition}/{mainResourceId}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefinitions(@PathParam("typeOfDefinition") String typeOfDefinition, @PathParam("mainResourceId") String mainResourceId, @PathParam("language") String language) {
        try {
            return Response.status(Response.Status.OK).entity(getDefinitions.serialize(typeOfDefinition, mainResourceId, language)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve [" + typeOfDefinition + "] definitions " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform request\"}").build();

        } catch (JsonProcessingException e) {
            logger.error("Failed to process json when retrieving [" + typeOfDefinition + "] definitions");
            logger.error("Encountered JSON Processing Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform request\"}").build();

        }
    }

    /**
     * Lists the themes available for the given main resource. The helper's result is sent
     * unchanged as the 200 body.
     */
    @GET
    @Path("/themes/{mainResourceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getThemes(@PathParam("mainResourceId") String mainResourceId) {
        try {
            return Response.status(Response.Status.OK).entity(themes.getListOfThemes(mainResourceId)).build();

        } catch (RepositoryException e) {
            logger.error("Failed to retrieve list of available themes: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    /**
     * Lists the email templates found for the named module. A RepositoryException gives a 500 with
     * a generic message.
     */
    @GET
    @Path("/email/{moduleName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEmailTemplate(@PathParam("moduleName") String moduleName) {
        try {
            return Response.status(Response.Status.OK).entity(emailTemplate.getListOfEmailTemplate(moduleName)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve list of email templates: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    /**
     * Lists the names returned by getDependantModuleNames for the site. A RepositoryException
     * gives a 500 with a generic message.
     */
    @GET
    @Path("/modules/{siteIdentifier}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFFModules(@PathParam("siteIdentifier") String siteIdentifier) {
        try {
            return Response.status(Response.Status.OK).entity(ffModules.getDependantModuleNames(siteIdentifier)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve list of FF modules: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }
}
