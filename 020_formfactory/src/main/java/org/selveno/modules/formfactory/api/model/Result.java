package org.selveno.modules.formfactory.api.model;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One stored submission: who sent it, when, from where, and the values of each field.
 */
@XmlRootElement
public class Result {
    private String id;
    private List<ResultData> results;
    private String origin;
    private Date submissionDate;
    private String username;
    private String remoteAddress;

    /**
     * The remote address is not part of construction. It stays null until setRemoteAddress is
     * called.
     */
    public Result(String identifier, String username, Date submissionDate, String origin, List<ResultData> results) {
        this.username=username;
        this.submissionDate = submissionDate;
        this.results=results;
        this.origin = origin;
        this.id = identifier;
    }

    public String getUsername() {
        return username;
    }

    public Date getSubmissionDate() {
        return submissionDate;
    }

    public List<ResultData> getResults() {
        return results;
    }

    public String getOrigin() {
        return origin;
    }

    public String getID() {
        return id;
    }
    
    /**
     * This is the only field that can change after construction.
     */
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }
    
    public String getRemoteAddress() {
        return remoteAddress;
    }
}
