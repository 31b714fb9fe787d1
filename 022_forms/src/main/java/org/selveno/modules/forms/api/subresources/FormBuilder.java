/*
 * Exposes the form builder as JAX-RS HTTP endpoints under one singleton resource: listing,
 * loading, creating, saving, deleting, duplicating, exporting, importing, publishing and granting
 * access to forms, plus lookups for themes, email templates, modules, definitions and users. The
 * constructor builds one helper object per concern, all sharing the same injected JCRTemplate, and
 * nearly every endpoint reads path parameters and the request body, hands them to one of those
 * helpers and turns the result into a Response. Checked exceptions from the repository, JSON
 * parsing, Quartz or the publication helper are caught in each handler and mapped to a 400, 403 or
 * 500 status with a small JSON error body. Handlers keep no per-request state in fields, so the
 * shared helpers and mapper are the only state that concurrent requests see.
 */
package org.selveno.modules.forms.api.subresources;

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
import org.selveno.modules.forms.api.impl.builder.CreateForm;
import org.selveno.modules.forms.api.impl.builder.DeleteForm;
import org.selveno.modules.forms.api.impl.builder.DuplicateForm;
import org.selveno.modules.forms.api.impl.builder.EmailTemplate;
import org.selveno.modules.forms.api.impl.builder.ExportForm;
import org.selveno.modules.forms.api.impl.builder.FFModules;
import org.selveno.modules.forms.api.impl.builder.FormList;
import org.selveno.modules.forms.api.impl.builder.FormPublication;
import org.selveno.modules.forms.api.impl.builder.FormRoleManager;
import org.selveno.modules.forms.api.impl.builder.GetDefinitions;
import org.selveno.modules.forms.api.impl.builder.ImportForm;
import org.selveno.modules.forms.api.impl.builder.LoadForm;
import org.selveno.modules.forms.api.impl.builder.SaveForm;
import org.selveno.modules.forms.api.impl.builder.StartWorkflow;
import org.selveno.modules.forms.api.impl.builder.Themes;
import org.selveno.modules.forms.api.impl.builder.UsersAndGroups;
import org.selveno.modules.forms.api.model.ApiResponse;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.services.render.RenderService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.settings.SettingsBean;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With a single instance, the helper objects and the ObjectMapper below are created once and used
 * by every concurrent request.
 */
@Singleton
public class FormBuilder {

    /**
     * Most handlers log twice on failure: a short message with the exception text, then the full
     * stack trace.
     */
    private static final Logger logger = LoggerFactory.getLogger(FormBuilder.class);

    public static final String MAPPING = "builder";

    /**
     * Each helper is created once in the constructor and never reassigned, so they behave as final
     * collaborators for the resource's lifetime.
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
    private Themes themes;
    private EmailTemplate emailTemplate;
    private FFModules ffModules;
    private GetDefinitions getDefinitions;
    private FormRoleManager formRoleManager;
    private UsersAndGroups usersAndGroups;
    /**
     * Used only by getFormNeedPublication to serialize the available workflows; exportForm creates
     * its own local mapper instead.
     */
    private ObjectMapper objectMapper;

    /**
     * The injection framework calls this private constructor and supplies every service; each
     * helper gets only the subset it needs, e.g. WorkflowService goes to FormList and
     * StartWorkflow, ImportExportService to ImportForm and ExportForm.
     */
    @Inject
    private FormBuilder(JCRTemplate jcrTemplate, JCRPublicationService publicationService,
                        ImportExportService importExportService,
                        WorkflowService workflowService, PublicationHelper publicationHelper,
                        SelvenoTemplateManagerService templateManagerService,
                        RenderService renderService, SelvenoUserManagerService userManagerService,
                        SelvenoGroupManagerService groupManagerService, SettingsBean settingsBean) {
        // No helper takes another helper as an argument, so the order of these constructions does
        // not affect the wiring.
        this.createForm = new CreateForm(jcrTemplate, settingsBean);
        this.formList = new FormList(jcrTemplate, workflowService, publicationService);
        this.deleteForm = new DeleteForm(jcrTemplate);
        this.duplicateForm = new DuplicateForm(jcrTemplate);
        this.formPublication = new FormPublication(jcrTemplate);
        this.importForm = new ImportForm(jcrTemplate, importExportService, settingsBean);
        this.saveForm = new SaveForm(jcrTemplate, settingsBean);
        this.exportForm = new ExportForm(jcrTemplate, importExportService);
        this.loadForm = new LoadForm(jcrTemplate);
        this.startWorkflow = new StartWorkflow(jcrTemplate, workflowService, publicationService, publicationHelper);
        this.themes = new Themes(jcrTemplate, renderService);
        this.emailTemplate = new EmailTemplate(jcrTemplate, templateManagerService);
        this.ffModules = new FFModules(jcrTemplate, templateManagerService);
        this.getDefinitions = new GetDefinitions(jcrTemplate, templateManagerService);
        this.formRoleManager = new FormRoleManager(jcrTemplate);
        this.usersAndGroups = new UsersAndGroups(jcrTemplate, userManagerService, groupManagerService);

        this.objectMapper = new ObjectMapper();
    }

    /**
     * usage: @POST + @Produces("application/json") + @Consumes ("application/json")
     *
     * @param data = {"draw": 1,"start": 10,"length": 10, "order":[{"column": 1, "dir": "asc"}], "search": {"value" : "aaa"}}
     * @return the serialized forms list built by {@link FormList}
     */
    @POST
    @Path("/formslist/{mainResourceIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getFormList(@PathParam("mainResourceIdentifier") String mainResourceIdentifier,
                                @PathParam("language") String language,
                                String data) {
        // Request body follows the paging shape in the Javadoc; a missing key or wrong type raises
        // JSONException, which is answered with 500.
        try {
            JSONObject params = new JSONObject(data);
            // Only the first entry of the "order" array is read, so multi-column sorting is
            // reduced to one column; an empty array throws and yields 500.
            JSONObject order = params.getJSONArray("order").getJSONObject(0);
            // Arguments are passed in a fixed order; with the Javadoc sample this is draw 1, start
            // 10, length 10, column 1, dir "asc", search "aaa".
            String serializedFormsList = formList.getForms(language, mainResourceIdentifier, params.getInt("draw"),
                    params.getInt("start"), params.getInt("length"),
                    order.getInt("column"), order.getString("dir"),
                    params.getJSONObject("search").getString("value"));
            // An empty or null serialized list is treated as a failure rather than an empty
            // result, so the client gets 500 instead of 200.
            if (StringUtils.isEmpty(serializedFormsList)) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                        entity("{\"error\":\"Failed to get form's list!\"}").build();
            }

            return Response.status(Response.Status.OK).entity(serializedFormsList).build();
        } catch (RepositoryException | JSONException  e) {
            // The same two log lines cover both repository and JSON parse failures, so the stack
            // trace is what tells them apart.
            logger.error("Cannot get form's list: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\":\"Cannot get form's list\"}").build();
        }
    }

    @POST
    @Path("/formNeedPublication/{mainResourceIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getFormNeedPublication(@PathParam("mainResourceIdentifier") String mainResourceIdentifier,
                                @PathParam("language") String language) {
        // Two separate repository reads happen per request: the boolean flag first, then the
        // workflow list, each using the same identifier and language.
        try {
            boolean needPublication = formList.doFormNeedPublication(mainResourceIdentifier, language);

            // The body is assembled by hand: the boolean is inserted as a JSON literal and only
            // the workflow list goes through Jackson, giving e.g. {"needPublication":true,
            // "availableWorkflows":[...]}.
            return Response.status(Response.Status.OK).entity("{\"needPublication\":" + needPublication +
                    ", \"availableWorkflows\":" + objectMapper.writeValueAsString(formList.getAvailableWorkflows(mainResourceIdentifier, language)) + "}").build();
        } catch (RepositoryException | JsonProcessingException e) {
            logger.error("Cannot get need publication info's: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\":\"Cannot get need publication info.\"}").build();
        }
    }

    /**
     * usage: @GET + @Produces({MediaType.APPLICATION_JSON}).
     * E.g. /form/mainResourceId/en
     *
     * @param formIdentifier the form identifier
     * @param language       the current language.
     * @return the form's json
     */
    @GET
    @Path("/form/{formIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getForm(@PathParam("formIdentifier") String formIdentifier,
                            @PathParam("language") String language) {
        // The Form helper returns an object whose getJson() already holds the serialized form, so
        // it is sent as-is.
        try {
            Form formToLoad = loadForm.getForm(formIdentifier, language);
            return Response.status(Response.Status.OK).entity(formToLoad.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's loading " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            // Unlike the other handlers, the error entity here is a Map rather than a JSON string,
            // so its encoding depends on the registered JSON message body writer, and it carries
            // the exception text.
            Map<String, String> error = new HashMap<>();
            error.put("error", "Cannot perform form's loading due to: " + e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error).build();
        }

    }

    /**
     * usage: @POST + @Produces("application/json") + @Consumes ("application/json")
     *
     * @param language       the current language
     * @param siteIdentifier the target site identifier
     * @param data           the form data as json
     * @return the created {@link Form}'s json
     */
    @POST
    @Path("/form/{language}/targetsite/{siteIdentifier}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createForm(@PathParam("language") String language,
                               @PathParam("siteIdentifier") String siteIdentifier,
                               String data) {

        // Both null and empty bodies are rejected with 400; this reply is plain text "No data",
        // not a JSON object.
        if (StringUtils.isEmpty(data)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("No data").build();
        }

        try {
            // The target site comes from the path and the form content from the raw JSON body;
            // CreateForm does both parsing and node creation.
            Form newForm = createForm.performCreation(language, siteIdentifier, data);
            return Response.status(Response.Status.OK).entity(newForm.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform creation of the form: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\":\"Cannot perform creation of the form\"}").build();

        } catch (IOException e) {
            logger.error("Cannot parse json data: " + e.getMessage(), data);
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\":\"Cannot parse json data\"}").build();
        }
    }

    /**
     * Saves the form from the given json data.
     *
     * @return form's representation
     */
    @PUT
    @Path("/form/{formIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateForm(@PathParam("formIdentifier") String formIdentifier,
                               @PathParam("language") String language,
                               String data) {
        // Null or empty body is rejected before any repository work, with the same plain-text
        // reply as createForm.
        if (StringUtils.isEmpty(data)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("No data").build();
        }

        try {
            // The form identifier from the path is used only in this log line; performSave
            // receives only language and body, so the body determines which form is written.
            logger.info("Saving form {}", formIdentifier);
            Form form = saveForm.performSave(language, data);

            return Response.status(Response.Status.OK).entity(form.getJson()).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's saving: {}", e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\":\"Cannot perform form's saving\"}").build();
        } catch (IOException e) {
            logger.error("Cannot parse json data : {}", data);
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"Cannot parse json data\"}")
                    .build();
        }
    }

    /**
     * @param formIdentifier the node identifier
     * @param language       the node language used to delete the right node
     * @return the deletion message, or FORBIDDEN when no message was returned
     */
    @DELETE
    @Path("/delete/{formIdentifier}/{language}/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language
    ) {
        try {
            // An empty or null message from DeleteForm is read as a refusal, which this handler
            // reports as 403 for a published form; any non-empty message is returned verbatim with
            // 200.
            String message = deleteForm.performDelete(formIdentifier, language);
            if (StringUtils.isEmpty(message)) {
                return Response.status(Response.Status.FORBIDDEN).entity("{\"error\":\"Could not delete published form.\"}")
                        .build();
            }
            return Response.status(Response.Status.OK).entity(message).build();
        } catch (RepositoryException e) {
            logger.error("Cannot perform form's deletion: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\":\"Cannot perform form's deletion\"}").build();
        }
    }

    @PUT
    @Path("/markfordeletion/{formIdentifier}/{language}/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response markForDeletion(@PathParam("formIdentifier") String formIdentifier,
                                    @PathParam("language") String language) {
        try {
            // DeleteForm builds the whole Response itself, so status and body for success and
            // refusal are decided there; only repository failures are mapped here.
            return deleteForm.markToDeleteForm(formIdentifier, language);
        } catch (RepositoryException e) {
            logger.error("Unable to mark form for deletion: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Unable to mark form for deletion.\"}").build();
        }
    }

    @PUT
    @Path("/undelete/{formIdentifier}/{language}/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response undeleteForm(@PathParam("formIdentifier") String formIdentifier,
                                 @PathParam("language") String language) {
        try {
            // Same split as markForDeletion: DeleteForm chooses the Response, and this handler
            // only converts RepositoryException into 500.
            return deleteForm.performUndeletion(formIdentifier, language);
        } catch (RepositoryException e) {
            logger.error("Unable to restore form: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\": \"Unable to perform undeletion.\"}").build();
        }
    }

    @POST
    @Path("/duplicateform/{formIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response duplicateForm(@PathParam("formIdentifier") String formIdentifier,
                                  @PathParam("language") String language,
                                  String data) {
        try {
            // The empty-body check sits inside the try, but it returns before any call that could
            // throw.
            if (StringUtils.isEmpty(data)) {
                return Response.status(Response.Status.BAD_REQUEST).
                        entity("{\"error\": \"No data.\"}").build();
            }
            // Whatever DuplicateForm returns is used as the entity directly, with no null or empty
            // check.
            return Response.status(Response.Status.OK).
                    entity(duplicateForm.performFormDuplication(formIdentifier, language, data)).build();
        } catch (RepositoryException e) {
            logger.error("Unable to duplicate form: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\": \"An error occurred during form duplication.\"}").build();
        } catch (JSONException e) {
            // The guard tests debug level but logs at error level, so these stack traces appear
            // only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).
                    entity("{\"error\": \"Unable to parse json data.\"}").build();
        } catch (BadRequestException e) {
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).
                    entity("{\"error\": \"Parameters passed were malformed.\"}").build();
        }
    }

    @POST
    @Path("/exportforms/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response exportForm(@PathParam("language") String language, String data, @Context HttpServletRequest request) {
        // Minute-precision timestamp with hyphens instead of colons, so it can be embedded in the
        // download file name used by the multi-form branch.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd__HH-mm");
        String dateTime = df.format(new Date(System.currentTimeMillis()));
        try {
            // This local mapper hides the field of the same name within this method.
            ObjectMapper objectMapper = new ObjectMapper();
            HashMap<String, ArrayList> parameters = null;
            // The body must be a JSON object whose values are arrays, such as
            // {"formIdentifiers":["id1","id2"]}; a parse failure throws an IOException subtype and
            // is answered with 400.
            MapType mapType = objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, ArrayList.class);
            parameters = objectMapper.readValue(data, mapType);
            // If the key is absent the list is null, the size() call below throws, and the
            // catch-all at the end turns that into 500 without logging.
            final ArrayList<String> formIdentifiersList = parameters.get("formIdentifiers");
            // The list size picks the path: 0 gives 400, 2 or more gives one combined zip via
            // exportFormsToZip, and exactly 1 goes through exportFormToZip, which also supplies
            // the file name.
            if (formIdentifiersList.size() == 0) {
                return Response.status(Response.Status.BAD_REQUEST).
                        entity("{\"error\": \"No data.\"}").build();
            } else if (formIdentifiersList.size() > 1) {
                File exportedZipFile = exportForm.exportFormsToZip(formIdentifiersList, language);
                final Response.ResponseBuilder response;
                // A null file means the export produced nothing, answered with a bare 500 that has
                // no error body.
                if (exportedZipFile != null) {
                    response = Response.ok(exportedZipFile);
                    response.type("application/zip");
                    // Multi-form downloads get a fixed prefix plus the timestamp, e.g.
                    // "ExportedForms" + dateTime + ".zip".
                    response.header("Content-Disposition", "attachment; filename=" + "ExportedForms" + dateTime + ".zip");
                } else {
                    response = Response.serverError();
                }
                return response.build();
            } else {
                // The single-form export returns a map carrying the file under "file" and its base
                // name under "fileName".
                Map<String, Object> map = exportForm.exportFormToZip(formIdentifiersList.get(0), language);

                File exportedZipFile = (File) map.get("file");
                final Response.ResponseBuilder response;
                if (exportedZipFile != null) {
                    response = Response.ok(exportedZipFile);
                    response.type("application/zip");
                    response.header("Content-Disposition", "attachment; filename=" + map.get("fileName") + ".zip");
                } else {
                    response = Response.serverError();
                }
                // The entity is the File itself and is only written to the client after this
                // method returns, so the file is kept and deletion is deferred to JVM exit instead
                // of happening now; only this single-form branch schedules it.
                try {
                    return response.build();
                } finally {
                    FileUtils.forceDeleteOnExit(exportedZipFile);
                }
            }

        } catch (IOException e) {
            logger.error("InputOutput error.");
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
            return Response.status(Response.Status.BAD_REQUEST).
                    entity("{\"error\": \"Error occurred while exporting form\"}").build();
        } catch (RepositoryException e) {
            logger.error("Error while exporting form. " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.BAD_REQUEST).
                    entity("{\"error\": \"Form could not be exported\"}").build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form could not be exported\"}").build();
        }

    }

    @POST
    @Path("/importforms/{siteIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response importForm(@PathParam("siteIdentifier") String siteIdentifier, @PathParam("language") String language,
                               InputStream source) {
        // The site identifier is checked before the stream is touched; the language is passed on
        // without checks.
        if (StringUtils.isEmpty(siteIdentifier)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"Invalid site id.\"}").build();
        }
        try {
            // The uploaded octet stream goes straight to ImportForm; success is reported only if
            // this call returns without throwing.
            importForm.performImport(siteIdentifier, language, source);
        } catch (RepositoryException e) {
            logger.error("Error during import process. " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\":\"Unable to complete import process.\"}").build();
        } catch (IOException e) {
            logger.error("Failed to create tmp file: " + e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\":\"File could not be uploaded\"}").build();
        }
        return Response.status(Response.Status.OK).entity("{\"success\": \"Import successfully completed.\"}").build();
    }

    /**
     * @param language the current language
     * @param data     the form name data as json
     * @return the json answer of the form name availability check
     */
    @POST
    @Path("/checkformnameavailability/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Response checkFormNameAvailability(@PathParam("language") String language, String data) {
        // Null or empty body gets a JSON 400 here, unlike createForm's plain-text reply.
        if (StringUtils.isEmpty(data)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"No data\"}").build();
        }
        try {
            // CreateForm parses the body and builds the availability answer; its JSONObject is
            // returned as a string with 200.
            JSONObject jsonAnswer = createForm.checkIfFormNameExists(language, data);
            return Response.status(Response.Status.OK).entity(jsonAnswer.toString()).build();
        } catch (RepositoryException e) {
            logger.error("Failed to check form name availability: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        } catch (JSONException e) {
            logger.error("Cannot parse json data : {}", data);
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage(), e);
            }
            // The JSON parser's exception message is inserted between quotes in the error body, so
            // the client sees the parse error text.
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"error\":\"" + e.getMessage() + "\"}")
                    .build();
        }
    }

    /**
     * Not implemented: always returns null.
     *
     * @param formIdentifier the node identifier
     * @param language the current language
     * @param byPass whether the workflow should be bypassed
     * @return null
     */
    @PUT
    @Path("/formstartworkflow/{byPass}/{formIdentifier}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    public ApiResponse publishForm(@PathParam("formIdentifier") String formIdentifier, @PathParam("language") String language, @PathParam("byPass") boolean byPass) {
        // Both branches return null, and a null return from a JAX-RS resource method is sent as
        // 204 No Content; no helper is called, including the StartWorkflow helper.
        if(byPass)
            return null;
        return null;
    }

    /**
     * Overloads the method name above; the two are told apart only by their paths.
     */
    @PUT
    @Path("/publishform/{formId}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response publishForm(@PathParam("formId") String formId, @PathParam("language") String language) {
        try {
            // Failures from the repository and from Quartz scheduling are both reported to the
            // client with the same 500 message.
            formPublication.publishForm(formId,language);
            return Response.status(Response.Status.OK).entity("{\"success\": \"Form has been published!\"}").build();
        } catch (RepositoryException e) {
            logger.error("Failed to publish form: {}", e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form failed to publish.\"}").build();
        } catch (SchedulerException e) {
            logger.error("Failed to publish form", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form failed to publish.\"}").build();
        }
    }

    /**
     * The path parameter named formId is bound to the formIdentifier argument here.
     */
    @PUT
    @Path("/unpublish/{formId}/{language}/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response unpublishForm(@PathParam("formId") String formIdentifier, @PathParam("language") String language) {
        try {
            // Mirrors publishForm: the same two exception types, each mapped to 500 with one
            // shared message.
            formPublication.unpublishForm(formIdentifier, language);
            return Response.status(Response.Status.OK).entity("{\"success\": \"Form has been unpublished!\"}").build();
        } catch (RepositoryException e) {
            logger.error("Failed to unpublish form: {}", e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form failed to unpublish.\"}").build();
        } catch (SchedulerException e) {
            logger.error("Failed to unpublish form", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form failed to unpublish.\"}").build();
        }
    }

    @PUT
    @Path("/workflowonform/{formId}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response startWorkflow(@PathParam("formId") String formId, @PathParam("language") String language) {
        try {
            // Runs through StartWorkflow, which has the workflow, publication service and
            // publication helper; failures of the helper arrive as GWTSelvenoServiceException.
            startWorkflow.startWorkflow(formId, language);
            return Response.status(Response.Status.OK).entity("{\"success\": \"Workflow has been started!\"}").build();
        } catch (RepositoryException e) {
            logger.error("Unable to start workflow: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form failed to do operation in JCR.\"}").build();
        } catch (GWTSelvenoServiceException e) {
            logger.error("Failed to call publicationHelper: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"Form failed to call publicationHelper.\"}").build();
        }
    }

    @POST
    @Path("/copyform/{formId}/{language}/{newName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response copyForm(@PathParam("formId") String formId, @PathParam("language") String language, @PathParam("newName") String newName) {
        try {
            // The new name comes from the URL path, and the copy is returned as a ready serialized
            // string.
            String form = loadForm.getFormCopy(formId, language, newName);
            return Response.status(Response.Status.OK).entity(form).build();
        } catch (RepositoryException e) {
            logger.error("Unable to do copy form: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).
                    entity("{\"error\": \"JCR operation failed!\"}").build();
        }
    }

    @GET
    @Path("/themes/{mainResourceId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getThemes(@PathParam("mainResourceId") String mainResourceId) {
        try {
            // The helper's result is used directly as the 200 entity; only repository failures are
            // mapped.
            return Response.status(Response.Status.OK).entity(themes.getListOfThemes(mainResourceId)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve list of available themes: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();

        }
    }

    @GET
    @Path("/email/{moduleName}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getEmailTemplate(@PathParam("moduleName") String moduleName) {
        try {
            // The module name from the path selects which module's email templates are listed; the
            // result is returned unchanged.
            return Response.status(Response.Status.OK).entity(emailTemplate.getListOfEmailTemplate(moduleName)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve list of email templates: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();

        }
    }

    @GET
    @Path("/modules/{siteIdentifier}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFFModules(@PathParam("siteIdentifier") String siteIdentifier) {
        try {
            // The site identifier is passed to FFModules, which resolves the dependant module
            // names; the result is returned unchanged.
            return Response.status(Response.Status.OK).entity(ffModules.getDependantModuleNames(siteIdentifier)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve list of FF modules: " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();

        }
    }

    @GET
    @Path("/definitionslist/{typeOfDefinition}/{mainResourceId}/{language}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDefinitions(@PathParam("typeOfDefinition") String typeOfDefinition,
                                  @PathParam("mainResourceId") String mainResourceId,
                                  @PathParam("language") String language) {
        try {
            // The definition type is passed through untouched, and it is also included in both
            // failure log messages to show which lookup failed.
            return Response.status(Response.Status.OK).entity(getDefinitions.serialize(typeOfDefinition, mainResourceId, language)).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve [" + typeOfDefinition + "] definitions " + e.getMessage());
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        } catch (JsonProcessingException e) {
            logger.error("Failed to process json when retrieving [" + typeOfDefinition + "] definitions");
            logger.error("Encountered JSON Processing Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    @POST
    @Path("/permissions/edit/{formId}/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response grantFormAccess(@PathParam("formId") String formId, @PathParam("language") String language, String principals) {
        // An empty body gets status 204, and since a 204 response carries no content, the entity
        // text is not expected to reach the client.
        try {
            if(StringUtils.isEmpty(principals)) {
                return Response.status(Response.Status.NO_CONTENT).entity("{\"response\":\"No principals provided\"}").build();
            }
            // The body must be an object with a "principals" array, e.g. {"principals":[...]}; a
            // missing key or bad JSON throws JSONException and yields 500.
            JSONObject principalsObject = new JSONObject(principals);
            // Granting edit roles for one form and language; FormRoleManager walks the principals
            // array.
            formRoleManager.grantEditRoles(principalsObject.getJSONArray("principals"), formId, language);
            return Response.status(Response.Status.OK).entity("{\"message\": \"Roles are granted.\"}").build();
        } catch (RepositoryException | JSONException e) {
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    /**
     * A DELETE that carries a JSON body; it is parsed the same way as the grant request above it.
     */
    @DELETE
    @Path("/permissions/edit/{formId}/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response revokeFormAccess(@PathParam("formId") String formId, @PathParam("language") String language, String principals) {
        try {
            if(StringUtils.isEmpty(principals)) {
                return Response.status(Response.Status.NO_CONTENT).entity("{\"response\":\"No principals provided\"}").build();
            }
            JSONObject principalsObject = new JSONObject(principals);
            // Revokes edit roles for the listed principals; the success reply does not report how
            // many were affected.
            formRoleManager.revokeEditRoles(principalsObject.getJSONArray("principals"), formId, language);
            return Response.status(Response.Status.OK).entity("{\"message\": \"Roles are revoked.\"}").build();
        } catch (RepositoryException | JSONException e) {
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    @POST
    @Path("/permissions/results/{formId}/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response grantResultsAccess(@PathParam("formId") String formId, @PathParam("language") String language, String principals) {
        // Same empty-body handling and body shape as the edit-permission endpoints, but for access
        // to the form's results.
        try {
            if(StringUtils.isEmpty(principals)) {
                return Response.status(Response.Status.NO_CONTENT).entity("{\"response\":\"No principals provided\"}").build();
            }
            JSONObject principalsObject = new JSONObject(principals);
            // Grants results roles instead of edit roles; otherwise identical to grantFormAccess.
            formRoleManager.grantResultsRoles(principalsObject.getJSONArray("principals"), formId, language);
            return Response.status(Response.Status.OK).entity("{\"message\": \"Roles are granted.\"}").build();
        } catch (RepositoryException | JSONException e) {
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    @DELETE
    @Path("/permissions/results/{formId}/{language}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response revokeResultsAccess(@PathParam("formId") String formId, @PathParam("language") String language, String principals) {
        // Mirrors revokeFormAccess but removes results roles; an empty body again returns 204.
        try {
            if(StringUtils.isEmpty(principals)) {
                return Response.status(Response.Status.NO_CONTENT).entity("{\"response\":\"No principals provided\"}").build();
            }
            JSONObject principalsObject = new JSONObject(principals);
            // Removes results roles for each principal in the array, through the same
            // FormRoleManager instance shared by all four permission endpoints.
            formRoleManager.revokeResultsRoles(principalsObject.getJSONArray("principals"), formId, language);
            return Response.status(Response.Status.OK).entity("{\"message\": \"Roles are revoked.\"}").build();
        } catch (RepositoryException | JSONException e) {
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }

    @POST
    @Path("/users-groups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUsersOrGroups(String data) {
        // The raw body is handed to UsersAndGroups unparsed; that helper can raise JSONException,
        // which is answered with 500 together with repository failures.
        try {
            if (StringUtils.isEmpty(data)) {
                return Response.status(Response.Status.NO_CONTENT).entity("{\"response\":\"No data provided\"}").build();
            }
            return Response.status(Response.Status.OK).entity(usersAndGroups.getUsers(data)).build();
        } catch (RepositoryException | JSONException e) {
            logger.error("Encountered Repository Exception:",e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("{\"error\":\"Cannot perform request\"}").build();
        }
    }
}
