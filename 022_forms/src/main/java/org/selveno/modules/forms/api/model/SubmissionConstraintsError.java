package org.selveno.modules.forms.api.model;

import org.json.JSONObject;

/**
 * The answer given when a submission constraint blocks a form: the constraint's type and the message to show.
 */
public class SubmissionConstraintsError {

    private final String type;
    private final String message;

    public SubmissionConstraintsError(String type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getJson() {
        return new JSONObject().put("type", type).put("message", message == null ? JSONObject.NULL : message)
                .toString();
    }
}
