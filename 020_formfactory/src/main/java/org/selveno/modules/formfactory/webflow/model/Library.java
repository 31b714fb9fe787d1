package org.selveno.modules.formfactory.webflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Library class
 *
 */
public class Library implements Serializable {

    private static final long serialVersionUID = -1483446197977080849L;

    /* Library forms List */
    private List<Form> formsList;

    /* Library constructor */
    public Library() {
        // Starts with an empty list. The setter replaces it by reference and may leave it null.
        this.formsList = new ArrayList<Form>();

    }

    /**
     * get Library forms list
     */
    public List<Form> getFormsList() {
        return formsList;
    }

    /**
     * set Library forms List
     */
    public void setFormsList(List<Form> formsList) {
        this.formsList = formsList;
    }
}
