/*
 * Streams a file stored as base64 inside a form submission at /esfile. The path must be
 * /<formId>/<submissionId>/<fieldId>/<fileName>. The first three segments select the stored entry
 * through FormESStorageService, and the last only names the download. The stored entry supplies
 * the "mimetype", "size" and "blob" values used for the headers and body. A wrong segment count or
 * a lookup failure answers 404.
 */
package org.selveno.modules.forms.elasticsearch.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.selveno.modules.forms.elasticsearch.exceptions.FormFactoryElasticSearchStorageException;
import org.selveno.modules.forms.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ESFile Servlet class retrieves files stored as base64 within Elasticsearch
 */
@Component(
        service = {HttpServlet.class, Servlet.class},
        property = {"alias=/esfile", "osgi.http.whiteboard.servlet.asyncSupported=true"},
        immediate = true
)
public class ESFileServlet extends HttpServlet implements Servlet {
    private static final String DEFAULT_ENCODING = "UTF-8";

    // pathInfo starts with "/", so "/f1/s2/field3/a.pdf" splits into ["", "f1", "s2", "field3",
    // "a.pdf"]. That gives five parts, which is why the indexes below start at 1.
    private static final int TOTAL_PATH_PARTS = 5;
    private static final int FORM_ID_INDEX = 1;
    private static final int SUBMISSION_ID_INDEX = 2;
    private static final int FIELD_ID_INDEX = 3;
    private static final int FILE_NAME_INDEX = 4;
    private static Logger logger = LoggerFactory.getLogger(ESFileServlet.class);

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        logger.debug("Form file download servlet");

        // Split url into parts
        String[] paths = req.getPathInfo() != null ? req.getPathInfo().split("\\/") : new String[0];
        // Check number of parts
        if (paths.length == TOTAL_PATH_PARTS) {
            String formUUID = paths[FORM_ID_INDEX];
            String submissionId = paths[SUBMISSION_ID_INDEX];
            String fieldId = paths[FIELD_ID_INDEX];
            String filename = paths[FILE_NAME_INDEX];

            FormESStorageService fss = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
            Map<String, Object> source = null;
            try {
                source = fss.getSubmissionFileData(formUUID, submissionId, fieldId);
            } catch (FormFactoryElasticSearchStorageException e) {
                // After this 404, source stays null, so the block below is skipped.
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File does not exist");
            }

            if (source != null) {
                // Get mimetype from source
                String mimeType = source.get("mimetype").toString();
                // Set mimetype header
                resp.setCharacterEncoding(ESFileServlet.DEFAULT_ENCODING);
                resp.setContentType(mimeType);
                resp.setHeader("Content-disposition", "filename=" + URLEncoder.encode(filename, ESFileServlet.DEFAULT_ENCODING));
                // The declared length comes from the stored "size" value, not from the length of
                // the decoded bytes.
                resp.setContentLength((Integer) source.get("size"));

                // Try to get OutputStream from response
                try (OutputStream out = resp.getOutputStream()) {
                    // Get base 64 string from source
                    String encodedSource = (String) source.get("blob");
                    // If String isn't null, get bytes and write to OutputStream
                    if (encodedSource != null) {
                        // Turn base 64 string to byte array
                        byte[] decodedByteArray = Base64.decodeBase64(encodedSource.getBytes());
                        // Write bytes to OutputStream
                        IOUtils.write(decodedByteArray, out);
                    }
                } catch (IOException e) {
                    logger.error("Failed to download file due to: {}", e.getMessage(), e);
                    // If decoded bytes have already been flushed, the response is committed and
                    // the failure is only logged.
                    if (!resp.isCommitted()) {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File does not exist");
                    }
                }
            }
        } else {
            // A file name containing "/" adds segments, for example "/f/s/fd/dir/a.pdf" gives six
            // parts, so it is answered with 404 as well.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File does not exist");
        }
    }
}
