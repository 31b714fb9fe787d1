/*
 * Stand-in of the platform: the parts of a multipart request. The host parses a multipart request into one and
 * hands it to the action as the request attribute "fileUpload"; its form fields join the action's parameters.
 */
package org.selveno.tools.files;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUpload {

    private final Map<String, DiskFileItem> fileItems = new LinkedHashMap<>();
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();

    public FileUpload(HttpServletRequest request) throws FileUploadException {
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
            if (item.isFormField()) {
                parameters.computeIfAbsent(item.getFieldName(), name -> new ArrayList<>()).add(item.getString());
            } else if (!item.getName().isEmpty()) {
                fileItems.put(item.getFieldName(), (DiskFileItem) item);
            }
        }
    }

    /** The uploaded files, by form field name. */
    public Map<String, DiskFileItem> getFileItems() {
        return fileItems;
    }

    /** The form fields. */
    public Map<String, List<String>> getParameterMap() {
        return parameters;
    }

    /** Deletes the files' temporary storage. */
    public void disposeItems() {
        fileItems.values().forEach(FileItem::delete);
    }

    /** Deletes the files' temporary copies. */
    public void markFilesAsConsumed() {
        disposeItems();
    }
}
