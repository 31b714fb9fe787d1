/*
 * Manages form settings over REST. These cover a per-form captcha key pair (read, save, delete),
 * per-site prefill settings (save, read) and a flush of DefinitionService. Captcha and prefill
 * work goes to helpers built once in the injected constructor and shared by every request of this
 * singleton. Each handler answers with a JSON object carrying a "success" or "error" key. Only
 * RepositoryException is caught and turned into a 500; JSONException is declared and propagates
 * out of the handlers.
 */
package org.selveno.modules.formfactory.api.subresources;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.impl.builder.Captcha;
import org.selveno.modules.formfactory.api.impl.builder.PrefillSettings;
import org.selveno.modules.formfactory.bundle.DefinitionService;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API used to manage form settings like global captcha api key
 *
 */

@Singleton
public class FormSettings {

    public static final String MAPPING = "settings";
    private static Logger logger = LoggerFactory.getLogger(FormSettings.class);
    private Captcha captcha;
    private PrefillSettings prefillSettings;

    /**
     * The constructor is private, which JSR-330 injection still allows. Both helpers receive the
     * same template and publication service.
     */
    @Inject
    private FormSettings(JCRTemplate jcrTemplate, JCRPublicationService publicationService) {
        captcha = new Captcha(jcrTemplate, publicationService);
        prefillSettings = new PrefillSettings(jcrTemplate, publicationService);
    }

    /**
     * Retrieves the captcha api key for the given form
     */
    @GET()
    @Path("/captchaapi/{mainResourceIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCaptchaApiKey(@PathParam("mainResourceIdentifier") String mainResourceIdentifier, @PathParam("language") String language) throws JSONException {
        // The result object is created before the try so the catch block can reuse it, adding
        // "error" plus the exception message under "info".
        JSONObject res = new JSONObject();
        try {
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


    @POST()
    @Path("/captchaapi/{mainResourceIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response storeCaptchaApiKey(@PathParam("mainResourceIdentifier") String mainResourceIdentifier, @PathParam("language") String language, String apiKey) throws JSONException {
        JSONObject res = new JSONObject();
        // The body is parsed outside the try. A malformed body, or one missing "frontend" or
        // "backend", throws JSONException from getString and escapes the method. For example,
        // {"frontend":"a"} fails on the "backend" lookup before anything is saved.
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

    @DELETE()
    @Path("/captchaapi/{mainResourceIdentifier}/{language}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeCaptchaApiKey(@PathParam("mainResourceIdentifier") String mainResourceIdentifier, @PathParam("language") String language) throws JSONException {
        JSONObject res = new JSONObject();

        try {
            // Deletes the key pair for this form and language; success is reported with 200.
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
     * Calls a static flush with no error handling of its own, so any declared exception
     * propagates. Success is answered with 202 ACCEPTED rather than 200.
     */
    @POST()
    @Path("/flush")
    public Response flushFiles() throws JSONException, RepositoryException {
        DefinitionService.flush();
        JSONObject res = new JSONObject();
        res.put("success", "files successfully flushed");
        return Response.status(Response.Status.ACCEPTED).entity(res.toString()).build();
    }

    @POST
    @Path("/prefill/{siteIdentifier}/{language}")
    public Response savePrefillSettings(@PathParam("language") String language, @PathParam("siteIdentifier") String siteIdentifier, String data) throws JSONException {

        JSONObject jsonData = new JSONObject(data);



        // timeout is optional; when present, getLong throws JSONException if the value cannot be
        // read as a number.
        Long timeout = jsonData.has("timeout") ? jsonData.getLong("timeout") : null;

        JSONObject res = new JSONObject();

        try {
            JSONObject prefillSettingsJSON = new JSONObject();
            // Only timeout is stored, and it defaults to 3000 when absent, so every other key in
            // the body is dropped. For example, {} is saved as {"timeout":3000}, and
            // {"timeout":500,"x":1} as {"timeout":500}.
            prefillSettingsJSON.put("timeout", timeout != null ? timeout : 3000);
            prefillSettings.saveSettings(siteIdentifier, language, prefillSettingsJSON.toString());
        } catch (RepositoryException ex) {
            res.put("error", "Failed to save prefill settings");
            logger.error("Failed to save prefill settings", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(res.toString()).build();
        }
        res.put("success", "Prefill settings saved");
        // A successful save is answered with 202 ACCEPTED.
        return Response.status(Response.Status.ACCEPTED).entity(res.toString()).build();

    }

    @GET
    @Path("/prefill/{siteIdentifier}/{language}")
    public Response getPrefillSettings(@PathParam("language") String language, @PathParam("siteIdentifier") String siteIdentifier) throws JSONException {
        JSONObject response = new JSONObject();
        try {
            // The stored settings string is parsed back into an object and nested under "success".
            // A stored value that is not valid JSON throws JSONException out of the method, and
            // even a successful read is answered with 202.
            String settings = prefillSettings.getSettings(siteIdentifier, language);
            response.put("success", new JSONObject(settings));

        } catch (RepositoryException ex) {
            response.put("error", "Failed to retrieve prefill settings");
            logger.error("Failed to retrieve prefill settings", ex);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response.toString()).build();
        }
        return Response.status(Response.Status.ACCEPTED).entity(response.toString()).build();

    }
}
