/*
 * Builds zip exports of forms for download through the platform import/export service. The
 * single-form export writes one form's export to a temp file and returns it together with the
 * form's display name. The batch export writes each form to its own temp zip, streams that into an
 * outer temp zip and deletes the inner file. Temp files are deleted when an export fails; on
 * success the returned file is left for the caller.
 */
package org.selveno.modules.forms.api.impl.builder;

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
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Export and download form
 */
public class ExportForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(ExportForm.class);
    /**
     * Does the actual export of a node and its content into a zip stream.
     */
    private ImportExportService importExportService;

    /**
     * Default constructor
     *
     * @param jcrTemplate
     * @param importExportService
     */
    public ExportForm(JCRTemplate jcrTemplate, ImportExportService importExportService) {
        super(jcrTemplate, logger);
        this.importExportService = importExportService;
    }

    /**
     * Permission is checked for every identifier before any file is created. Each form becomes one
     * entry of the outer zip, named after its generated inner temp file rather than after the
     * form, so entry names are unique.
     */
    public File exportFormsToZip(final List<String> formIdentifierList, String language) throws IOException, RepositoryException, TransformerException, SAXException {
        for (String formIdentifier : formIdentifierList){
            hasEditorPermission(language, formIdentifier);
        }

        JCRSessionWrapper session = getDefaultSession();
        // The outer zip is a temp file that is returned on success; nothing here deletes it then.
        File formsZip = File.createTempFile("exportedForms", ".zip");
        FileOutputStream formsZipOutStream = new FileOutputStream(formsZip);
        ZipOutputStream zipOutputStream = new ZipOutputStream(formsZipOutStream);
        // Set only after the outer zip has been fully written and closed; the outer finally block
        // uses it to close and delete a half-written zip on any failure.
        boolean completed = false;
        try {

        for (String id : formIdentifierList) {
            // Each form is first exported to its own temp file, then copied into the outer zip as
            // one entry.
            File f = File.createTempFile("exportedForm", ".zip");
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(f);

                JCRNodeWrapper formNodeWrapper = session.getNodeByIdentifier(id);

                logger.info("Exporting form " + formNodeWrapper.getDisplayableName() + " id=" + id);

                Map<String, Object> params = new HashMap<>();
                params.put("includeLive", Boolean.TRUE);
                params.put("metadata", Boolean.TRUE);
                params.put("links", Boolean.TRUE);
                params.put("acl", Boolean.TRUE);
                params.put("content", Boolean.TRUE);
                params.put("wf", Boolean.FALSE);
                params.put("version", Boolean.FALSE);
                // Export options include live content, metadata, links, ACLs and content, but
                // leave out workflow and version data; the cleanup stylesheet path is built from
                // the platform's etc disk path.
                params.put("xsl_path", SettingsBean.getInstance().getSelvenoEtcDiskPath() + "/repository/export/cleanup.xsl");

                importExportService.exportZip(formNodeWrapper, null, fileOutputStream, params);

                zipOutputStream.putNextEntry(new ZipEntry(f.getName()));
                try (FileInputStream in = new FileInputStream(f)) {
                    int len;
                    // Copies the inner zip into the current entry one byte at a time.
                    while ((len = in.read()) != -1) {
                        zipOutputStream.write(len);
                    }
                }
                zipOutputStream.closeEntry();
            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                // The inner temp file is removed whether or not its entry was written.
                FileUtils.deleteQuietly(f);
            }
        }
        // Closing writes the zip's central directory, so completed is set only after this
        // succeeds.
        zipOutputStream.close();
        completed = true;
        } finally {
            if (!completed) {
                IOUtils.closeQuietly(zipOutputStream);
                FileUtils.deleteQuietly(formsZip);
            }
        }
        return formsZip;
    }

    /**
     * Method to export form zip file including all the contents of the form (images, ...)
     *
     * @param formIdentifier Identifier of the form
     * @return form export zip file
     */
    public Map<String,Object> exportFormToZip(final String formIdentifier, String language) throws IOException, RepositoryException, TransformerException, SAXException {

        hasEditorPermission(language, formIdentifier);

        JCRSessionWrapper session = getDefaultSession();

        // This file is returned under "file" and is deleted here only if the export fails. "fileName" holds the form's
        // displayable name.
        File exportedForm = File.createTempFile("exportedForm", ".zip");
        FileOutputStream fileOutputStream = null;
        Map<String,Object> map = new HashMap<>();
        try {
            fileOutputStream = new FileOutputStream(exportedForm);

            JCRNodeWrapper formNodeWrapper = session.getNodeByIdentifier(formIdentifier);

            logger.info("Exporting form " + formNodeWrapper.getDisplayableName() + " id=" + formIdentifier);

            // The display name is recorded before the export runs, so the download can be named
            // after the form.
            map.put("fileName",formNodeWrapper.getDisplayableName());

            Map<String, Object> params = new HashMap<>();
            params.put("includeLive", Boolean.TRUE);
            params.put("metadata", Boolean.TRUE);
            params.put("links", Boolean.TRUE);
            params.put("acl", Boolean.TRUE);
            params.put("content", Boolean.TRUE);
            params.put("wf", Boolean.FALSE);
            params.put("version", Boolean.FALSE);
            params.put("xsl_path", SettingsBean.getInstance().getSelvenoEtcDiskPath() + "/repository/export/cleanup.xsl");

            importExportService.exportZip(formNodeWrapper, null, fileOutputStream, params);

            // Put only after exportZip returns, so if any earlier step throws the key is absent
            // and the finally block deletes the file.
            map.put("file",exportedForm);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            if (!map.containsKey("file")) {
                FileUtils.deleteQuietly(exportedForm);
            }
        }

        return map;
    }
}
