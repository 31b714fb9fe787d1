package org.selveno.modules.mailchimp.service;

import javax.jcr.RepositoryException;

import org.selveno.modules.mailchimp.service.exceptions.MailChimpNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * A site's MailChimp settings: its jmcimConfig node, whose "secure" child holds the API key. Settings built without
 * a node (the site has no jmcimConfig, or it has no "secure" child) have no key and no node.
 */
public class MailChimpSettings {

    private final MailChimpService mailChimpService;
    private final JCRNodeWrapper settingsNode;
    private final String apiKey;

    public MailChimpSettings(MailChimpService mailChimpService) {
        this.mailChimpService = mailChimpService;
        this.settingsNode = null;
        this.apiKey = null;
    }

    public MailChimpSettings(JCRNodeWrapper settingsNode, MailChimpService mailChimpService) {
        this.mailChimpService = mailChimpService;
        this.settingsNode = settingsNode;
        try {
            this.apiKey = settingsNode.getNode("secure").getPropertyAsString("apiKey");
        } catch (RepositoryException e) {
            throw new MailChimpNotConfiguredException(e);
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    /** The settings node as seen by the session, or null when there is none. */
    public JCRNodeWrapper getNodeInSession(JCRSessionWrapper session) throws RepositoryException {
        return settingsNode == null ? null : session.getNodeByIdentifier(settingsNode.getIdentifier());
    }
}
