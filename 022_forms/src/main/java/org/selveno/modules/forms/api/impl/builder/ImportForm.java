/*
 * Imports forms from an uploaded zip into the forms folder under a site's form factory node.
 * performImport checks permission, spools the upload to a temporary file, and then inspects the
 * first zip entry. If that entry's name ends in .zip, the archive is treated as a bundle: each
 * entry is extracted to its own temporary file and imported separately. Otherwise the whole
 * uploaded file is imported as one zip. The temporary files are deleted in finally blocks whether
 * or not an import fails.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ImportForm extends AbstractFormWriterResource {
    private static final Logger logger = LoggerFactory.getLogger(ImportForm.class);

    private ImportExportService importExportService;

    public ImportForm(JCRTemplate jcrTemplate, ImportExportService importExportService, SettingsBean settingsBean) {
        super(jcrTemplate, settingsBean, logger);
        this.importExportService = importExportService;
    }

    /**
     * siteIdentifier must identify a site node, or the cast to JCRSiteNode fails. The permission
     * check runs before anything is read or written.
     */
    public void performImport(String siteIdentifier, String language, InputStream source) throws IOException, RepositoryException {
        hasEditorPermission(language, siteIdentifier);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRSiteNode siteNode = (JCRSiteNode) session.getNodeByIdentifier(siteIdentifier);
        JCRNodeWrapper formFactoryNode = getFormFactoryNode(session, siteNode);
        // The upload is copied to disk so the same bytes can be read as a zip and, in the
        // single-form case, passed to the importer as a file resource.
        File file = File.createTempFile("formImport", ".zip");
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            FileUtils.copyInputStreamToFile(source, file);
            fileInputStream = new FileInputStream(file);
            zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // An archive with no entries is rejected, and the outer finally still deletes the
            // temporary file.
            if (zipEntry == null) {
                throw new ZipException("Empty zip archive file");
            } else {
                if (StringUtils.endsWith(zipEntry.getName(), ".zip")) { //supporting also the case when multiple forms are passed in a single zip
                    byte[] buffer = new byte[1024];
                    // Only the first entry's name is checked. Every following entry is extracted
                    // and imported the same way, whatever its name.
                    do {
                        File tempFormFile = File.createTempFile("form", ".zip");
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(tempFormFile);
                            int len = 0;
                            // read returns -1 at the end of the current entry, so this loop copies
                            // the bytes of one entry only.
                            while ((len = zipInputStream.read(buffer)) > 0) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                            // The stream is closed before the import so all bytes are on disk when
                            // importZip reads the file. Closing it again in finally has no further
                            // effect.
                            fileOutputStream.close();
                            Resource resource = new FileSystemResource(tempFormFile);
                            // Each extracted entry is imported into the forms folder under the
                            // form factory, using the same session.
                            importExportService.importZip(formFactoryNode.getPath() + "/forms", resource, 2, session);
                        } finally {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            FileUtils.deleteQuietly(tempFormFile);
                        }
                    } while (zipInputStream.getNextEntry() != null);
                } else {
                    // For a single form, the uploaded temporary file itself is imported, not an
                    // extracted entry.
                    Resource resource = new FileSystemResource(file);
                    importExportService.importZip(formFactoryNode.getPath() + "/forms", resource, 2, session);
                }
            }
        } finally {
            // Closing the zip stream also closes the file stream beneath it. The separate close
            // covers the case where the zip stream was never created.
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            FileUtils.deleteQuietly(file);
        }
    }

}
