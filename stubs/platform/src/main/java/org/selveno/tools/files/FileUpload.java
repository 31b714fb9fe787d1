/*
 * Stand-in of the platform: the files of a multipart request, parsed by the host before an action runs and handed
 * to it as the request attribute "fileUpload"; the form fields join the action's parameters.
 */
package org.selveno.tools.files;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUpload {

    private final Map<String, DiskFileItem> fileItems = new HashMap<>();
    private final Map<String, List<String>> parameters = new HashMap<>();

    public FileUpload(HttpServletRequest request) throws FileUploadException {
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (item.isFormField()) {
                parameters.computeIfAbsent(item.getFieldName(), name -> new java.util.ArrayList<>())
                        .add(item.getString());
            } else {
                fileItems.put(item.getFieldName(), (DiskFileItem) item);
            }
        }
    }

    public Map<String, DiskFileItem> getFileItems() {
        return fileItems;
    }

    public Map<String, List<String>> getParameterMap() {
        return parameters;
    }

    /** Deletes the files' temporary copies. */
    public void markFilesAsConsumed() {
        fileItems.values().forEach(DiskFileItem::delete);
    }
}
