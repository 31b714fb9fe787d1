/*
 * Holds one form definition as a mutable bean: its steps, actions, language maps and display
 * options, plus per-submission results that are kept out of JSON output. The add and put methods
 * create their list or map on first use, so callers can fill a form piece by piece without
 * presetting collections. getJson turns the whole bean into a JSON string through Jackson's
 * getter-based conversion. normalizeFieldsets walks each step's inputs after the steps are filled
 * in, giving fieldset start markers their index range and flagging the inputs inside them.
 */
package org.selveno.modules.forms.formserialization.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Forms order by jcrId, so both forms compared need a non-null jcrId; the no-arg and translation
 * constructors leave it null.
 */
public class Form implements Comparable<Form>{
	private String jcrId;
	private String formName;
	private String buildingLang=null;
	private String cssClassName;
	private String formDescription;
	private String afterSubmissionText;
	private String jsonResults;
	private String modified;
	private List<Step> steps;
	private List<Action> actions;
	/**
	 * LinkedHashMap keeps languages in insertion order; putting an existing key again replaces its
	 * value but keeps its original position.
	 */
	private LinkedHashMap<String, String> missingLanguages;
	private LinkedHashMap<String, String> existingLanguages;
	/**
	 * Created as a HashMap on the first putMapResult, so its key order is not kept.
	 */
	private Map<String, List<String>> mapResult;
	private List<String> jsonActionResult;
	private ProgressBar progressBar;
	private Callbacks callbacks;
	
	private String displayableName;
	private String layoutJson;
	private String token;
	private boolean trackUser;
	private String callbackName;
    private boolean displayCaptcha;
    private String theme;

	private boolean formSavable;
	private GlobalSubmission globalSubmission;
	private FormControls controls = null;
    private String inputFocusInfo;

	public Form () {

	}
	
	/**
	 * steps and existingLanguages stay null here, so passing such a form to the translation
	 * constructor throws unless a language was put first.
	 */
	public Form (String jcrId, String formName, String buildingLang, String modified) {
		this.jcrId = jcrId;
		this.formName = formName;
		this.buildingLang = buildingLang;
		this.modified = modified;
		this.cssClassName = null;
		this.formDescription = null;
		this.afterSubmissionText = null;
		// Actions start as an empty list so getActions is non-null, while steps stay null until
		// addStep or setSteps.
		this.actions = new ArrayList<Action> ();
	}
	
	//only for traduction
	public Form (String formName, Form form, String buildingLang) {
		this.formName = formName;
		this.buildingLang = buildingLang;
		// steps and actions are shared list references with the source form, not copies, so adding
		// a step or action to one form changes the other. modified, progressBar, callbacks,
		// controls and the other settings are not carried over.
		this.steps = form.getSteps();
		this.cssClassName = form.getCssClassName();
		this.formDescription = form.getFormDescription();
		this.afterSubmissionText = form.getAfterSubmissionText();
		this.actions = form.getActions();
		// The source form must have existingLanguages set, or this throws. The new form's map
		// holds only the buildingLang entry.
		this.putExistingLanguages(buildingLang, form.getExistingLanguages().get(buildingLang));
	}
	
	@Override
	public int compareTo(Form form) {
		return this.jcrId.compareTo(form.getJcrId());
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}
	
	public String getJcrId() {
		return jcrId;
	}

	public void setJcrId(String jcrId) {
		this.jcrId = jcrId;
	}

	public String getBuildingLang() {
		return buildingLang;
	}

	public void setBuildingLang(String buildingLang) {
		this.buildingLang = buildingLang;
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

	public List<Step> getSteps() {
		return steps;
	}

	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	public void addStep(Step step) {
		// Lazy creation lets addStep work on forms built with the constructors that leave steps
		// null.
		if(this.steps == null) 
			this.steps = new ArrayList<Step> ();
		this.steps.add(step);
	}
	
	/**
	 * Kept out of getJson and other Jackson output; the same applies to the two result getters
	 * below.
	 */
	@JsonIgnore
	public Map<String, List<String>> getMapResult() {
		return mapResult;
		
	}

	public void setMapResult(Map<String, List<String>> mapResult) {
		this.mapResult = mapResult;
	}

	public void putMapResult(String key, List<String> value) {
		if (this.mapResult == null) {
			this.mapResult = new HashMap<String, List<String>>();
		}
		// A repeated key replaces the earlier list rather than merging into it.
		this.mapResult.put(key, value);
	}
	
	@JsonIgnore
	public String getJsonResults() {
		return jsonResults;
	}

	public void setJsonResults(String jsonResults) {
		this.jsonResults = jsonResults;
	}
	
	@JsonIgnore
	public List<String> getJsonActionResult(){
		return jsonActionResult;
	}
	public void setJsonActionResult(List<String> jsonActionResult) {
		this.jsonActionResult = jsonActionResult;
	}
	
	public String getModified(){
		return modified;
	}
	public void setModified(String modified){
		this.modified = modified;
	}

	public String getAfterSubmissionText() {
		return afterSubmissionText;
	}

	public void setAfterSubmissionText(String afterSubmissionText) {
		this.afterSubmissionText = afterSubmissionText;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void addAction(Action action) {
		if(this.actions == null)
			this.actions = new ArrayList<Action> ();
		this.actions.add(action);
	}
	
	@JsonIgnore
	public String getJson (){
		// valueToTree calls every serializable getter on this bean, so the @JsonIgnore on getJson
		// is what keeps the conversion from calling getJson again and recursing without end.
		ObjectMapper mapper = new ObjectMapper();
		JsonNode FormJson = mapper.valueToTree(this);
		// valueToTree on a non-null bean gives an object node, so the null branch only guards the
		// conversion result.
		return FormJson!=null?FormJson.toString():null;
	}


	public LinkedHashMap<String, String> getMissingLanguages() {
		return missingLanguages;
	}

	public void setMissingLanguages(LinkedHashMap<String, String> missingLanguages) {
		this.missingLanguages = missingLanguages;
	}

	public void putMissingLanguages(String key, String value){
		if (this.missingLanguages == null){
			this.missingLanguages = new LinkedHashMap<String, String>();
		}
		this.missingLanguages.put(key, value);
	}

	public LinkedHashMap<String, String> getExistingLanguages() {
		return existingLanguages;
	}

	public void setExistingLanguages(LinkedHashMap<String, String> existingLanguages) {
		this.existingLanguages = existingLanguages;
	}
	
	public void putExistingLanguages(String key, String value){
		if (this.existingLanguages == null){
			this.existingLanguages = new LinkedHashMap<String, String>();
		}
		// A repeated language key overwrites its value in place.
		this.existingLanguages.put(key, value);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public Callbacks getCallbacks() {
		return callbacks;
	}

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void setDisplayableName(String displayableName) {
		this.displayableName = displayableName;
	}

	public String getDisplayableName() {
		return displayableName;
	}

	public String getLayoutJson() {
		return layoutJson;
	}

	public void setLayoutJson(String layoutJson) {
		this.layoutJson = layoutJson;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isTrackUser() {
		return trackUser;
	}

	public void setTrackUser(boolean trackUser) {
		this.trackUser = trackUser;
	}

	public String getCallbackName() {
		return callbackName;
	}

	public void setCallbackName(String callbackName) {
		this.callbackName = callbackName;
	}

	public boolean isDisplayCaptcha() {
		return displayCaptcha;
	}
	public void setDisplayCaptcha(boolean displayCaptcha) {
		this.displayCaptcha = displayCaptcha;
	}
	
	public String getTheme() {
		return theme;
	}
	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	public boolean isFormSavable() {
		return formSavable;
	}

	public void setFormSavable(boolean formSavable) {
		this.formSavable = formSavable;
	}

	public GlobalSubmission getGlobalSubmission() {
		return globalSubmission;
	}

	public void setGlobalSubmission(GlobalSubmission globalSubmission) {
		this.globalSubmission = globalSubmission;
	}
	
	/**
	 * For a bean value, NON_EMPTY drops controls only when it is null.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public FormControls getControls() {
		return controls;
	}

	public void setControls(FormControls controls) {
		this.controls = controls;
	}

	public String getInputFocusInfo() {
		return inputFocusInfo;
	}

	public void setInputFocusInfo(String inputFocusInfo) {
		this.inputFocusInfo = inputFocusInfo;
	}

	@JsonIgnore
    public void normalizeFieldsets() {
        // A form with no steps is left untouched. Each step present must return a non-null input
        // list, or the helper fails on inputs.size().
        if (steps == null) {
            return;
        }
        for (Step step : steps) {
            normalizeFieldsetsHelper(step.getInputs());
        }
    }

	@JsonIgnore
    public void normalizeFieldsetsHelper(List<Field> inputs) {
        // The stack never holds more than one entry, because a start marker pops any open fieldset
        // before pushing itself. Fieldsets therefore do not nest: a start inside an open fieldset
        // ends the open one.
        LinkedList<Field> fieldsetStack = new LinkedList<Field>();
        // Example with inputs [start A, text, start B, text, end, text]. At 0, A gets startIndex
        // 0. At 1 the text is flagged. At 2, A gets endIndex 2 and B gets startIndex 2. At 3 the
        // text is flagged. At 4, B gets endIndex 4 and the end marker is flagged. At 5 the stack
        // is empty, so the last text stays unflagged.
        for (int i = 0; i < inputs.size(); i++) {
            Field input = inputs.get(i);
            // Comparing against the constant string means a null node type falls through to the
            // plain-input branch instead of throwing.
            if ("fcnt:fieldsetStartDefinition".equals(input.getNodeType())) {
                // A new start closes any open fieldset at the new start's index.
                if (! fieldsetStack.isEmpty()) {
                    Field fieldSetStart = fieldsetStack.removeLast();
                    fieldSetStart.setEndIndex(i);
                }
                input.setStartIndex(i);
                fieldsetStack.addLast(input);
            } else if ("fcnt:fieldsetEndDefinition".equals(input.getNodeType())) {
                if (! fieldsetStack.isEmpty()) {
                    Field fieldSetStart = fieldsetStack.removeLast();
                    fieldSetStart.setEndIndex(i);
                }
            	// An end marker is flagged even when no fieldset was open. Start markers are never
            	// flagged.
            	input.setInFieldset();
            } else {
                if (!fieldsetStack.isEmpty()) {
                    input.setInFieldset();
                }
            }
        }
        // A fieldset left open runs to the end, so its endIndex equals inputs.size().
        if (! fieldsetStack.isEmpty()) {
            Field fieldSetStart = fieldsetStack.removeLast();
            fieldSetStart.setEndIndex(inputs.size());
        }
    }
}
