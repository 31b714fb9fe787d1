/*
 * Stand-in of the platform's GraphQL provider module: files sent with a multipart GraphQL request. An Upload
 * argument names the part that holds the file.
 */
package org.selveno.modules.graphql.provider.dxm.upload;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import graphql.schema.DataFetchingEnvironment;

public final class UploadHelper {

    private UploadHelper() {
    }

    public static boolean isValidFileUpload(String name, DataFetchingEnvironment environment) {
        return getFileUpload(name, environment) != null;
    }

    public static Part getFileUpload(String name, DataFetchingEnvironment environment) {
        // the request, as the GraphQL endpoint puts it in the context
        Object context = environment.getGraphQlContext().get(HttpServletRequest.class);
        if (!(context instanceof HttpServletRequest) || name == null) {
            return null;
        }
        try {
            return ((HttpServletRequest) context).getPart(name);
        } catch (Exception e) {
            return null;
        }
    }
}
