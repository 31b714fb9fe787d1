/*
 * Records one execution of a configuration for the history list: the configuration, the
 * execution's number and when it ran (as a date and as formatted text). It also keeps the
 * operation, whether the scheduler started it, its status, the user and the target's answer as
 * JSON.
 */
package org.selveno.modules.remotepublish.webflow;

import java.io.Serializable;
import java.util.Date;

import org.json.simple.JSONObject;

/** One entry of a configuration's history: when, what, by whom, its status and the target's answer. */
public class RemotePublicationExecution implements Serializable {

    private static final long serialVersionUID = 2870271958262300561L;

    private String rpId;
    private int id;
    private Date date;
    private String dateFormatted;
    private String operationType;
    private boolean scheduled;
    private String status;
    private String user;
    /**
     * The target's answer, held as a json-simple object rather than the org.json objects the tests
     * read results with.
     */
    private JSONObject response;

    public void setRpId(String rpId) {
        this.rpId = rpId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDateFormatted(String dateFormatted) {
        this.dateFormatted = dateFormatted;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }
}
