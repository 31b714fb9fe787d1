package org.selveno.modules.formfactory.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A user's saved draft of a form. Steps, status, affected inputs and step metadata are held as
 * plain strings and are not parsed here.
 */
public class StoredForm {
	private String formName;
	private String uuid;

    private String formSteps;
	private String formStatus;
	private String affectedInputs;
	private String stepMetaData;
	/**
	 * Defaults to 0 when no step has been set.
	 */
	private int currentStep;
	private String lastModified;

	/**
	 * The no-argument constructor lets Jackson create instances when reading the stored-form
	 * request body.
	 */
	public StoredForm() {
		super();
	}

	/**
	 * @param formName
	 * 		Name of the stored user form
     * @param uuid
     *     UUID of the stored user form
     * @param string
     *     String representation of the steps
     *     List of all steps, saved as string
	 */
	public StoredForm(String formName, String uuid,String string) {
		// Only name, uuid and steps are set here. Status, inputs, metadata and lastModified stay
		// null until their setters are called.
		this();
		this.formName = formName;
		this.uuid = uuid;
		this.formSteps = string;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFormSteps() {
		return formSteps;
	}

	public void setFormSteps(String formSteps) {
		this.formSteps = formSteps;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public String getFormStatus() {
		return formStatus;
	}

	public void setFormStatus(String formStatus) {
		this.formStatus = formStatus;
	}

	public String getAffectedInputs() {
		return affectedInputs;
	}

	public void setAffectedInputs(String affectedInputs) {
		this.affectedInputs = affectedInputs;
	}

	public String getStepMetaData() {
		return stepMetaData;
	}

	public void setStepMetaData(String stepMetaData) {
		this.stepMetaData = stepMetaData;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	@JsonIgnore
	public String getJson() {
		final ObjectMapper mapper = new ObjectMapper();
		final JsonNode jsonForm = mapper.valueToTree(this);
		return jsonForm != null ? jsonForm.toString() : null;
	}

}
