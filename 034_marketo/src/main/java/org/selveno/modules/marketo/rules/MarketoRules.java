/*
 * Rule helpers that mirror site files into Marketo. isInMarketoFolder tells whether a path lies in
 * a site's files/marketo folder with file sync configured. syncFile uploads the node's content
 * through the Marketo REST asset API, either updating a file already linked by id or creating a
 * new one. After a create, it records the returned id on the node so later runs take the update
 * branch. The settings service must be set through the setter before either method is called.
 */
package org.selveno.modules.marketo.rules;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.drools.core.spi.KnowledgeHelper;
import org.selveno.modules.marketo.admin.MarketoSettings;
import org.selveno.modules.marketo.admin.MarketoSettingsService;
import org.selveno.modules.marketo.utils.MultipartUtility;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.rules.AddedNodeFact;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Business rules for marketo integration
 *
 */
public class MarketoRules {
    private MarketoSettingsService marketoSettingsService;

    private static Logger logger = LoggerFactory.getLogger(MarketoRules.class);

    public boolean isInMarketoFolder(String path) {
        if (StringUtils.isNotEmpty(path)) {
            String[] split = path.split("/");
            // For /sites/acme/files/marketo/doc.pdf the split gives empty, sites, acme, files,
            // marketo, doc.pdf: six parts, with the site key at index 2. The marketo folder itself
            // has only five parts and is rejected.
            if (split.length > 5 && "sites".equals(split[1]) && "files".equals(split[3]) && "marketo".equals(split[4])) {
                MarketoSettings settings = marketoSettingsService.getSettings(split[2]);
                // A folder id of 0 counts as not configured.
                if (settings != null && settings.isFileSyncEnabled() && settings.getFileSyncFolderId() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void syncFile(AddedNodeFact node, KnowledgeHelper drools) {
        try {
            MarketoSettings settings = marketoSettingsService.getSettings(node.getNode().getResolveSite().getSiteKey());
            // Repeats the sync checks of isInMarketoFolder and adds the minimal REST settings,
            // since here the site key comes from the node.
            if (settings != null && settings.restMinimalSettingsAvailable() && settings.isFileSyncEnabled() && settings.getFileSyncFolderId() != 0) {
                JCRNodeWrapper nodeWrapper = node.getNode();
                if (nodeWrapper.isNodeType("marmix:marketoFile") && nodeWrapper.hasProperty("mar:marketoFileId")) {
                    // update existing file
                    long fileId = nodeWrapper.getProperty("mar:marketoFileId").getLong();
                    // Uses the cached access token while it is still valid and otherwise refreshes
                    // it first; the token travels in the query string.
                    String URL = settings.getMarketoBaseURL() + "/rest/asset/v1/file/" + fileId + "/content.json?access_token=" + (settings.isTokenNotExpired() ? settings.getMarketoToken().getAccess_token() : settings.refreshToken().getAccess_token());
                    MultipartUtility multipartUtility = new MultipartUtility(URL, StandardCharsets.UTF_8.toString());
                    multipartUtility.addFormField("id", String.valueOf(fileId));
                    multipartUtility.addFilePart("file", nodeWrapper.getFileContent().downloadFile(), nodeWrapper.getName());
                    String result = multipartUtility.finish();
                    if (result != null) {
                        JSONObject transformedResult = new JSONObject(result);
                        // Success is only logged; nothing on the node changes for an update.
                        if (transformedResult.getJSONArray("result") != null && transformedResult.getJSONArray("result").length() > 0) {
                            logger.info("Site file have been updated in marketo: " + node.getPath() + " -> marketo file id: " + fileId);
                        }
                    }
                } else {
                    // we create the file on marketo
                    String URL = settings.getMarketoBaseURL() + "/rest/asset/v1/files.json?access_token=" + (settings.isTokenNotExpired() ? settings.getMarketoToken().getAccess_token() : settings.refreshToken().getAccess_token());
                    MultipartUtility multipartUtility = new MultipartUtility(URL, StandardCharsets.UTF_8.toString());
                    multipartUtility.addFilePart("file", nodeWrapper.getFileContent().downloadFile(), nodeWrapper.getName());
                    multipartUtility.addFormField("name", nodeWrapper.getName());
                    // The target folder is sent as a JSON object holding the configured folder id
                    // and the type Folder.
                    multipartUtility.addFormField("folder", new JSONObject().put("id", settings.getFileSyncFolderId()).put("type", "Folder").toString());
                    String result = multipartUtility.finish();
                    if (result != null) {
                        JSONObject transformedResult = new JSONObject(result);
                        if (transformedResult.getJSONArray("result") != null && transformedResult.getJSONArray("result").length() > 0) {
                            JSONObject fileCreated = transformedResult.getJSONArray("result").getJSONObject(0);
                            nodeWrapper.addMixin("marmix:marketoFile");
                            nodeWrapper.setProperty("mar:marketoFileId", fileCreated.getInt("id"));
                            // Saving makes the mixin and the id persistent, so the next change to
                            // this node is sent as an update to the same Marketo file.
                            nodeWrapper.getSession().save();
                            logger.info("Site file have been sync with marketo: " + node.getPath() + " -> marketo file id: " + fileCreated.get("id"));
                        }
                    }
                }
            }
        } catch (RepositoryException | JSONException | IOException e) {
            // Repository, JSON and I/O failures are logged and not rethrown.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Setter for marketoSettingsService
     * @param marketoSettingsService marketo setting service
     */
    public void setMarketoSettingsService(MarketoSettingsService marketoSettingsService) {
        this.marketoSettingsService = marketoSettingsService;
    }
}
