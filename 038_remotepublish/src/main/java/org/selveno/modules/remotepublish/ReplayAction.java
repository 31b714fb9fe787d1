/*
 * Receives an uploaded "log" file, replays it onto the current resource's node through
 * ReplayService, and answers with JSON built from the returned ReplayInformation. The request is
 * refused before any upload handling when remote publication is disabled or the user is not root.
 * Once a replay is attempted, the uploaded file is closed, deleted and marked consumed, whether
 * the replay succeeded or failed.
 */
package org.selveno.modules.remotepublish;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.tools.files.FileUpload;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayAction extends Action {

    private static Logger logger = LoggerFactory.getLogger(ReplayAction.class);

    /**
     * Set through setService; it must be set before doExecute runs, because the replay call uses
     * it without a null check.
     */
    private ReplayService service;

    public void setService(ReplayService service) {
        this.service = service;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
            Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        if (!RemotePublicationService.isEnabled()) {
            return ActionResult.SERVICE_UNAVAILABLE;
        }

        if (!session.getUser().isRoot()) {
            return new ActionResult(HttpServletResponse.SC_FORBIDDEN);
        }

        FileUpload fileUpload = (FileUpload) req.getAttribute("fileUpload");

        // With no "log" item, the action answers OK_JSON without replaying, and nothing is cleaned
        // up because the try block is never entered.
        if (fileUpload == null || fileUpload.getFileItems() == null || !fileUpload.getFileItems().containsKey("log")) {
            return ActionResult.OK_JSON;
        }

        DiskFileItem file = (DiskFileItem) fileUpload.getFileItems().get("log");

        InputStream in = null;

        try {
            // The upload stream is wrapped in a 64 KiB buffer for the replay read.
            JCRNodeWrapper target = resource.getNode();
            in = new BufferedInputStream(file.getInputStream(), 65536);

            logger.info("Received log from {}", req.getRemoteHost());
            ReplayInformation info = service.replayLog(target, in);

            JSONObject result = new JSONObject();
            // Dates are added only when at least one entry date was recorded, so an empty log
            // leaves both keys out. lastEntryDate is always set together with firstEntryDate.
            if (info.getFirstEntryDate() != null) {
                result.put("firstEntryDate", ISO8601.format(info.getFirstEntryDate()));
                result.put("lastEntryDate", ISO8601.format(info.getLastEntryDate()));
            }
            result.put("logEntriesCount", info.getLogEntriesCount());
            result.put("nodesAdded", info.getNodesAdded());
            result.put("nodesModified", info.getNodesModified());
            result.put("nodesDeleted", info.getNodesDeleted());


            // Each compare entry becomes a map of four strings; toString is called on its compare
            // type, so that type must be non-null.
            List<Map<String,String>> compareResult = new ArrayList<>();
            for (CompareInformationEntry compareInformationEntry: info.getCompareInformationEntries()) {
                Map<String,String> compareResultEntry = new HashMap<>();
                compareResultEntry.put("compareType", compareInformationEntry.getCompareType().toString());
                compareResultEntry.put("compareRemotePath", compareInformationEntry.getRemotePath());
                compareResultEntry.put("compareSourceId", compareInformationEntry.getSourceIdentifier());
                compareResultEntry.put("compareRemoteId", compareInformationEntry.getRemoteIdentifier());
                compareResult.add(compareResultEntry);
            }
            result.put("compare", compareResult);

            return new ActionResult(HttpServletResponse.SC_OK, null, result);
        } catch (Exception e) {
            // Any failure, including one while building the JSON, yields status 500 with the
            // exception message under "error".
            logger.error("Error when replaying log", e);
            JSONObject result = new JSONObject();
            result.put("error",e.getMessage());
            return new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, result);
        } finally {
            // Runs on both success and failure: the stream is closed quietly, then the disk file
            // is deleted and the upload is marked consumed.
            IOUtils.closeQuietly(in);
            file.delete();
            fileUpload.markFilesAsConsumed();
        }
    }
}
