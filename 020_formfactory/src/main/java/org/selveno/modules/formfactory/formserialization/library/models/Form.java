/*
 * Holds what the forms listing reports about one form node: its identity, name and description,
 * languages, effective modified date, publication state and the current user's permissions. It is
 * a plain bean with one getter and setter per field and no validation. JCRFormsListWrapper sets
 * every field, except that formDescription stays null when the node has no jcr:description.
 */
package org.selveno.modules.formfactory.formserialization.library.models;

import java.util.List;

public class Form {

    private String jcrId;
    private String jcrPath;
    private String buildLanguage;
    /**
     * ISO-8601 text of a Joda DateTime: the later of the form's own jcr:lastModified and that of
     * its newest descendant.
     */
    private String modified;
    private String formName;
    private String formDescription;
    /**
     * Locale.toString() values for the languages the node has content in.
     */
    private List<String> existingLanguages;
    /**
     * Either empty or holding one publish workflow display name.
     */
    private List<String> availableWorkflows;
    /**
     * Derived from publicationStatus, and false only when that status is 4.
     */
    private boolean published;
    private boolean markedForRemoval;
    private boolean hasPublicationWorkflow;
    private boolean needPublication;
    private boolean hasPublishPermission;
    private boolean hasAllDefaultPermission;
    /**
     * True when a step child is translated into the requested language.
     */
    private boolean canDuplicateAsTemplate;
    /**
     * Raw status code from the publication service for the requested language; published holds the
     * boolean reading of it.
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
        // Stores the given list itself, so later changes to that list show through this bean.
        this.existingLanguages = existingLanguages;
    }

    public int getPublicationStatus() {
        return publicationStatus;
    }

    public void setPublicationStatus(int publicationStatus) {
        this.publicationStatus = publicationStatus;
    }
}
