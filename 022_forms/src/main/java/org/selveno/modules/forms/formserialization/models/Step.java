package org.selveno.modules.forms.formserialization.models;

import java.util.ArrayList;
import java.util.List;

/**
 * inputs stays null until addField or setInputs runs. Form.normalizeFieldsets needs it non-null.
 */
public class Step {
	private String jcrId;
	private String label;
	private List<Field> inputs;
	
	public Step () {
		
	}
	
	/**
	 * The title argument is stored as the label.
	 */
	public Step (String jcrId, String title) {
		this.jcrId = jcrId;
		this.label = title;
	}

	public String getJcrId() {
		return jcrId;
	}

	public void setJcrId(String jcrId) {
		this.jcrId = jcrId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Field> getInputs() {
		return inputs;
	}

	public void setInputs(List<Field> inputs) {
		this.inputs = inputs;
	}

	public void addField(Field field) {
		if(this.inputs == null)
			this.inputs = new ArrayList<Field> ();
		this.inputs.add(field);
	}
}
