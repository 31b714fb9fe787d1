/*
 * Imports the contents of a mounted drive into the directory node the request targets. doExecute
 * reads the mount path, an optional comma-separated list of files to ignore and an overwrite mode,
 * checks out the target directory and hands the work to FilesImportService. When anything was
 * added, skipped or ignored, it records a mass-import activity through SocialService. It answers
 * with the three counts as JSON.
 */
package org.selveno.modules.docspace.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.ajax.gwt.helper.VersioningHelper;
import org.selveno.bin.ActionResult;
import org.selveno.modules.sociallib.SocialService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.docspace.FilesImportService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.Patterns;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import contents of a mounted drive
 *
 */

public class MountImportAction extends FilesImportAction {

    private static transient Logger logger = LoggerFactory.getLogger(MountImportAction.class);

    private static final String MOUNT_POINT = "mountPoint";
    private FilesImportService filesImportService;
    private SocialService socialService;

    /**
     * Stores the service in this class's own field, which doExecute uses for the import.
     */
    @Override
    public void setFilesImportService(FilesImportService filesImportService) {
        this.filesImportService = filesImportService;
    }

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext,
                                  final Resource resource, final JCRSessionWrapper session,
                                  final Map<String, List<String>> parameters, final URLResolver urlResolver)
        throws Exception {
        // Arguments
        final String mountedPath = getParameter(parameters, MOUNT_POINT);
        // No mount point means nothing to import, so the request is rejected before any repository
        // work.
        if (StringUtils.isEmpty(mountedPath)) {
            return ActionResult.BAD_REQUEST;
        }
        final String ignorePatterns = getParameter(parameters, "filesToIgnore");
        // With "a.tmp,b.log" the list becomes ["a.tmp", "b.log"]; an empty value gives an empty
        // list.
        final List<String> filesToIgnore = StringUtils.isNotEmpty(ignorePatterns) ?
            Arrays.asList(Patterns.COMMA.split(ignorePatterns)) : new ArrayList<>();

        // Defaults to "rename", which is upper-cased to the enum constant RENAME. An unrecognised
        // value makes valueOf throw IllegalArgumentException, and since this runs before the try
        // block, the exception propagates out of doExecute.
        FilesImportService.OverwriteMode overwriteMode = FilesImportService.OverwriteMode.valueOf(
            getParameter(parameters, "overwriteMode", "rename").toUpperCase());

        try {
            final JCRNodeWrapper targetDirectory = resource.getNode();


            // The target is checked out through the version manager before files are imported
            // under it.
            session.getWorkspace().getVersionManager().checkout(targetDirectory.getPath());
            final JCRNodeWrapper mountedRootNode = session.getNode(mountedPath);

            final FilesImportService.ImportedZipFileResults result = filesImportService.importMountedDirectory(session, targetDirectory,
                    mountedRootNode, VersioningHelper.getVersionLabelCurrent(),
                    filesToIgnore, overwriteMode);

            // add activity stream entry when any file was added, skipped or ignored
            if (result.getAddedFilesNum() > 0 || result.getSkippedFilesNum() > 0 ||  result.getIgnoredFilesNum() > 0) {
                // Counts are passed as activity arguments in the order added, skipped, ignored;
                // doExecute itself saves only on this path.
                socialService.addActivity(session.getUser().getUserKey(), targetDirectory, "docspace-massimport", session, new Object[]{result.getAddedFilesNum(), result.getSkippedFilesNum(), result.getIgnoredFilesNum()});
                session.save();
            }
            // For 3 added, 1 skipped and 0 ignored, the body is
            // {nbImportedFiles:3,nbSkippedFiles:1,nbIgnoredFiles:0}.
            return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject("{nbImportedFiles:" + result.getAddedFilesNum() + ",nbSkippedFiles:" + result.getSkippedFilesNum() + ",nbIgnoredFiles:" + result.getIgnoredFilesNum()+ "}"));

        } catch (Exception e) {
            // Any failure during checkout, lookup or import is logged and answered with
            // INTERNAL_ERROR.
            logger.error("Cannot import", e);
            return ActionResult.INTERNAL_ERROR;
        }
    }

    /**
     * Stores the service in this class's own field, which doExecute uses for the activity entry.
     */
    @Override
    public void setSocialService(SocialService socialService) {
        this.socialService = socialService;
    }


}
