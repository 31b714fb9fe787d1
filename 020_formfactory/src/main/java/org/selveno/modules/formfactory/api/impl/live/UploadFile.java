/*
 * Copies an uploaded stream into a new temporary file and wraps the outcome in an ApiResponse. On
 * success the data map carries the temp file's absolute path, the original name, the field name,
 * the type and the form ID, so a later step can find the file. On an I/O failure the partial file
 * is removed and a 500 error response with no data is returned.
 */
package org.selveno.modules.formfactory.api.impl.live;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.selveno.modules.formfactory.api.model.ApiResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFile {

    private static final Logger logger = LoggerFactory.getLogger(UploadFile.class);
    
    public ApiResponse performUpload(String formId, String fieldName, String fileName, String type, InputStream source) {
        
        String prefix = "ffFileUpload";
        String sufix = ".tmp";
        File file = null;
        try {
            // The file gets a unique name such as ffFileUpload123.tmp. It is deleted here only when
            // the copy fails; otherwise callers get its absolute path.
            file = File.createTempFile(prefix, sufix);
            int read = 0;
            // Copies 1024 bytes at a time and writes only the count each read returned. A
            // 2500-byte upload goes in as 1024, 1024, then 452 bytes, and the -1 from read ends
            // the loop.
            byte[] bytes = new byte[1024];

            OutputStream out = new FileOutputStream(file);
            try {
                while ((read = source.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            if (file != null) {
                file.delete();
            }
            logger.error("Failed to create tmp file: " + e.getMessage());
            return new ApiResponse("error", 500, "File " + fileName + " could not be uploaded", null);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("tempFileName", file.getAbsolutePath());
        map.put("originalFileName", fileName);
        map.put("name", fieldName);
        // Underscores become slashes, so "image_png" is stored as "image/png".
        map.put("type", type.replace("_", "/"));
        map.put("formId", formId);

        return new ApiResponse("success", 200, "File " + fileName + " uploaded successfully", map);

    }

}
