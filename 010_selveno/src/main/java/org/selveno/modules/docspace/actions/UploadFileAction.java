/*
 * Handles a multipart upload by writing its files into the JCR repository, either as a new version
 * of the resource's own node when a "newVersion" parameter is present, or as new or replaced
 * children of the resource node used as a folder. In folder mode, zip archives can be expanded
 * through the import service when "unzipArchives" is "true". Before writing, a lock held by the
 * current user under the ":docspace" suffix is released, while any other lock aborts with a JSON
 * error. Each written node is checkpointed, tagged with the request's version label and recorded
 * in the session history bean. The upload items are disposed in a finally block on every path
 * inside the try.
 */
package org.selveno.modules.docspace.actions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.jcr.AccessDeniedException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tika.io.IOUtils;
import org.selveno.ajax.gwt.helper.VersioningHelper;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.docspace.lock.ReleaseDocumentService;
import org.selveno.modules.docspace.taglibs.Functions;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRVersionService;
import org.selveno.services.docspace.FilesImportService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.render.filter.HistoryTrackerBean;
import org.selveno.tools.files.FileUpload;
import org.selveno.utils.Patterns;
import org.selveno.utils.i18n.Messages;
import org.selveno.utils.zip.ZipEntryCharsetDetector;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFileAction extends Action {

    private static final Logger logger = LoggerFactory.getLogger(UploadFileAction.class);

    /**
     * Both services are supplied through the setters at the end and must be set before a request
     * reaches an unlock or a zip import, since those calls dereference them.
     */
    private ReleaseDocumentService releaseDocumentService;
    private FilesImportService filesImportService;
    /**
     * These three constants are used only in the MIME-mismatch response of the new-version branch.
     */
    private final String RESPONSE_STATUS = "responseStatus";
    private final String RESPONSE_BAD = "negative";
    private final String RESPONSE_GOOD = "positive";

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        // A null attribute or a null item map goes to the else branch at the end, which answers
        // 400, while an empty map answers 200 with a localized error.
        FileUpload fileUpload = (FileUpload) req.getAttribute("fileUpload");
        if (fileUpload != null && fileUpload.getFileItems() != null) {

            if(fileUpload.getFileItems().values().size() == 0){
                String b = Messages.get("resources.workspace-factory", "wsf.uploadFileAction.uploadFileEmpty", session.getLocale(), "empty file, no file will be uploaded");
                JSONObject json = new JSONObject();
                json.put("error", b);
                return new ActionResult(HttpServletResponse.SC_OK, null, json);
            }
            // The label is read once, so every file written by this request gets the same version
            // label.
            String label = VersioningHelper.getVersionLabelCurrent();
            // Only an exact, case-sensitive "true" as the first value enables unzipping, so "TRUE"
            // or a missing value uploads the archive as a single file.
            boolean shouldUnzip = parameters.containsKey("unzipArchives") && parameters.get("unzipArchives").get(0).equals("true");
            FilesImportService.OverwriteMode overwriteMode = FilesImportService.OverwriteMode.RENAME;
            // Splitting on commas gives five ignore patterns, which are passed only to the zip
            // import.
            List<String> filesToIgnore =
                    Arrays.asList(Patterns.COMMA.split("*.ds_store,__macosx,.thumbdb,thumbs.db,*.ini"));

            try {
                // The mere presence of the key selects this branch, and its value is not read.
                if (parameters.containsKey("newVersion")){
                    JCRNodeWrapper node = resource.getNode();
                    Map<String, List<java.lang.String>> lockInfos = node.getLockInfos();
                    // Lock entries are read under the null key, and an entry equal to the current
                    // username followed by ":docspace" counts as the user's own lock, which is
                    // released. Any other entry under that key stops the upload.
                    if(lockInfos.get(null) != null && lockInfos.get(null).contains(renderContext.getUser().getUsername() + ":docspace")){
                        releaseDocumentService.unlock(node);
                    }else if(lockInfos.get(null) != null){
                        JSONObject json = new JSONObject();
                        json.put("error", Messages.get("resources.workspace-factory", "wsf.uploadFileAction.thisDocumentIsLocked", session.getLocale(), "Document is locked"));
                        return new ActionResult(HttpServletResponse.SC_OK, null, json);
                    }
                    // Each item overwrites the same node and ends in its own checkpoint, so two
                    // items in one request produce two versions, with the second item's content on
                    // top.
                    for (FileItem item : fileUpload.getFileItems().values()) {
                        // The node is checked out before its content changes, because a checked-in
                        // versionable node cannot be modified.
                        session.getWorkspace().getVersionManager().checkout(node.getPath());
                        InputStream is = null;
                        try {
                            // MIME types are derived from the file names, so replacing "a.pdf"
                            // with "b.docx" stops here, while any upload ending in ".pdf" passes
                            // whatever its bytes are.
                            if (JCRContentUtils.getMimeType(node.getName()).compareTo(JCRContentUtils.getMimeType(item.getName())) != 0) {
                                logger.warn("The mime types of the existing file and the one you are trying to upload are incompatible! Action stopped!");
                                JSONObject obj = new JSONObject();
                                obj.append("error", true);
                                obj.append(RESPONSE_STATUS, RESPONSE_BAD);
                                return new ActionResult(HttpServletResponse.SC_OK, null, obj);
                            } else {
                                is = item.getInputStream();
                                node.getFileContent().uploadFile(is, JCRContentUtils.getMimeType(item.getName(), item.getContentType()));
                            }
                        } finally {
                            // The stream is closed even when the mismatch return above is taken.
                            IOUtils.closeQuietly(is);
                        }
                        // The first upload makes the node versionable, and later uploads skip this
                        // step.
                        if (!node.isVersioned()) {
                            node.versionFile();
                        }
                        node.setProperty("documentStatus", "draft");
                        // The save comes before the checkpoint so that the new version captures
                        // the persisted content and the "draft" status.
                        session.save();
                        node.checkpoint();

                    }

                    // The label is added once, after the loop, so it lands on the state left by
                    // the last item.
                    JCRVersionService.getInstance().addVersionLabel(node, label);
                    // The history bean is looked up by name from Spring on each request, and it
                    // stores the node identifier in the HTTP session.
                    HistoryTrackerBean bean = (HistoryTrackerBean) SpringContextSingleton
                            .getBean("org.selveno.services.render.filter.HistoryTrackerBean.docspaceHistory");
                    bean.addHistoryNode(req.getSession(), node.getIdentifier());

                }else {

                    JCRNodeWrapper targetDirectory = resource.getNode();

                    for (FileItem item : fileUpload.getFileItems().values()) {

                        // The regex matches a backslash followed by a double quote and keeps only
                        // the quote, after which any directory part is dropped. For example,
                        // "C:\docs\report.txt" becomes "report.txt". The escaped form is used only
                        // to look up an existing child, while the upload itself uses the plain
                        // name.
                        String name = FilenameUtils.getName(item.getName().replaceAll("\\\\\"", "\""));
                        String escapedName = StringEscapeUtils.unescapeJava(name);
                        escapedName = JCRContentUtils.escapeLocalNodeName(escapedName);


                        // The ".zip" MIME guess from the name only makes the file a candidate, and
                        // reading its first entry below confirms it.
                        if(shouldUnzip && Functions.getMimeType(name).equals("application/zip")){
                            ZipInputStream zis = null;
                            InputStream is = null;
                            boolean isZip = false;

                            try{
                                zis = new ZipInputStream(item.getInputStream());
                                // An empty archive or a non-zip stream leaves isZip false, so the
                                // item falls through to the plain upload below.
                                isZip = zis.getNextEntry() != null;
                                if(isZip){
                                    logger.info("this is a zipped file");
                                    // The charset detector reads the in-memory bytes or the stored
                                    // disk file, and the cast to DiskFileItem is taken only when
                                    // the item is not in memory.
                                    Charset charset = item.isInMemory() ? ZipEntryCharsetDetector.detect(item.getInputStream()) : ZipEntryCharsetDetector.detect(((DiskFileItem)item).getStoreLocation());
                                    is = item.getInputStream();
                                    filesImportService.importZipFile(session, targetDirectory,
                                            is, charset, label, filesToIgnore, overwriteMode);
                                    session.save();
                                    // The continue skips the plain upload for this archive, while
                                    // the finally block below still closes the streams and deletes
                                    // the item.
                                    continue;
                                }

                            }catch (IOException ex){
                                logger.error("Failed to unzip imported file: {}", ex.getMessage());
                                // An IOException after the archive was confirmed skips the item
                                // entirely, while one raised before confirmation lets the file
                                // upload as-is.
                                if(isZip){
                                    continue;
                                }
                            }finally{
                                if(zis != null){
                                    zis.close();
                                }
                                if(is != null){
                                    IOUtils.closeQuietly(is);
                                }
                                // Only a confirmed archive has its temporary item deleted, and
                                // failures during deletion are ignored.
                                if(isZip){
                                    try{
                                        item.delete();
                                    }catch (Exception ex){
                                        //Do nothing
                                    }
                                }
                            }
                        }

                        // An existing child with the escaped name is unlocked or rejected by the
                        // same lock rule as in the new-version branch, then checked out so that it
                        // can be overwritten.
                        JCRNodeWrapper fileNode = targetDirectory.hasNode(escapedName) ? targetDirectory.getNode(escapedName) : null;
                        if(fileNode != null){
                            Map<String, List<java.lang.String>> lockInfos = fileNode.getLockInfos();
                            if(lockInfos.get(null) != null && lockInfos.get(null).contains(renderContext.getUser().getUsername() + ":docspace")){
                                releaseDocumentService.unlock(fileNode);
                            }else if(lockInfos.get(null) != null){
                                JSONObject json = new JSONObject();
                                json.put("error", Messages.get("resources.workspace-factory", "wsf.uploadFileAction.thisDocumentIsLocked", session.getLocale(), "Document is locked"));
                                return new ActionResult(HttpServletResponse.SC_OK, null, json);
                            }
                            session.checkout(fileNode);
                        }

                        // The folder is checked out so that a child can be added to it or
                        // replaced.
                        session.getWorkspace().getVersionManager().checkout(targetDirectory.getPath());
                        InputStream is = null;
                        try {
                            is = item.getInputStream();
                            fileNode = targetDirectory.uploadFile(name, is, JCRContentUtils
                                    .getMimeType(name, item.getContentType()));
                            // The mixin is added on every upload, including when an existing node
                            // is overwritten.
                            fileNode.addMixin("docmix:docspaceDocument");
                        } finally {
                            IOUtils.closeQuietly(is);
                        }

                        session.save();
                        // After the save, the node is re-read by identifier, and this session copy
                        // is the one checkpointed and labeled.
                        fileNode = session.getNodeByIdentifier(fileNode.getIdentifier());
                        fileNode.checkpoint();

                        JCRVersionService.getInstance().addVersionLabel(fileNode, label);

                        HistoryTrackerBean bean = (HistoryTrackerBean) SpringContextSingleton
                                .getBean("org.selveno.services.render.filter.HistoryTrackerBean.docspaceHistory");
                        bean.addHistoryNode(req.getSession(), fileNode.getIdentifier());
                    }
                }
            }catch (AccessDeniedException ex){
                JSONObject json = new JSONObject();
                json.put("error", Messages.get("resources.workspace-factory", "wsf.uploadFileAction.notAllowedToUploadNewVersionOfFile", session.getLocale(), "You are not allowed to upload a new version of this file."));
                return new ActionResult(HttpServletResponse.SC_OK, null, json);
            }finally {
                fileUpload.disposeItems();
            }
        } else {
            logger.warn("Uploaded items are not available. Skipping.");
            JSONObject jsonAnswer = new JSONObject();
            jsonAnswer.put("error", "No files to upload");
            return new ActionResult(HttpServletResponse.SC_BAD_REQUEST, null, jsonAnswer);
        }

        return ActionResult.OK_JSON;
    }

    /**
     * Setter through which the release service is supplied.
     */
    public void setReleaseDocumentService(ReleaseDocumentService releaseDocumentService) {
        this.releaseDocumentService = releaseDocumentService;
    }

    /**
     * Setter through which the zip import service is supplied.
     */
    public void setFilesImportService(FilesImportService filesImportService) {
        this.filesImportService = filesImportService;
    }

}
