/*
 * Plain holder, without GraphQL annotations, for one submission's data during migration: id,
 * username, submission date, origin and a list of MigrationResultData. The constructor does not
 * set the IP, so it stays null until setIp is called.
 */
package org.selveno.modules.formfactory.elasticsearch.api.models;

import java.util.List;

/**
 * Model for Migration operation
 */
public class MigrationResult {

    private String id;
    private List<MigrationResultData> results;
    private String origin;
    private String submissionDate;
    private String username;
    private String ip;

    /**
     * The identifier argument is stored as id and read back through getId.
     */
    public MigrationResult(String identifier, String username, String submissionDate, String origin, List<MigrationResultData> results) {
        this.username = username;
        this.submissionDate = submissionDate;
        this.results = results;
        this.origin = origin;
        this.id = identifier;
    }

    public String getUsername() {
        return username;
    }

    public String getSubmissionDate() {
        return submissionDate;
    }

    public List<MigrationResultData> getResults() {
        return results;
    }
    public String getOrigin() {
        return origin;
    }

    public String getId() {
        return id;
    }
    public void setIp(String remoteAddress) {
        ip = remoteAddress;
    }

    public String getIp() {
        return ip;
    }
}
