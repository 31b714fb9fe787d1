/*
 * GraphQL type FormResults for one page of submissions, together with the form's labels and name.
 * The constructor fills only results, labels and formName. The paging fields stay null or false
 * until setPageInfo or the individual setters run. setPageInfo is the path that keeps hasNext and
 * hasPrevious consistent with total, page and size.
 */
package org.selveno.modules.forms.elasticsearch.api.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.List;

@GraphQLName("FormResults")
@GraphQLDescription("GraphQL object contains list of form results")
public class FormResults {

    private List<FormResult> results;
    private Integer currentPage;
    private Integer pageSize;
    /**
     * Both flags default to false, and currentPage, pageSize and total default to null, until a
     * setter runs.
     */
    private boolean hasNext;
    private boolean hasPrevious;
    private Long total;
    private List<Label> labels;
    private String formName;

    public FormResults(List<FormResult> results, List<Label> labels, String formName) {
        this.results = results;
        this.labels = labels;
        this.formName = formName;
    }

    @GraphQLField
    public List<FormResult> getResults() {
        return results;
    }

    @GraphQLField
    public Integer getCurrentPage() {
        return currentPage;
    }

    @GraphQLField
    public Integer getPageSize() {
        return pageSize;
    }

    @GraphQLField
    public boolean isHasNext() {
        return hasNext;
    }

    @GraphQLField
    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    @GraphQLField
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    /**
     * Pages are counted from 1. For example, total=25, page=2, size=10 gives 20<25, so hasNext is
     * true, and page>1, so hasPrevious is true. With page=3 the check is 30<25, so hasNext is
     * false. A null argument causes a NullPointerException on unboxing after the three fields are
     * assigned. page*size is an int product, so it wraps once it goes past Integer.MAX_VALUE.
     */
    public void setPageInfo(Long total, Integer page, Integer size) {
        this.total = total;
        this.currentPage = page;
        this.pageSize = size;
        this.hasNext = page * size < total;
        this.hasPrevious = page > 1;
    }

    @GraphQLField
    public List<Label> getLabels() {
        return labels;
    }

    @GraphQLField
    public String getFormName() {
        return formName;
    }
}
