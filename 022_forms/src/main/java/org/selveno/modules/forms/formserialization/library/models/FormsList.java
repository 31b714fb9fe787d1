/*
 * Holds a page of forms as a mutable bean and produces its JSON through getJson, which runs a new
 * Jackson ObjectMapper over the getters, so the output keys are draw, recordsTotal,
 * recordsFiltered and data.
 */
package org.selveno.modules.forms.formserialization.library.models;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One page of the forms list, in the shape a datatables client reads: draw, the totals and the rows.
 */
public class FormsList {

    private int draw;
    private int recordsTotal;
    private int recordsFiltered;
    /**
     * The mapper writes a null list as JSON null.
     */
    private List<Form> data;

    public int getDraw() {
        return draw;
    }

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public int getRecordsTotal() {
        return recordsTotal;
    }

    public void setRecordsTotal(int recordsTotal) {
        this.recordsTotal = recordsTotal;
    }

    public int getRecordsFiltered() {
        return recordsFiltered;
    }

    public void setRecordsFiltered(int recordsFiltered) {
        this.recordsFiltered = recordsFiltered;
    }

    public List<Form> getData() {
        return data;
    }

    public void setData(List<Form> data) {
        this.data = data;
    }

    /**
     * JsonIgnore keeps this getter from becoming a json property, which would make the mapper call
     * getJson again while writing this object.
     */
    @JsonIgnore
    public String getJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // A serialization failure becomes an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
