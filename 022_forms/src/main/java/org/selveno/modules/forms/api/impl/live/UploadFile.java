/*
 * Copies an uploaded stream into a new temporary file and returns an ApiResponse whose data map
 * describes it: temp path, original name, field name, MIME type and form id. On success the file
 * stays on disk and only its absolute path is passed on.
 */
package org.selveno.modules.forms.api.impl.live;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.selveno.modules.forms.api.model.ApiResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFile {

    private static final Logger logger = LoggerFactory.getLogger(UploadFile.class);

    public ApiResponse performUpload(String formId, String fieldName, String fileName, String type, InputStream source) throws IOException {

        String prefix = "ffFileUpload";
        String suffix = ".tmp";

        // createTempFile picks a unique name in the default temporary directory.
        File file = File.createTempFile(prefix, suffix);

        try (OutputStream out = new FileOutputStream(file)) {
            int read = 0;
            byte[] bytes = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1; the source stream is not closed
            // here.
            while ((read = source.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            // Fail to create tmp file.
            logger.error("Failed to create tmp file: " + e.getMessage());
            // A partly written file is deleted and an error response with code 500 is returned
            // instead of the exception.
            file.delete();
            return new ApiResponse("error", 500, "File " + fileName + " could not be uploaded", null);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("tempFileName", file.getAbsolutePath());
        map.put("originalFileName", fileName);
        map.put("name", fieldName);
        // Underscores in the type become slashes, so "image_png" becomes "image/png".
        map.put("type", type.replace("_", "/"));
        map.put("formId", formId);

        return new ApiResponse("success", 200, "File " + fileName + " uploaded successfully", map);
    }
}
