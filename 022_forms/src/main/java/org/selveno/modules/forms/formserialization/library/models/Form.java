/*
 * Holds one row of the form list. JCRFormsListWrapper.addFormsToList builds a new instance for
 * each fcnt:form node the user may access, then puts the collected rows into a FormsList and
 * returns its getJson result. Each accessor only stores or returns its value, and list fields keep
 * the reference that was passed in.
 */
package org.selveno.modules.forms.formserialization.library.models;

import java.util.List;

public class Form {
    private String jcrId;
    private String jcrPath;
    /**
     * Copied from the node's buildingLang property, which addFormsToList reads without a
     * hasProperty check.
     */
    private String buildLanguage;
    /**
     * Holds the jcr:lastModified value after Joda DateTime parses it and prints it again as an
     * ISO-8601 string.
     */
    private String modified;
    private String formName;
    /**
     * Stays null when the node has no jcr:description property, because addFormsToList sets it
     * only when that property exists.
     */
    private String formDescription;
    /**
     * Holds the string form of each Locale in which the node has content, for example "en" or
     * "fr_FR".
     */
    private List<String> existingLanguages;
    /**
     * addFormsToList never sets this field, so it stays null unless another caller fills it.
     */
    private List<String> availableWorkflows;

    /**
     * Derived from publicationStatus: it is false only when the status equals the value the
     * wrapper treats as never published.
     */
    private boolean published;
    private boolean markedForRemoval;
    private boolean hasPublicationWorkflow;
    /**
     * addFormsToList always sets this to false, whatever the publication status is.
     */
    private boolean needPublication;
    private boolean hasPublishPermission;
    private boolean hasAllDefaultPermission;
    /**
     * True when at least one fcnt:step child of the form has i18n content for the requested
     * language.
     */
    private boolean canDuplicateAsTemplate;

    /**
     * Raw status from JCRPublicationService.getStatus, computed only for the language of the
     * request.
     */
    private int publicationStatus;

    public String getJcrId() {
        return jcrId;
    }

    public void setJcrId(String jcrId) {
        this.jcrId = jcrId;
    }

    public String getJcrPath() {
        return jcrPath;
    }

    public void setJcrPath(String jcrPath) {
        this.jcrPath = jcrPath;
    }

    public String getBuildLanguage() {
        return buildLanguage;
    }

    public void setBuildLanguage(String buildLanguage) {
        this.buildLanguage = buildLanguage;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public List<String> getAvailableWorkflows() {
        return availableWorkflows;
    }

    public void setAvailableWorkflows(List<String> availableWorkflows) {
        this.availableWorkflows = availableWorkflows;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    public void setMarkedForRemoval(boolean markedForRemoval) {
        this.markedForRemoval = markedForRemoval;
    }

    public boolean isHasPublicationWorkflow() {
        return hasPublicationWorkflow;
    }

    public void setHasPublicationWorkflow(boolean hasPublicationWorkflow) {
        this.hasPublicationWorkflow = hasPublicationWorkflow;
    }

    public boolean isNeedPublication() {
        return needPublication;
    }

    public void setNeedPublication(boolean needPublication) {
        this.needPublication = needPublication;
    }

    public boolean isHasPublishPermission() {
        return hasPublishPermission;
    }

    public void setHasPublishPermission(boolean hasPublishPermission) {
        this.hasPublishPermission = hasPublishPermission;
    }

    public boolean isHasAllDefaultPermission() {
        return hasAllDefaultPermission;
    }

    public void setHasAllDefaultPermission(boolean hasAllDefaultPermission) {
        this.hasAllDefaultPermission = hasAllDefaultPermission;
    }

    public boolean isCanDuplicateAsTemplate() {
        return canDuplicateAsTemplate;
    }

    public void setCanDuplicateAsTemplate(boolean canDuplicateAsTemplate) {
        this.canDuplicateAsTemplate = canDuplicateAsTemplate;
    }

    public String getFormDescription() {
        return formDescription;
    }

    public void setFormDescription(String formDescription) {
        this.formDescription = formDescription;
    }

    public List<String> getExistingLanguages() {
        return existingLanguages;
    }

    public void setExistingLanguages(List<String> existingLanguages) {
        this.existingLanguages = existingLanguages;
    }

    public int getPublicationStatus() {
        return publicationStatus;
    }

    public void setPublicationStatus(int publicationStatus) {
        this.publicationStatus = publicationStatus;
    }

}
