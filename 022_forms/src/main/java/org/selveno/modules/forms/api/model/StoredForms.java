/*
 * Wraps a list of StoredForm beans so Jackson reads or writes them as one object with a forms
 * property; getJson serializes that wrapper, each entry through its own getters.
 */
package org.selveno.modules.forms.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class StoredForms {
	private List<StoredForm> forms;

	public List<StoredForm> getForms() {
		return forms;
	}

	public void setForms(List<StoredForm> forms) {
		this.forms = forms;
	}

	@JsonIgnore
	public String getJson() {
		final ObjectMapper mapper = new ObjectMapper();
		final JsonNode jsonForm = mapper.valueToTree(this);
		return jsonForm != null ? jsonForm.toString() : null;
	}

}
