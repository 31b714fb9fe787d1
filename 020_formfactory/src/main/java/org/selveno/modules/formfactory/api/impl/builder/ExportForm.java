/*
 * Exports form nodes from the content repository as zip archives through the import/export
 * service. Both methods use the same fixed set of export options. exportFormsToZip runs the editor
 * permission check for every identifier first. It then exports each form to its own temporary zip,
 * copies that zip into one outer archive as an entry, and deletes each per-form file as it goes.
 * exportFormToZip exports a single form and returns its displayable name together with the
 * temporary zip. In both methods the returned file stays on disk for the caller, and once the
 * output streams are open a failure deletes the partial output.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jcr.RepositoryException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ExportForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(ExportForm.class);
    /**
     * Used by both methods to write a form subtree as a zip into a stream.
     */
    private ImportExportService importExportService;

    public ExportForm(JCRTemplate jcrTemplate, ImportExportService importExportService) {
        super(jcrTemplate, logger);
        this.importExportService = importExportService;
    }

    /**
     * This service retrieve a list of UUIDs of form contentNodes and retrieve each node corresponding
     * to the UUIDs then create a zip containing forms folders
     *
     * @param formIdentifierList the list containing the UUIDs of each form to export
     * @param language the language to be applied to the session
     * @return the zip file containing one exported zip per form
     * @throws IOException
     * @throws RepositoryException
     * @throws TransformerException
     * @throws SAXException
     */
    public File exportFormsToZip(List<String> formIdentifierList, String language) throws IOException, RepositoryException, TransformerException, SAXException {

        // Every identifier is checked before any temporary file or stream exists, so a check that
        // aborts the call leaves nothing to clean up.
        for(String formIdentifier : formIdentifierList){
            hasEditorPermission(language, formIdentifier);
        }

        // The session is taken without the language argument; language only feeds the permission
        // checks above.
        JCRSessionWrapper session = getDefaultSession();

        // The outer archive is returned, not deleted here unless the export fails, so the caller owns its cleanup.
        File formsZip = File.createTempFile("exportedForms", ".zip");
        FileOutputStream formsZipOutStream = new FileOutputStream(formsZip);
        ZipOutputStream zipOutputStream = new ZipOutputStream(formsZipOutStream);
        // Becomes true only after the outer stream has closed successfully; the outer finally
        // block relies on it to tell a finished archive from a partial one.
        boolean zipComplete = false;
        try {

        for (String id : formIdentifierList) {

            // Each form gets its own temporary zip because exportZip writes to a stream; the
            // temporary name, such as exportedForm plus random digits plus .zip, later becomes the
            // entry name, so entries do not collide.
            File f = File.createTempFile("exportedForm", ".zip");
            FileOutputStream fileOutputStream = null;

            try {

                fileOutputStream = new FileOutputStream(f);
                JCRNodeWrapper formNodeWrapper = session.getNodeByIdentifier(id);

                logger.info("Exporting form " + formNodeWrapper.getDisplayableName() + " id=" + id);

                Map<String, Object> params = new HashMap<String, Object>();
                // Fixed options: includeLive, metadata, links, acl and content are on, while wf
                // and version are off; xsl_path points to cleanup.xsl under the settings' etc disk
                // path.
                params.put("includeLive", Boolean.TRUE);
                params.put("metadata", Boolean.TRUE);
                params.put("links", Boolean.TRUE);
                params.put("acl", Boolean.TRUE);
                params.put("content", Boolean.TRUE);
                params.put("wf", Boolean.FALSE);
                params.put("version", Boolean.FALSE);
                params.put("xsl_path", SettingsBean.getInstance().getSelvenoEtcDiskPath() + "/repository/export/cleanup.xsl");

                importExportService.exportZip(formNodeWrapper, null, fileOutputStream, params);

                // The per-form temporary file name is reused as the entry name inside the outer
                // archive.
                zipOutputStream.putNextEntry(new ZipEntry(f.getName()));
                FileInputStream fileInputStream = new FileInputStream(f);
                try {
                    // Copies the per-form zip into the current entry one byte at a time until read
                    // returns -1.
                    for (int readBytes = fileInputStream.read(); readBytes != -1; readBytes = fileInputStream.read()) {
                        zipOutputStream.write(readBytes);
                    }
                } finally {
                    fileInputStream.close();
                }
                // The entry must be closed before the next loop pass calls putNextEntry.
                zipOutputStream.closeEntry();

            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                // Runs whether or not the export succeeded, so per-form files never outlive their
                // loop pass.
                FileUtils.deleteQuietly(f);
            }
        }
        // Closing writes the archive's central directory; the outer zip is not readable until this
        // returns.
        zipOutputStream.close();
        zipComplete = true;
        } finally {
            // On any failure both streams are closed quietly and the partial outer archive is
            // deleted, so nothing half-written is returned.
            if (!zipComplete) {
                IOUtils.closeQuietly(zipOutputStream);
                IOUtils.closeQuietly(formsZipOutStream);
                FileUtils.deleteQuietly(formsZip);
            }
        }

        return formsZip;
    }

    /**
     * Returns a map holding "fileName", the form's displayable name, and "file", the temporary
     * zip, which the caller must delete.
     */
    public Map<String, Object> exportFormToZip(String formIdentifier, String language) throws IOException, RepositoryException, TransformerException, SAXException {

        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper session = getDefaultSession();

        File exportedForm = File.createTempFile("exportedForm", ".zip");
        FileOutputStream fileOutputStream = null;
        Map<String, Object> map = new HashMap<String, Object>();

        try {

            fileOutputStream = new FileOutputStream(exportedForm);
            JCRNodeWrapper formNodeWrapper = session.getNodeByIdentifier(formIdentifier);

            logger.info("Exporting form " + formNodeWrapper.getDisplayableName() + " id=" + formIdentifier);
            map.put("fileName", formNodeWrapper.getDisplayableName());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("includeLive", Boolean.TRUE);
            params.put("metadata", Boolean.TRUE);
            params.put("links", Boolean.TRUE);
            params.put("acl", Boolean.TRUE);
            params.put("content", Boolean.TRUE);
            params.put("wf", Boolean.FALSE);
            params.put("version", Boolean.FALSE);
            params.put("xsl_path", SettingsBean.getInstance().getSelvenoEtcDiskPath() + "/repository/export/cleanup.xsl");

            importExportService.exportZip(formNodeWrapper, null, fileOutputStream, params);

            // The "file" key is added only after exportZip returns; the finally block uses its
            // absence to recognise a failed export.
            map.put("file", exportedForm);
            return map;

        } finally {
            // The stream is closed here, and the export file stays on disk for the caller unless the export failed.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (!map.containsKey("file")) {
                FileUtils.deleteQuietly(exportedForm);
            }
        }
    }


}
