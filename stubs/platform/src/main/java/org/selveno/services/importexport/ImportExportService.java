/*
 * Stand-in of the platform: content export and import. An export is a zip holding the node and its subtree as a
 * JCR system view (repository.xml); an import reads the .xml entries of such a zip below a parent node, the
 * imported nodes getting new identifiers. Export parameters (an XSL clean-up, versions) are not applied.
 */
package org.selveno.services.importexport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.springframework.core.io.Resource;

public class ImportExportService {

    private static final ImportExportService INSTANCE = new ImportExportService();

    public static ImportExportService getInstance() {
        return INSTANCE;
    }

    public void exportZip(JCRNodeWrapper node, JCRNodeWrapper exportRoot, OutputStream out, Map<String, Object> params)
            throws RepositoryException, IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("repository.xml"));
        node.getSession().exportSystemView(node.getPath(), zip, false, false);
        zip.closeEntry();
        zip.finish();
    }

    public void importZip(String parentNodePath, Resource file, int rootBehaviour, JCRSessionWrapper session)
            throws IOException, RepositoryException {
        try (InputStream in = file.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith(".xml")) {
                    session.importXML(parentNodePath, new FilterInputStream(zip) {
                        @Override
                        public void close() {
                            // the zip stays open for its next entries
                        }
                    },
                            ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
                }
            }
        }
        session.save();
    }
}
