/*
 * Holds a form being built or filled: its name, an ordered list of Step objects, a StepAction,
 * locale lists, display texts and result data. The new-form constructor creates the requested
 * number of empty steps through addFormStep, and removeFormStep renumbers the rest. Together they
 * keep each step's number equal to its list index when steps change only through these two
 * methods. getJson turns the form into JSON with Jackson, skipping getters marked JsonIgnore and
 * writing each Field through its custom serializer.
 */
package org.selveno.modules.formfactory.webflow.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Form class
 */

public class Form implements Serializable,Comparable<Form> {

    private static final long serialVersionUID = -8998170801801578683L;
    /**
     * Has no setter, so only the constructors set it; Jackson supplies it through the JsonCreator
     * constructor.
     */
    private String buildingLang = null;

    /* Form data */
    private String formName;
    private List<Step> formSteps;

    /* Result handling*/
    private long formStepsNumber;
    private String jcrId;
    private String jcrPath;
    private StepAction formStepAction;
    /**
     * Both locale lists start empty, and the add methods append without checking for duplicates.
     */
    private List<Locale> missingLanguagesAsLocale = new ArrayList<>();
    private List<Locale> existingLanguagesAsLocale = new ArrayList<>();
    private int currentStep;
    private String cssClassName;
    private String formDescription;
    private String afterSubmissionText;
    /**
     * Starts as an empty map and is left out of getJson output, as are jsonResults and
     * jsonActionResult.
     */
    private Map<String, List<String>> mapResult = new HashMap<String, List<String>>();
    private String jsonResults;

    private List<String> jsonActionResult = new ArrayList<>();
    private String created;
    /**
     * Starts true, and in this class only its setter changes it.
     */
    private boolean hasNotBeenModified=true;
    
   @Override
   public int compareTo(Form form){
       // Orders by jcrId with case-sensitive String comparison, and this form's jcrId must be set,
       // as it is dereferenced; CustomFormComparator orders by name instead.
       return this.jcrId.compareTo(form.getJcrId());

   }

    /**
     * Form Constructor used to create a new form
     * @param formName The name of the form
     * @param stepsNumber The number of steps
     * @param buildingLang The current locale
     */
    public Form(String formName, long stepsNumber, String buildingLang) {
        this.formName = formName;
        this.formSteps = new ArrayList<Step>();
        this.formStepsNumber = stepsNumber;
        formStepAction = new StepAction();
        this.buildingLang = buildingLang;

        // Builds steps numbered 0 to stepsNumber-1, so 3 gives steps 0, 1 and 2, and
        // formStepsNumber records the same count.
        for (int stepIndex = 0; stepIndex < stepsNumber; stepIndex++) {
            this.addFormStep();
        }
    }

    /**
     * Form Constructor by copy
     * @param form The form to be cloned
     */
    public Form(Form form) {
        this.buildingLang = form.getBuildingLang();
        // The steps list and step action are shared with the source, not copied, so edits through
        // either form show in both; name, ids and result data keep their defaults.
        this.formSteps = form.getFormSteps();
        this.formStepsNumber = form.getFormStepsNumber();
        this.formStepAction = form.getFormStepAction();
    }

    /**
     * Form Constructor by copy with new name
     * @param formName The new name
     * @param form The form to copy
     * @param buildingLang The current locale
     */
    public Form(String formName, Form form, String buildingLang) {
        this.buildingLang = buildingLang;
        this.formName = formName;
        // Shares steps and step action with the source as the one-argument copy does, but takes a
        // new name and locale.
        this.formSteps = form.getFormSteps();
        this.formStepsNumber = form.getFormStepsNumber();
        this.formStepAction = form.getFormStepAction();
    }

    @JsonCreator
    public Form(@JsonProperty("buildingLang") String buildingLang) {
        // Only buildingLang is set here; formSteps and formStepAction are not created, and the
        // remaining properties keep their initializers unless setters are called.
        this.buildingLang = buildingLang;
    }

    public void addFormStep() {
        // The new step's number is the list size before adding, so it matches its index.
        Step newStep = new Step(formSteps.size());
        formSteps.add(newStep);
    }

    public void removeFormStep(int stepToRemove) {
        // Removes by index, then renumbers every remaining step from 0, so removing index 1 from
        // steps 0, 1, 2 leaves steps numbered 0 and 1; formStepsNumber is not changed.
        formSteps.remove(stepToRemove);
        int index = 0;
        for (Step step : formSteps) {
            step.setStepNumber(index);
            index++;
        }
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public long getFormStepsNumber() {
        return formStepsNumber;
    }

    public void setFormStepsNumber(long formStepsNumber) {
        this.formStepsNumber = formStepsNumber;
    }

    public List<Step> getFormSteps() {
        return formSteps;
    }

    public String getJcrId() {
        return jcrId;
    }

    public void setJcrId(String jcrId) {
        this.jcrId = jcrId;
    }

    public void setJcrPath(String jcrPath) {
        this.jcrPath = jcrPath;
    }

    public String getJcrPath() {
        return this.jcrPath;
    }

    public StepAction getFormStepAction() {
        return formStepAction;
    }

    public void setFormStepAction(StepAction formStepAction) {
        this.formStepAction = formStepAction;
    }

    public String getBuildingLang() {
        return buildingLang;
    }

    /**
     * The locale lists are kept out of getJson output.
     */
    @JsonIgnore
    public List<Locale> getMissingLanguagesAsLocale() {
        return missingLanguagesAsLocale;
    }

    public void addMissingLanguageAsLocale(Locale lang) {
        this.missingLanguagesAsLocale.add(lang);
    }

    /**
     * Excluded from Jackson so that valueToTree below does not call getJson again while building
     * the tree.
     */
    @JsonIgnore
    public String getJson() {
        // A new mapper is made on each call, and the Field entries inside steps are written by
        // CustomFieldSerializer through Field's annotation.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonForm = mapper.valueToTree(this);
        return (jsonForm!=null)? jsonForm.toString() : null;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public String getCssClassName() {
        return cssClassName;
    }

    public void setCssClassName(String cssClassName) {
        this.cssClassName = cssClassName;
    }

    public String getFormDescription() {
        return formDescription;
    }

    public void setFormDescription(String formDescription) {
        this.formDescription = formDescription;
    }

    @JsonIgnore
    public Map<String, List<String>> getMapResult() {
        return this.mapResult;
    }

    public void setMapResult(Map<String, List<String>> mapResult) {
        this.mapResult = mapResult;
    }

    public void setJsonResults(String jsonResults) { this.jsonResults = jsonResults; }

    @JsonIgnore
    public String getJsonResults() { return this.jsonResults; }

    @JsonIgnore
    public List<String> getJsonActionResult() {
        return this.jsonActionResult;
    }

    public void setJsonActionResult(List<String> jsonActionResult) {
        this.jsonActionResult = jsonActionResult;
    }

    public void setCreated(final String created) {
        this.created = created;
    }

    public String getCreated() {
        return this.created;
    }

    @JsonIgnore
    public List<Locale> getExistingLanguagesAsLocale() {
        return existingLanguagesAsLocale;
    }

    public void addExistingLanguagesAsLocale(Locale lang) {
        this.existingLanguagesAsLocale.add(lang);
    }

    public boolean isHasNotBeenModified() {
        return hasNotBeenModified;
    }

    public void setHasNotBeenModified(boolean hasNotBeenModified) {
        this.hasNotBeenModified = hasNotBeenModified;
    }

    public void setExistingLanguagesAsLocale(List<Locale> existingLanguagesAsLocale){
        this.existingLanguagesAsLocale = existingLanguagesAsLocale;
    }

    public String getAfterSubmissionText() {
        return afterSubmissionText;
    }

    public void setAfterSubmissionText(String afterSubmissionText) {
        this.afterSubmissionText = afterSubmissionText;
    }
}
