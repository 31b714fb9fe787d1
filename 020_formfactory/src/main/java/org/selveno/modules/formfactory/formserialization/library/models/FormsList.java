/*
 * Holds a site's forms under the single property formlist and writes the whole object as JSON
 * through a new Jackson ObjectMapper on each getJson call, turning a serialization failure into an
 * unchecked IllegalStateException.
 */
package org.selveno.modules.formfactory.formserialization.library.models;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The forms of a site, as the builder's forms list reads them: {"formlist": [...]}.
 */
public class FormsList {

    private List<Form> formlist;

    public List<Form> getFormlist() {
        return formlist;
    }

    public void setFormlist(List<Form> formlist) {
        this.formlist = formlist;
    }

    @JsonIgnore
    public String getJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
