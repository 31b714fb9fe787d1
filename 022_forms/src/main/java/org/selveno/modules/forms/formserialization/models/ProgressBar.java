package org.selveno.modules.forms.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.forms.formserialization.serialization.CustomProgressBarDeserializer;
import org.selveno.modules.forms.formserialization.serialization.CustomProgressBarSerializer;

/**
 * The custom serializer and deserializer alone set this class's JSON shape, so a new field reaches
 * JSON only if both are updated.
 */
@JsonSerialize(using=CustomProgressBarSerializer.class)
@JsonDeserialize(using=CustomProgressBarDeserializer.class)
public class ProgressBar implements DefinitionOptionInterface{
	
	private String nodeType;
	private String template;
	private String wizard;
	private String position;
	private List<DefinitionOption> definitionOptions;
	
	/**
	 * This is the only constructor and there is no no-arg one, so plain bean deserialization could
	 * not build this class.
	 */
	public ProgressBar (String nodeType, String template, String wizard, String position){
		this.nodeType = nodeType;
		this.template = template;
		this.wizard = wizard;
		this.position = position;
		// The list starts empty so addDefinitionOption works right away.
		this.definitionOptions = new ArrayList<DefinitionOption>();
	}

	public String getNodeType() {
		return nodeType;
	}
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
	public String getWizard() {
		return wizard;
	}
	public void setWizard(String wizard) {
		this.wizard = wizard;
	}
	public String getTemplate() {
		return template;
	}
	public void setTemplate(String template) {
		this.template = template;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}

	@Override
	public List<DefinitionOption> getDefinitionOptions() {
		return definitionOptions;
	}

	/**
	 * Passing null here makes a later addDefinitionOption throw.
	 */
	public void setDefinitionOptions(List<DefinitionOption> definitionOptions) {
		this.definitionOptions = definitionOptions;
	}
	
	@Override
	public void addDefinitionOption(DefinitionOption definitionOption){
		this.definitionOptions.add(definitionOption);
	}
}
