/*
 * Imports an uploaded zip of forms into the "forms" folder under a site's form factory node.
 * performImport runs the editor permission check on the site and spools the upload to a temporary
 * file. It then looks at the first zip entry. If that entry's name ends in .zip, each entry is
 * treated as one form export, copied to its own temporary file and imported separately. Otherwise
 * the whole upload is imported as a single form export. All temporary files and streams are
 * released in finally blocks.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.importexport.ImportExportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class ImportForm extends AbstractFormWriterResource {

    private static final Logger logger = LoggerFactory.getLogger(ImportForm.class);
    private ImportExportService importExportService;

    public ImportForm(JCRTemplate jcrTemplate, ImportExportService importExportService) {
        super(jcrTemplate, logger);
        this.importExportService = importExportService;
    }

    /**
     * Receives a zip stream and imports the forms it contains under the site's forms folder.
     * The zip either contains one zip per form or is itself a single form export.
     *
     * @param siteIdentifier the virtual site identifier that will receive the forms
     * @param language       the language to be applied to the session
     * @param source         the inputStream of a zip that contains zips of each form
     * @throws IOException
     * @throws RepositoryException
     */
    public void performImport(String siteIdentifier, String language, InputStream source) throws IOException, RepositoryException {

        hasEditorPermission(language, siteIdentifier);

        // The session carries the request language and is also passed to each importZip call.
        JCRSessionWrapper session = getDefaultSession(language);
        JCRSiteNode siteNode = (JCRSiteNode) session.getNodeByIdentifier(siteIdentifier);
        JCRNodeWrapper formFactoryNode = getFormFactoryNode(session, siteNode);
        // The upload goes to disk first because the single-form branch needs the whole file as a
        // resource, while the nested branch needs it as a zip stream.
        File file = File.createTempFile("formImport", ".zip");
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {

            FileUtils.copyInputStreamToFile(source, file);

            fileInputStream = new FileInputStream(file);
            zipInputStream = new ZipInputStream(fileInputStream);

            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // An empty archive, or data that is not a zip at all, yields no first entry and is
            // rejected here before any import runs.
            if (zipEntry == null) {
                throw new IOException("The uploaded file is not a zip or contains no entries");
            }

            // The first entry alone decides the mode: a first entry named contact.zip selects
            // per-entry import, and any other name imports the upload as one export.
            if (StringUtils.endsWith(zipEntry.getName(), ".zip")) {

                byte[] buffer = new byte[1024];
                // The do-while form is needed because the first entry is already positioned by the
                // earlier getNextEntry call and must be processed before advancing.
                do {

                    File tempFormFile = File.createTempFile("form", ".zip");
                    FileOutputStream fileOutputStream = null;

                    try {
                        fileOutputStream = new FileOutputStream(tempFormFile);

                        int len = 0;
                        // read returns only the current entry's bytes and signals the entry's end,
                        // so each temporary file receives exactly one nested zip.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }

                        // Closed before importing so all bytes are on disk; the second close in
                        // finally then has no effect.
                        fileOutputStream.close();
                        Resource resource = new FileSystemResource(tempFormFile);
                        importExportService.importZip(formFactoryNode.getPath() + "/forms", resource, 2, session);
                    } finally {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        // Each per-entry file is deleted whether its import succeeded or not.
                        FileUtils.deleteQuietly(tempFormFile);
                    }
                } while (zipInputStream.getNextEntry() != null);


            } else {
                // In this branch the spooled upload itself is imported, so it must stay on disk
                // until importZip returns.
                Resource resource = new FileSystemResource(file);
                importExportService.importZip(formFactoryNode.getPath() + "/forms", resource, 2, session);
            }

        } finally {
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            // The spooled upload is deleted after the streams are closed, on success and on
            // failure alike.
            FileUtils.deleteQuietly(file);
        }

    }

}
