/*
 * Reads, stores and removes captcha API keys kept as properties of a site's formFactory child
 * node. Each method first checks settings permission for the site, opens the session from
 * getDefaultSession in the given language and looks the site up by identifier. The keys count only
 * while that node carries the fcmix:captcha mixin. If the site has no formFactory node, get
 * returns null and save and delete change nothing; otherwise save and delete persist the session
 * and then publish the node for that one language.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import java.util.HashSet;

import javax.jcr.RepositoryException;

import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Captcha extends AbstractResource {

    private final static Logger logger = LoggerFactory.getLogger(Captcha.class);
    private final String FORM_FACTORY = "formFactory";
    private final String CAPTCHA_MIXIN = "fcmix:captcha";
    private final String CAPTCHA_API_KEY = "captchaApiKey";
    private final String CAPTCHA_BACKEND_API_KEY = "backendCaptchaApiKey";
    private final JCRPublicationService publicationService;

    public Captcha(JCRTemplate jcrTemplate, JCRPublicationService publicationService) {
        super(jcrTemplate, logger);
        this.publicationService = publicationService;
    }

    public String get(String siteId, String language) throws RepositoryException {
        hasSettingsPermission(language, siteId);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        if (site.hasNode(FORM_FACTORY)) {
            JCRNodeWrapper ff = site.getNode(FORM_FACTORY);
            // Only the frontend key is returned; the backend key is written by save but never read
            // here.
            if (JCRContentUtils.isNodeType(ff, CAPTCHA_MIXIN)) {
                return ff.getPropertyAsString(CAPTCHA_API_KEY);
            }
        }
        // Null covers both a missing formFactory node and a node without the mixin.
        return null;
    }

    public void save(String siteId, String language, String frontendApiKey, String backendApiKey) throws RepositoryException {
        hasSettingsPermission(language, siteId);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        if (site.hasNode(FORM_FACTORY)) {
            JCRNodeWrapper ff = site.getNode(FORM_FACTORY);
            if (!JCRContentUtils.isNodeType(ff, CAPTCHA_MIXIN)) {
                ff.addMixin(CAPTCHA_MIXIN);
            }
            ff.setProperty(CAPTCHA_API_KEY, frontendApiKey);
            ff.setProperty(CAPTCHA_BACKEND_API_KEY, backendApiKey);
            // Saved before publishing so the publication picks up the new keys and mixin.
            session.save();
            // A one-element language set, so only the caller's language is published to live.
            HashSet<String> strings = new HashSet<String>();
            strings.add(language);
            publicationService.publishByMainId(ff.getIdentifier(), "default", "live", strings, false, null);

        }
    }

    public void delete(String siteId, String language) throws RepositoryException {
        hasSettingsPermission(language, siteId);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper site = session.getNodeByIdentifier(siteId);
        if (site.hasNode(FORM_FACTORY)) {
            JCRNodeWrapper ff = site.getNode(FORM_FACTORY);
            if (JCRContentUtils.isNodeType(ff, CAPTCHA_MIXIN)) {
                ff.removeMixin(CAPTCHA_MIXIN);
            }
            // Saved and published even when the mixin was already absent.
            session.save();
            HashSet<String> strings = new HashSet<String>();
            strings.add(language);
            publicationService.publishByMainId(ff.getIdentifier(), "default", "live", strings, false, null);
        }
    }
}
