/*
 * GraphQL type FormResult for one submission: id, username, submission date, origin, IP address
 * and its FormField list. The constructor sets all six. Only submissionDate and fields can be
 * replaced afterwards, through setters that are not GraphQL fields, so id, username, origin and
 * ipAddress stay as constructed.
 */
package org.selveno.modules.forms.elasticsearch.api.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.List;

@GraphQLName("FormResult")
@GraphQLDescription("GraphQL object contains form result")
public class FormResult {
    private String id;
    private String username;
    /**
     * Kept as a string, so its format is whatever the caller passes in or sets later.
     */
    private String submissionDate;
    private String origin;
    private String ipAddress;
    private List<FormField> fields;

    /**
     * The fifth argument, ipAddress, is what getIpAddress returns.
     */
    public FormResult(String id, String username, String submissionDate, String origin, String ipAddress, List<FormField> fields) {
        this.id = id;
        this.username = username;
        this.submissionDate = submissionDate;
        this.origin = origin;
        this.ipAddress = ipAddress;
        this.fields = fields;
    }

    @GraphQLField
    public String getId() {
        return id;
    }

    @GraphQLField
    public String getSubmissionDate() {
        return submissionDate;
    }

    @GraphQLField
    public String getOrigin() {
        return origin;
    }

    @GraphQLField
    public String getIpAddress() {
        return ipAddress;
    }

    @GraphQLField
    public String getUsername() {
        return username;
    }

    public void setSubmissionDate(String submissionDate) {
        this.submissionDate = submissionDate;
    }

    @GraphQLField
    public List<FormField> getFields() {
        return fields;
    }

    public void setFields(List<FormField> fields) {
        this.fields = fields;
    }
}
