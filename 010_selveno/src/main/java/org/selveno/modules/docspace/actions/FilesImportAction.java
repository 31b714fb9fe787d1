/*
 * Imports ZIP archives into the resource node, either from the multipart upload the request
 * carries or from a server file path given in "docspaceMassImportPath". Each archive's entry-name
 * charset is detected first, and the archive is then handed to the import service together with
 * the current version label, the ignore patterns and the overwrite mode. The added, skipped and
 * ignored file names are collected, a social activity is recorded when any count is nonzero, and a
 * JSON report returns the three counts and up to 100 skipped and ignored names.
 */
package org.selveno.modules.docspace.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.io.IOUtils;
import org.selveno.ajax.gwt.helper.VersioningHelper;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.sociallib.SocialService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.docspace.FilesImportService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.tools.files.FileUpload;
import org.selveno.utils.Patterns;
import org.selveno.utils.zip.ZipEntryCharsetDetector;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesImportAction extends Action {

    private Logger logger = LoggerFactory.getLogger(FilesImportAction.class);

    private FilesImportService filesImportService;

    public void setFilesImportService(FilesImportService filesImportService) {
        this.filesImportService = filesImportService;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext,
                                  Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {

        // Start empty so the report can be built even when neither an upload nor a path is given.
        List<String> nbAddedFilesList = new LinkedList<String>();
        List<String> nbSkippedFilesList = new LinkedList<String>();
        List<String> nbIgnoredFilesList = new LinkedList<String>();

        try {
            String label = VersioningHelper.getVersionLabelCurrent();

            FileUpload fileUpload = (FileUpload) req.getAttribute("fileUpload");
            JCRNodeWrapper targetDirectory = resource.getNode();

            List<String> path = parameters.get("docspaceMassImportPath");
            String ignorePatterns = getParameter(parameters, "filesToIgnore");

            // The mode defaults to "rename" and is upper-cased before lookup, and an unknown value
            // throws IllegalArgumentException, which ends in the internal error reply below.
            FilesImportService.OverwriteMode overwriteMode = FilesImportService.OverwriteMode.valueOf(getParameter(parameters, "overwriteMode", "rename").toUpperCase());

            // Patterns are comma separated, so "*.tmp,Thumbs.db" gives two entries, and they are
            // passed to the import service without further trimming.
            List<String> filesToIgnore =  StringUtils.isNotEmpty(ignorePatterns) ? Arrays.asList(Patterns.COMMA.split(ignorePatterns)) : new ArrayList<String>();


            if (fileUpload != null && !fileUpload.getFileItems().isEmpty()) {
                for (Iterator<DiskFileItem> iterator = fileUpload.getFileItems().values().iterator(); iterator.hasNext(); ) {
                    DiskFileItem item = iterator.next();
                    InputStream is = null;
                    try {
                        // An in-memory item is read once for charset detection and then reopened
                        // for the import, while a disk-backed item is detected from its stored
                        // file.
                        Charset charset = item.isInMemory() ? ZipEntryCharsetDetector.detect(item.getInputStream()) : ZipEntryCharsetDetector.detect(item.getStoreLocation());
                        is = item.getInputStream();
                        FilesImportService.ImportedZipFileResults importedZipFileResults = filesImportService.importZipFile(session, targetDirectory, is,
                                charset, label, filesToIgnore, overwriteMode);
                        // Results are appended, so counts from several uploaded archives add up.
                        nbAddedFilesList.addAll(importedZipFileResults.getAddedFiles());
                        nbIgnoredFilesList.addAll(importedZipFileResults.getIgnoredFiles());
                        nbSkippedFilesList.addAll(importedZipFileResults.getSkippedFiles());

                    } finally {
                        IOUtils.closeQuietly(is);
                        try {
                            // The temporary upload item is always deleted after its import, and a
                            // failed delete is ignored so that it cannot hide the import result.
                            item.delete();
                        } catch (Exception e) {
                            // ignore;
                        }
                    }

                }
            } else if (path != null && !path.isEmpty()) {
                File f = new File(path.get(0));
                if (f.exists()) {
                    InputStream is = null;
                    try {
                        Charset charset = ZipEntryCharsetDetector.detect(f);
                        is = new FileInputStream(f);
                        FilesImportService.ImportedZipFileResults importedZipFileResults = filesImportService.importZipFile(session, targetDirectory, is,
                                charset, label, filesToIgnore, overwriteMode);
                        // A single archive's result lists replace the empty lists here.
                        nbAddedFilesList = importedZipFileResults.getAddedFiles();
                        nbSkippedFilesList = importedZipFileResults.getSkippedFiles();
                        nbIgnoredFilesList = importedZipFileResults.getIgnoredFiles();
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
            }

            // The activity records the three counts in added, skipped, ignored order, and a save
            // is needed because adding it changes the session.
            if (nbAddedFilesList.size() > 0 || nbSkippedFilesList.size() > 0 || nbIgnoredFilesList.size() > 0) {
                socialService.addActivity(session.getUser().getUserKey(), targetDirectory, "docspace-massimport", session, new Object[]{nbAddedFilesList.size(), nbSkippedFilesList.size(), nbIgnoredFilesList.size()});
                session.save();
            }

        } catch (IllegalArgumentException e) {
            // The stack trace is logged only when debug logging is on, and either way the message
            // is logged at warn level.
            if (logger.isDebugEnabled()) {
                logger.warn(e.getMessage(), e);
            } else {
                logger.warn(e.getMessage());
            }
            return ActionResult.INTERNAL_ERROR_JSON;
        } catch (Exception e) {
            logger.error("Cannot import", e);
            return ActionResult.INTERNAL_ERROR_JSON;
        }

        JSONObject filesImportReport = new JSONObject();
        filesImportReport.put("nbImportedFilesNum",       nbAddedFilesList.size());
        filesImportReport.put("nbSkippedFilesNum",        nbSkippedFilesList.size());
        filesImportReport.put("nbIgnoredFilesNum",        nbIgnoredFilesList.size());

        // limit the number of file names returned to 100
        filesImportReport.put("nbSkippedFiles",           nbSkippedFilesList.subList(0, nbSkippedFilesList.size() >= 100 ? 100 : nbSkippedFilesList.size()));
        filesImportReport.put("nbIgnoredFiles",           nbIgnoredFilesList.subList(0, nbIgnoredFilesList.size() >= 100 ? 100 : nbIgnoredFilesList.size()));

        return new ActionResult(HttpServletResponse.SC_OK, null, filesImportReport);
    }

    private SocialService socialService;

    public void setSocialService(SocialService socialService) {
        this.socialService = socialService;
    }
}
