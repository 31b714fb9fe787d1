/*
 * Holds one page of a form: its position number, the Field objects it shows and an optional jcrId.
 * Form numbers its steps by list index and renumbers them with setStepNumber after a removal.
 */
package org.selveno.modules.formfactory.webflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Step class
 *
 */

public class Step implements Serializable {

    private static final long serialVersionUID = 8745837686218807752L;

    /* Step data */
    private long stepNumber;
    private List<Field> stepContent;
    private String stepJcrId;


    /**
     * Step constructor
     */
    public Step(long stepNumber) {
        this.stepNumber = stepNumber;
        // Starts with an empty, modifiable content list.
        this.stepContent = new ArrayList<Field>();

    }

    /**
     * Step constructor with content
     */
    public Step(long stepNumber, List<Field> stepContent) {
        this.stepNumber = stepNumber;
        // Keeps the given list itself, not a copy.
        this.stepContent = stepContent;
    }

    /**
     * Leaves stepContent null until setStepContent is called.
     */
    public Step() {

    }


    /**
     * get step number
     */
    public long getStepNumber() {
        return stepNumber;
    }

    /**
     * Sets step number
     */
    public void setStepNumber(long stepNumber) {
        this.stepNumber = stepNumber;
    }

    /**
     * get step content
     */
    public List<Field> getStepContent() {
        return stepContent;
    }

    /**
     * Sets step content
     */
    public void setStepContent(List<Field> stepContent) {
        this.stepContent = stepContent;
    }

    public String getStepJcrId() {
        return stepJcrId;
    }

    public void setStepJcrId(String stepJcrId) {
        this.stepJcrId = stepJcrId;
    }

}
