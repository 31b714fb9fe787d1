/*
 * Reads, stores and clears captcha API keys on a site's formFactory node, and each action requires
 * the formFactorySettings permission on the site. The keys are properties of the node carrying the
 * fcmix:captcha mixin. save and delete change the default workspace, save the session, and then
 * publish the formFactory node to live.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Captcha extends AbstractFormWriterResource{

    private static final Logger logger = LoggerFactory.getLogger(Captcha.class);
    private final String FORM_FACTORY = "formFactory";
    private final String CAPTCHA_MIXIN = "fcmix:captcha";
    private final String CAPTCHA_API_KEY =  "captchaApiKey";
    private final String CAPTCHA_BACKEND_API_KEY =  "backendCaptchaApiKey";
    private final JCRPublicationService publicationService;

    public Captcha(JCRTemplate jcrTemplate, JCRPublicationService publicationService, SettingsBean settingsBean) {
        super(jcrTemplate, settingsBean, logger);
        this.publicationService = publicationService;
    }

    /**
     * Returns only the frontend key. It returns null when the site has no formFactory child or
     * that node lacks the captcha mixin. hasSettingsPermission throws AccessControlException first
     * if the user is not allowed.
     */
    public String get(String siteId, String language) throws RepositoryException {
        hasSettingsPermission(language, siteId);

        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);

        if(site.hasNode(FORM_FACTORY)) {
            JCRNodeWrapper ff = site.getNode(FORM_FACTORY);
            if(JCRContentUtils.isNodeType(ff, CAPTCHA_MIXIN)){
                return ff.getPropertyAsString(CAPTCHA_API_KEY);
            }
        }
        return null; //there is no captcha config (api key)
    }

    public void save(String siteId, String language, String frontendApiKey, String backendApiKey) throws RepositoryException {
        hasSettingsPermission(language, siteId);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        // siteId must identify a site because the node is cast to JCRSiteNode. The mixin is added
        // only when missing, so a repeated save just overwrites both keys.
        JCRNodeWrapper ff = getFormFactoryNode(session, (JCRSiteNode) site);
        if(!JCRContentUtils.isNodeType(ff,CAPTCHA_MIXIN))
            ff.addMixin(CAPTCHA_MIXIN);
        ff.setProperty(CAPTCHA_API_KEY, frontendApiKey);
        ff.setProperty(CAPTCHA_BACKEND_API_KEY, backendApiKey);

        // The session is saved before publishing, and only this node's identifier is published.
        session.save();
        publicationService.publish(Arrays.asList(ff.getIdentifier()), "default", "live", false, false, Collections.EMPTY_LIST);

    }

    public void delete(String siteId, String language) throws RepositoryException {
        hasSettingsPermission(language, siteId);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        // Nothing happens without a formFactory child. Otherwise the node is saved and published
        // even when the mixin was already absent.
        if(site.hasNode(FORM_FACTORY)) {
            JCRNodeWrapper ff = site.getNode(FORM_FACTORY);
            if (JCRContentUtils.isNodeType(ff, CAPTCHA_MIXIN)) {
                ff.removeMixin(CAPTCHA_MIXIN);
            }
            session.save();
            HashSet<String> strings = new HashSet<>();
            strings.add(language);
            // Unlike save, this publishes by main id and only for the request's language.
            publicationService.publishByMainId(ff.getIdentifier(), "default", "live", strings, false, null);
        }
    }
}
