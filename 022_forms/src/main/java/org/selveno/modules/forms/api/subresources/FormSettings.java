/*
 * Serves the forms settings endpoints: reading, saving and deleting a captcha key pair per main
 * resource and language through Captcha, saving and reading prefill settings per site and language
 * through PrefillSettings, and flushing form definitions locally or through a cluster executor.
 * Handlers answer with a JSONObject body keyed success or error. A RepositoryException from a
 * helper becomes a 500 carrying the error text, while a JSONException propagates out of the
 * method.
 */
package org.selveno.modules.forms.api.subresources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.jcr.RepositoryException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.impl.builder.Captcha;
import org.selveno.modules.forms.api.impl.builder.PrefillSettings;
import org.selveno.modules.forms.bundle.DefinitionService;
import org.selveno.modules.forms.utils.Executor;
import org.selveno.modules.forms.utils.FlushDefinitionsCallable;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.settings.SettingsBean;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

@Singleton
public class FormSettings {
    public static final String MAPPING = "settings";
    private static Logger logger = LoggerFactory.getLogger(FormSettings.class);
    private Captcha captcha;
    private PrefillSettings prefillSettings;
    /**
     * Spring context of the forms-core template package, looked up once at construction and used
     * only by flushFiles to fetch the cluster executor bean.
     */
    private ApplicationContext context;

    /**
     * Builds both helpers from the same JCR template, publication service and settings bean.
     */
    @Inject
    private FormSettings(JCRTemplate jcrTemplate, JCRPublicationService publicationService, SettingsBean settingsBean,
            SelvenoTemplateManagerService templateManagerService) {
        captcha = new Captcha(jcrTemplate, publicationService, settingsBean);
        prefillSettings = new PrefillSettings(jcrTemplate, publicationService, settingsBean);
        context = templateManagerService.getTemplatePackageById("forms-core").getContext();
    }

    @GET
    @Path("/captchaapi/{mainResourceIdentifier}/{language}")
    @Produces(APPLICATION_JSON)
    public Response getCaptchaApiKey(@PathParam("mainResourceIdentifier") String mainResourceIdentifier, @PathParam("language") String language) throws JSONException {
        // The same object serves the success and error paths, so an error body holds error and
        // info, info being the exception message.
        final JSONObject res = new JSONObject();
        try {
            // If captcha.get returns null, org.json's put leaves apiKey out of the body.
            res.put("apiKey", captcha.get(mainResourceIdentifier, language));
            res.put("success", "Key successfully retrieved");
            return Response.status(Response.Status.OK).entity(res.toString()).build();
        } catch (RepositoryException e) {
            logger.error("Failed to retrieve Captcha API Key: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            res.put("error", "Failed to retrieved api key");
            res.put("info", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(res.toString()).build();
        }
    }

    @POST
    @Path("/captchaapi/{mainResourceIdentifier}/{language}")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response storeCaptchaApiKey(@PathParam("mainResourceIdentifier") String mainResourceIdentifier, @PathParam("language") String language, String apiKey) throws JSONException {
        final JSONObject res = new JSONObject();
        // The body must be a JSON object with frontend and backend members; parsing and getString
        // run before the try, so a malformed body or a missing member throws JSONException out of
        // the method instead of producing the 500 body below.
        JSONObject keys = new JSONObject(apiKey);
        String frontendApiKey = keys.getString("frontend");
        String backendApiKey = keys.getString("backend");
        try {
            captcha.save(mainResourceIdentifier, language, frontendApiKey, backendApiKey);
            res.put("success", "Key successfully saved");
            return Response.status(Response.Status.OK).entity(res.toString()).build();
        } catch (RepositoryException e) {
            logger.error("Failed to store Captcha API Key: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            res.put("error", "Failed to store api key");
            res.put("info", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(res.toString()).build();

        }
    }

    @DELETE
    @Path("/captchaapi/{mainResourceIdentifier}/{language}")
    @Produces(APPLICATION_JSON)
    public Response removeCaptchaApiKey(@PathParam("mainResourceIdentifier") String mainResourceIdentifier, @PathParam("language") String language) throws JSONException {
        final JSONObject res = new JSONObject();
        try {
            captcha.delete(mainResourceIdentifier, language);
            res.put("success", "Key successfully deleted");
            return Response.status(Response.Status.OK).entity(res.toString()).build();
        } catch (RepositoryException e) {
            logger.error("Failed to remove Captcha API Key: " + e.getMessage());
            logger.error("Encountered Repository Exception:", e);
            res.put("error", "Failed to remove api key");
            res.put("info", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(res.toString()).build();
        }
    }

    /**
     * Answers 202 Accepted with a fixed body once executor.execute or DefinitionService.flush
     * returns; with clustering on, the work goes as a FlushDefinitionsCallable to the
     * clusterExecutor bean, otherwise the flush runs in this request.
     */
    @POST
    @Path("/flush")
    public Response flushFiles() throws JSONException, RepositoryException {
        if (SettingsBean.getInstance().isClusterActivated()) {
            Executor executor = (Executor) context.getBean("clusterExecutor");
            executor.execute(new FlushDefinitionsCallable());
        } else {
            DefinitionService.flush();
        }

        final JSONObject res = new JSONObject();
        res.put("success", "files successfully flushed");
        return Response.status(Response.Status.ACCEPTED).entity(res.toString()).build();
    }

    @POST
    @Path("/prefill/{siteIdentifier}/{language}")
    public Response savePrefillSettings(@PathParam("language") String language,
                                        @PathParam("siteIdentifier") String siteIdentifier,
                                        String data) throws JSONException {
        // Parsed before the try, so a body that is not a JSON object throws JSONException to the
        // caller.
        final JSONObject jsonData = new JSONObject(data);
        // Only timeout is read; any other member of the body is not stored.
        final Long timeout = jsonData.has("timeout") ? jsonData.getLong("timeout") : null;
        JSONObject res = new JSONObject();
        try {
            JSONObject prefillSettingsJSON = new JSONObject();
            // A missing timeout is stored as 3000, so a body of {} saves {"timeout":3000} and
            // {"timeout":500} saves 500; a timeout that cannot be read as a number throws
            // JSONException at getLong above.
            prefillSettingsJSON.put("timeout", timeout != null ? timeout : 3000L);
            prefillSettings.saveSettings(siteIdentifier, language, prefillSettingsJSON.toString());
        } catch (RepositoryException ex) {
            res.put("error", "Failed to save prefill settings");
            logger.error("Failed to save prefill settings", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(res.toString()).build();
        }
        // A successful save answers 202 Accepted, not 200.
        res.put("success", "Prefill settings saved");
        return Response.status(Response.Status.ACCEPTED).entity(res.toString()).build();
    }

    @GET
    @Path("/prefill/{siteIdentifier}/{language}")
    public Response getPrefillSettings(@PathParam("language") String language,
                                       @PathParam("siteIdentifier") String siteIdentifier) throws JSONException {
        JSONObject response = new JSONObject();
        try {
            // The stored string is parsed back into an object under success; a stored value that
            // is not a JSON object throws JSONException out of the method, since only
            // RepositoryException is caught.
            String settings = prefillSettings.getSettings(siteIdentifier, language);
            response.put("success", new JSONObject(settings));
        } catch (RepositoryException ex) {
            response.put("error", "Failed to retrieve prefill settings");
            logger.error("Failed to retrieve prefill settings", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
        }
        // As with saving, a successful read answers 202 Accepted.
        return Response.status(Response.Status.ACCEPTED).entity(response.toString()).build();
    }
}
