package org.selveno.modules.formfactory.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.formfactory.formserialization.serialization.CustomFieldDeserializer;
import org.selveno.modules.formfactory.formserialization.serialization.CustomFieldSerializer;

// Serialization
@JsonSerialize(using = CustomFieldSerializer.class)

// Deserialization
@JsonDeserialize(using = CustomFieldDeserializer.class)
@SuppressWarnings({"unused", "WeakerAccess"})
public class Field implements DefinitionOptionInterface {
    //Name of the field
    private String name;

    //Label of the field
    private String label;

    //Tab in which the field appears
    private String tab;

    //Template used for the graphical display of the field
    private String template;

    //Wizard to configure the field
    private String wizard;

    private String layoutUUID;

    //ID of the field in its JCR node
    private String jcrId;

    //Node type of the field in its JCR node
    private String nodeType;

    //Field in which the choiceListInitializer data is stored
    private String choiceField;

    //Value of the field
    private String value;

    //List that will contain all the validations of this field
    private List<SimpleField> validations;

    //List that will contain all the logics of this field
    private List<SimpleField> logics;

    //List that will contain all the miscDirectives of this field
    private List<SimpleField> miscDirectives;

    //List that will contain all the prefills of this field
    private List<PrefillField> prefills;

    //List that will contain all the definitionOptions of this field
    private List<DefinitionOption> definitionOptions;

    // For fieldset display
    private boolean isInFieldset;
    //Size based on fieldset
    private int startIndex;
    private int endIndex;

    // nodeName becomes name and title becomes label. Only definitionOptions starts as an empty
    // list; validations, logics, prefills and miscDirectives stay null until their first add.
    public Field(String jcrId, String nodeName, String title, String nodeType) {
        this.jcrId = jcrId;
        this.name = nodeName;
        this.label = title;
        this.nodeType = nodeType;
        this.definitionOptions = new ArrayList<DefinitionOption>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getWizard() {
        return wizard;
    }

    public void setWizard(String wizard) {
        this.wizard = wizard;
    }

    public String getJcrId() {
        return jcrId;
    }

    public void setJcrId(String jcrId) {
        this.jcrId = jcrId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getChoiceField() {
        return choiceField;
    }

    public void setChoiceField(String choiceField) {
        this.choiceField = choiceField;
    }

    public List<SimpleField> getValidations() {
        return validations;
    }

    public void setValidations(List<SimpleField> validations) {
        this.validations = validations;
    }

    // Creates the list on the first add, so a field with no validations returns null, not an empty
    // list. logics, prefills and miscDirectives follow the same rule.
    public void addValidation(SimpleField simpleField) {
        if (this.validations == null) {
            this.validations = new ArrayList<SimpleField>();
        }
        this.validations.add(simpleField);
    }

    public List<SimpleField> getLogics() {
        return logics;
    }

    public void setLogics(List<SimpleField> logics) {
        this.logics = logics;
    }

    public void addLogic(SimpleField simpleField) {
        if (this.logics == null) {
            this.logics = new ArrayList<SimpleField>();
        }
        this.logics.add(simpleField);
    }

    public List<PrefillField> getPrefills() {
        return prefills;
    }

    public void setPrefills(List<PrefillField> prefills) {
        this.prefills = prefills;
    }

    public void addPrefill(PrefillField simpleField) {
        if (this.prefills == null) {
            this.prefills = new ArrayList<PrefillField>();
        }
        this.prefills.add(simpleField);
    }

    public List<DefinitionOption> getDefinitionOptions() {
        return definitionOptions;
    }

    public void setDefinitionOptions(List<DefinitionOption> definitionOptions) {
        this.definitionOptions = definitionOptions;
    }

    // Unlike the other add methods, this one has no lazy creation. It depends on the list made in
    // the constructor and throws NullPointerException after setDefinitionOptions(null).
    public void addDefinitionOption(DefinitionOption definitionOption) {
        this.definitionOptions.add(definitionOption);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLayoutUUID() {
        return layoutUUID;
    }

    public void setLayoutUUID(String layoutUUID) {
        this.layoutUUID = layoutUUID;
    }

    public List<SimpleField> getMiscDirectives() {
        return miscDirectives;
    }

    public void setMiscDirectives(List<SimpleField> miscDirectives) {
        this.miscDirectives = miscDirectives;
    }

    // Adds a single directive despite the plural name.
    public void addMiscDirectives(SimpleField miscDirectiveField) {
        if (this.miscDirectives == null) {
            this.miscDirectives = new ArrayList<SimpleField>();
        }
        this.miscDirectives.add(miscDirectiveField);
    }

    public boolean isInFieldset() {
        return this.isInFieldset;
    }

    // One-way flag: it can only be set to true, and nothing in this class clears it.
    public void setInFieldset() {
        this.isInFieldset = true;
    }

    // startIndex and endIndex default to 0, and neither setter checks that start is not after end.
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }
}
