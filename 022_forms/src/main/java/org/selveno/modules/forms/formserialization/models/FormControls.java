package org.selveno.modules.forms.formserialization.models;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Nullable Booleans keep "not set" apart from false for the hide flags.
 */
public class FormControls {

    private Boolean hideReset;
    private Boolean hidePrevious;
    private String submitLabel;
    private String nextLabel;
    private String previousLabel;
    private String resetLabel;

    public Boolean getHideReset() {
        return hideReset;
    }

    public void setHideReset(Boolean hideReset) {
        this.hideReset = hideReset;
    }

    public Boolean getHidePrevious() {
        return hidePrevious;
    }

    public void setHidePrevious(Boolean hidePrevious) {
        this.hidePrevious = hidePrevious;
    }

    public String getSubmitLabel() {
        return submitLabel;
    }

    public void setSubmitLabel(String submitLabel) {
        this.submitLabel = submitLabel;
    }

    /**
     * next, previous and reset labels are left out of JSON when null or empty. submitLabel has no
     * such annotation and follows the mapper's default inclusion.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getNextLabel() {
        return nextLabel;
    }

    public void setNextLabel(String nextLabel) {
        this.nextLabel = nextLabel;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getPreviousLabel() {
        return previousLabel;
    }

    public void setPreviousLabel(String previousLabel) {
        this.previousLabel = previousLabel;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getResetLabel() {
        return resetLabel;
    }

    public void setResetLabel(String resetLabel) {
        this.resetLabel = resetLabel;
    }
}
