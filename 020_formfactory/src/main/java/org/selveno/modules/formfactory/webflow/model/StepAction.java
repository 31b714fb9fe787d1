package org.selveno.modules.formfactory.webflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * StepAction class
 *
 */
public class StepAction implements Serializable {

    private static final long serialVersionUID = 8745837686218807752L;

    /**
     * Copies made by Form's copy constructors share one StepAction, so changes here show in every
     * copy.
     */
    private List<Field> stepActionContent;
    private String stepActionJcrId;


    /**
     * Step Action constructor
     */
    public StepAction() {
        // Starts with an empty list of action fields.
        this.stepActionContent = new ArrayList<>();

    }

    /**
     * Step Action constructor with content
     * @param stepActionContent The step action content
     */
    public StepAction(List<Field> stepActionContent) {
        // Keeps the given list by reference.
        this.stepActionContent = stepActionContent;
    }


    /**
     * get step action content
     */
    public List<Field> getStepActionContent() {
        return stepActionContent;
    }

    /**
     * Sets step action content
     * @param stepActionContent The step action content
     */
    public void setStepActionContent(List<Field> stepActionContent) {
        this.stepActionContent = stepActionContent;
    }

    public String getStepActionJcrId() {
        return stepActionJcrId;
    }

    public void setStepActionJcrId(String stepActionJcrId) {
        this.stepActionJcrId = stepActionJcrId;
    }

}
