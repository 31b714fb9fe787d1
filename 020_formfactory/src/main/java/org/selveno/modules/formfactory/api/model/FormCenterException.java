package org.selveno.modules.formfactory.api.model;

import java.util.Locale;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.selveno.utils.i18n.Messages;

public class FormCenterException  extends WebApplicationException {

    /**
     * Builds a JSON error response. The message is a key in the forms-core resource bundle, and
     * the last argument is the fallback text when the key is missing.
     */
    public FormCenterException(Response.Status status, String message, Object additionalData, Locale locale) {
        super(Response.status(status).entity(
                new ApiResponse("error", status.getStatusCode(), Messages.get("resources.forms-core", message, locale,
                        "Due to an error the request could not be performed."), additionalData)).type(MediaType.APPLICATION_JSON).
                build());

    }

}
