/*
 * Reads and updates a site's MailChimp configuration kept in a settings child node of the site.
 * getSettings returns defaults when that node cannot be read. validateKey checks a key against the
 * API, records the key, its validity and the check time, and saves the session.
 */
package org.selveno.modules.mailchimp.service;

import com.ecwid.mailchimp.MailChimpException;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.RepositoryException;

import org.selveno.modules.mailchimp.api.MailChimpAPI;
import org.selveno.modules.mailchimp.api.helpers.AccountDetailsResult;
import org.selveno.modules.mailchimp.api.ping.PingResult;
import org.selveno.modules.mailchimp.service.exceptions.MailChimpNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

public class MailChimpService {
  public static final String BEAN_NAME = "jmcimMailChimpService";
  public static final String settingsNodeName = "jmcimConfig";

  /**
   * Wraps the RepositoryException in the unchecked MailChimpNotConfiguredException when the
   * settings child of the node's site cannot be fetched.
   */
  public JCRNodeWrapper getSettingsNode(JCRNodeWrapper node) throws MailChimpNotConfiguredException {
    try {
      JCRSiteNode resolveSite = node.getResolveSite();
      return resolveSite.getNode(settingsNodeName);
    } catch (RepositoryException e) {
      throw new MailChimpNotConfiguredException(e);
    }
  }

  public MailChimpSettings getSettings(JCRNodeWrapper jcrNodeWrapper) {
    // Built first so it can be returned if the settings node cannot be read; otherwise the
    // node-backed settings are returned instead.
    MailChimpSettings mailChimpSettings = new MailChimpSettings(this);
    try {
      JCRNodeWrapper settingsNode = getSettingsNode(jcrNodeWrapper);
      return new MailChimpSettings(settingsNode, this);
    } catch (MailChimpNotConfiguredException e) {
      return mailChimpSettings;
    }
  }

  public MailChimpAPI createAPI(String apiKey) {
    return new MailChimpAPI(apiKey);
  }

  public PingResult validateKey(JCRNodeWrapper siteNode, String newApiKey) throws RepositoryException, IOException,
          MailChimpException {
    MailChimpSettings settings = getSettings(siteNode);
    // A null newApiKey re-checks the key already stored.
    String key = newApiKey != null?newApiKey:settings.getApiKey();
    MailChimpAPI api = createAPI(key);
    PingResult validate = api.validate(key);
    // Writes go to the node as seen by siteNode's session, which the save below persists.
    JCRNodeWrapper settingsNode = settings.getNodeInSession(siteNode.getSession());
    settingsNode.getNode("secure").setProperty("apiKey", key);
    settingsNode.setProperty("apiKeyValid", validate.isOk());
    settingsNode.setProperty("apiKeyValidDate", Calendar.getInstance());

    if (validate.isOk()) {
      AccountDetailsResult accountDetailsResult = api.getAccountDetails();
      String accountUUID = accountDetailsResult.user_id;
      // The account UUID is written only when the key changed; re-checking the stored key
      // (newApiKey null) leaves it as it was.
      if (!key.equals(settings.getApiKey())) {
        if (null != accountUUID)
        {
          settingsNode.setProperty("apiKeyValidDate", Calendar.getInstance());
          settingsNode.setProperty("accountUuid", accountUUID);
        }
      }
    }


    // Runs whether or not the key is valid, so an invalid key is still stored with apiKeyValid set
    // to false.
    siteNode.getSession().save();
    return validate;
  }

}
