package org.selveno.modules.forms.api.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JSON envelope of the API's answers: a status ("success" or "error"), its code, a message and the data.
 */
@XmlRootElement
public class ApiResponse {

    private String status;
    private int code;
    private String message;
    private Object data;

    public ApiResponse() {
    }

    public ApiResponse(String status, int code, String message, Object data) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
