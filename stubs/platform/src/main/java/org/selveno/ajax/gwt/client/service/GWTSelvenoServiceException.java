/* Stand-in of the platform: an error of the edit UI's services. */
package org.selveno.ajax.gwt.client.service;

public class GWTSelvenoServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public GWTSelvenoServiceException(String message) {
        super(message);
    }
}
