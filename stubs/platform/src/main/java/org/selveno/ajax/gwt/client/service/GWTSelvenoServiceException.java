/* Stand-in of the platform: the error of the administration UI's services. */
package org.selveno.ajax.gwt.client.service;

public class GWTSelvenoServiceException extends Exception {

    public GWTSelvenoServiceException(String message) {
        super(message);
    }
}
