/*
 * Plain holder, not a GraphQL type, for one submission being migrated: id, username, date, origin
 * and a list of MigrationResultData. The ip field is not a constructor argument, so it stays null
 * until setIp is called.
 */
package org.selveno.modules.forms.elasticsearch.api.models;

import java.util.List;

public class MigrationResult {

    private String id;
    private List<MigrationResultData> results;
    private String origin;
    private String submissionDate;
    private String username;
    private String ip;

    /**
     * The identifier argument becomes id, which getId returns.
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

    /**
     * Stores remoteAddress as ip, which getIp returns.
     */
    public void setIp(String remoteAddress) {
        this.ip = remoteAddress;
    }

    public String getIp() {
        return ip;
    }
}
