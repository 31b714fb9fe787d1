package org.selveno.modules.formfactory.api.impl.builder;

import java.util.Arrays;
import java.util.Collections;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to save the 'prefill settings' feature options for a specific site.
 */
public class PrefillSettings extends AbstractFormWriterResource {

    private static final Logger logger = LoggerFactory.getLogger(PrefillSettings.class);

    private final JCRPublicationService publicationService;

    /**
     * This mixin holds the prefillSettings property. It is added on the first save only.
     */
    private final String PREFILL_SETTINGS_MIXIN = "fcmix:prefillSettings";
    private final String PREFILL_SETTINGS = "prefillSettings";


    public PrefillSettings(JCRTemplate jcrTemplate, JCRPublicationService publicationService) {
        super(jcrTemplate, logger);
        this.publicationService = publicationService;
    }

    /**
     * Saves the prefill settings as a Json string in the form factory node located in the site setting node.
     *
     * @param siteId id of the site
     * @param language current JCR session language
     * @param settings Json string containing the settings options
     * @throws RepositoryException
     */
    public void saveSettings(final String siteId, final String language, final String settings) throws RepositoryException{
        // Only saving checks settings permission. getSettings reads without any check.
        hasSettingsPermission(language, siteId);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        // siteId must identify a site node, or the cast throws ClassCastException.
        JCRNodeWrapper ff = getFormFactoryNode(session, (JCRSiteNode) site);
        // The mixin is added only when it is absent, so repeated saves write the property without
        // re-adding the mixin.
        if(!JCRContentUtils.isNodeType(ff, PREFILL_SETTINGS_MIXIN)) {
            ff.addMixin(PREFILL_SETTINGS_MIXIN);
        }
        ff.setProperty(PREFILL_SETTINGS, settings);
        session.save();
        // Only the form factory node is published from default to live, right after the save and
        // with no workflow.
        publicationService.publish(Arrays.asList(ff.getIdentifier()), "default", "live", false,false, Collections.EMPTY_LIST);
    }

    /**
     * Return the prefill settings from the form factory node located in the site setting node as a Json string.
     *
     * @param siteId id of the site
     * @param language current JCR session language
     * @throws RepositoryException
     */
    public String getSettings(final String siteId, final String language) throws RepositoryException, JSONException {
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        JCRNodeWrapper ff = getFormFactoryNode(session, (JCRSiteNode) site);
        // Without the mixin, no settings were ever saved for this site, so the defaults below are
        // returned.
        if(JCRContentUtils.isNodeType(ff,PREFILL_SETTINGS_MIXIN)) {
            return ff.getPropertyAsString(PREFILL_SETTINGS);
        }
        // default prefill setting options
        JSONObject settings = new JSONObject();
        // The default result is {"timeout":3000}.
        settings.put("timeout", 3000);
        return settings.toString();
    }

}
