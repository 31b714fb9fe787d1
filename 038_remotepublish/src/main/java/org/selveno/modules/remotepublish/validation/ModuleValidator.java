package org.selveno.modules.remotepublish.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.selveno.bin.Selveno;
import org.selveno.modules.remotepublish.PrepareReplayException;
import org.selveno.modules.remotepublish.RemotePublicationConfig;
import org.selveno.modules.remotepublish.RemotePublicationService;
import org.selveno.osgi.BundleUtils;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.JCRNodeWrapper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Remote Publication Validator verifies that all modules installed on the source
 * site are also installed in the same version on the target server.
 */
public class ModuleValidator extends BaseMailSendingValidator {
    private static final Logger logger = LoggerFactory.getLogger(ModuleValidator.class);

    private static final String PARAM_MODULES = "modules";

    private RemotePublicationConfig remotePublicationConfig;

    /**
     * Go through the list of modules and remove those that are started
     * on this server. Return a list of all modules non-started.
     *
     * @param modules a list of all modules installed on the site initiating
     * the remote publication
     * @return a list of all modules non-started
     */
    private List<String> checkModules(List<String> modules) {

        // Removes entries from the given list itself, not a copy, so the caller's parameter list
        // is left holding only the mismatches. Only an active bundle with exactly the same
        // id/version clears an entry. For example, "mymodule/2.0" stays when mymodule 2.1 is
        // active, or when 2.0 is installed but not started.
        for (Bundle bundle : FrameworkService.getBundleContext().getBundles()) {
            if (bundle.getState() == Bundle.ACTIVE) {
                modules.remove(BundleUtils.getModuleId(bundle) + '/' + BundleUtils.getModuleVersion(bundle));
            }
        }

        return modules;
    }

    /**
     * Handle error during remote publication, specific for {@link RemotePublicationService.ErrorType#INVALID_MODULES}.
     *
     * @param source the source node of the publication
     * @param targetUrl the target server URL
     * @param prepareReplayException the prepare replay exception that was thrown
     * @return {@code true} if it was handled by this validator or {@code false} if not
     */
    @Override
    public boolean handleError(JCRNodeWrapper source, String targetUrl, PrepareReplayException prepareReplayException) {
        // Only INVALID_MODULES belongs to this validator. Other error types return false and are
        // left to other validators.
        if (prepareReplayException.getErrorType() != RemotePublicationService.ErrorType.INVALID_MODULES) {
            return false;
        }

        try {
            final List<String> modules = new ArrayList<>();
            // details must be a JSON array of id/version strings. Once the type matches, true is
            // returned even if parsing fails.
            final JSONArray modulesDetails = (JSONArray) prepareReplayException.getDetails();
            for (int i = 0; i < modulesDetails.length(); i++) {
                modules.add(modulesDetails.getString(i));
            }

            final String dxInfo = Selveno.getFullProductVersion();
            final String dxIp = getCurrentLocalHost();
            final String date = DateTimeFormat.mediumDateTime().print(new DateTime());
            final String site = source.getPath();

            logger.error("A remote publication couldn't be executed by {} ({}) on {} from the site {} to target URL {} because the versions or the states of the following modules do not match with source server: {}",
                    dxInfo, dxIp, date, site, targetUrl, modules.toArray());

            if (isSendEmailOnValidationError()) {
                Map<String, Object> bindings = new HashMap<>();
                bindings.put("currentDate", date);
                bindings.put("currentSite", site);
                bindings.put("webappVersion", dxInfo);
                bindings.put("webappIp", dxIp);
                bindings.put("targetUrl", targetUrl);
                bindings.put("modules", modules);

                sendMail(bindings);
            }
        } catch (JSONException e) {
            logger.error("Error parsing details of the module validation error", e);
        }

        return true;
    }

    /**
     * Prepares the HTTP POST request to send all modules and their version
     * numbers to the target server to be checked.
     *
     * @param ctx the preparation context wrapper
     */
    @Override
    public void prepare(PrepareContext ctx) throws RepositoryException {
        // source server must generate a list of all started modules installed on the site
        // and send them in the form module/version

        Set<String> skippedModules = remotePublicationConfig.getSkipVerificationForModules();

        // Only active bundles whose id is among the site's installed modules and not in the skip
        // list are sent. Each is added as its own "modules" pair in the form id/version, e.g.
        // "mymodule/2.1".
        List<String> installedModules = ctx.getSourceNode().getResolveSite().getAllInstalledModules();
        List<String> modulesToVerify = new LinkedList<>();
        for (Bundle bundle : FrameworkService.getBundleContext().getBundles()) {
            if (bundle.getState() == Bundle.ACTIVE) {
                String n = BundleUtils.getModuleId(bundle);
                if(installedModules.contains(n) && !skippedModules.contains(n)) {
                    String module = n + '/' + BundleUtils.getModuleVersion(bundle);
                    ctx.getParameters().add(new BasicNameValuePair(PARAM_MODULES, module));
                    modulesToVerify.add(module);
                }
            }
        }

        if (!modulesToVerify.isEmpty()){
            logger.info("Will verify that the target server has the following {} modules started: {}", modulesToVerify.size(), modulesToVerify.toArray());
        }
        if (!skippedModules.isEmpty()){
            logger.info("Will skip verification for the following {} modules on the target server: {}", skippedModules.size(), skippedModules.toArray());
        }
    }

    /**
     * Retrieves list all modules and their version numbers and verify that
     * they are started on this server in the same version.
     *
     * @param ctx the validation context wrapper
     *
     * @return a JSON object containing all validation errors or {@code null} if no validation errors have been detected
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject validate(ValidationContext ctx) {
        JSONObject validationErrors = null;

        List<String> modulesParam = (List<String>) ctx.getParameters().get(PARAM_MODULES);
        // A missing or empty list is rejected with NO_MODULES. A source whose installed modules
        // are all skipped or inactive is therefore always refused.
        if (modulesParam == null || modulesParam.isEmpty()) {
            Map<String, Object> map = new HashMap<>(1);
            map.put("error", RemotePublicationService.ErrorType.NO_MODULES);

            validationErrors = new JSONObject(map);
            return validationErrors;
        }
        List<String> badStatusModules = checkModules(modulesParam);

        if (!badStatusModules.isEmpty()) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("error", RemotePublicationService.ErrorType.INVALID_MODULES);
            // details carries the mismatched id/version strings that handleError on the source
            // reads back.
            map.put("details", badStatusModules.toArray(new String[] {}));

            validationErrors = new JSONObject(map);
        }

        return validationErrors;
    }

    public void setRemotePublicationConfig(RemotePublicationConfig remotePublicationConfig) {
        this.remotePublicationConfig = remotePublicationConfig;
    }
}
