/*
 * Describes one form field: its identity (JCR id, node name, label, node type), display settings,
 * an optional value, rule lists, definition options and fieldset position. The custom Jackson
 * classes named in the annotations control its JSON form. definitionOptions is created in the
 * constructor. validations, logics, miscDirectives and prefills start null and are created by
 * their add methods, so callers must be ready for null as well as empty lists.
 */
package org.selveno.modules.forms.formserialization.models;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.forms.formserialization.serialization.CustomFieldDeserializer;
import org.selveno.modules.forms.formserialization.serialization.CustomFieldSerializer;

@JsonSerialize(using = CustomFieldSerializer.class)
@JsonDeserialize(using = CustomFieldDeserializer.class)
public class Field implements DefinitionOptionInterface {

    private String name;
    private String label;
    private String tab;
    private String template;
    private String wizard;
    private String layoutUUID;
    private String jcrId;
    private String nodeType;
    private String choiceField;
    private String value;

    /**
     * These four lists stay null until the first add or set call. After one addLogic call, for
     * example, logics holds one element and validations is still null.
     */
    private List<SimpleField> validations;
    private List<SimpleField> logics;
    private List<SimpleField> miscDirectives;
    private List<PrefillField> prefills;

    /**
     * Unlike the four lists above, this one is created eagerly and is never null unless
     * setDefinitionOptions is passed null.
     */
    private List<DefinitionOption> definitionOptions;

    /**
     * Defaults to false, and setInFieldset can only turn it on. No method here sets it back to
     * false.
     */
    private boolean isInFieldset;
    /**
     * startIndex and endIndex default to 0 and are stored exactly as given, each by its own
     * setter.
     */
    private int startIndex;
    private int endIndex;

    /**
     * nodeName becomes name and title becomes label. All other string fields stay null until they
     * are set.
     */
    public Field(String jcrId, String nodeName, String title, String nodeType) {
        this.jcrId = jcrId;
        this.name = nodeName;
        this.label = title;
        this.nodeType = nodeType;
        this.definitionOptions = new ArrayList<>();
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

    /**
     * Creates the list on first use, so the first addValidation call on a new Field gives a list
     * of size 1.
     */
    public void addValidation(SimpleField simpleField) {
        if (validations == null) {
            validations = new ArrayList<>();
        }
        validations.add(simpleField);
    }

    public List<SimpleField> getLogics() {
        return logics;
    }

    public void setLogics(List<SimpleField> logics) {
        this.logics = logics;
    }

    public void addLogic(SimpleField simpleField) {
        if (logics == null) {
            logics = new ArrayList<>();
        }
        logics.add(simpleField);
    }

    public List<PrefillField> getPrefills() {
        return prefills;
    }

    /**
     * Replaces the list by reference. Later addPrefill calls append to the caller's list, and they
     * throw if that list cannot be changed.
     */
    public void setPrefills(List<PrefillField> prefills) {
        this.prefills = prefills;
    }

    public void addPrefill(PrefillField simpleField) {
        if (prefills == null) {
            prefills = new ArrayList<>();
        }
        prefills.add(simpleField);
    }


    @Override
    public List<DefinitionOption> getDefinitionOptions() {
        return definitionOptions;
    }

    /**
     * A null argument here makes the next addDefinitionOption throw NullPointerException, because
     * that method does not create the list lazily.
     */
    public void setDefinitionOptions(List<DefinitionOption> definitionOptions) {
        this.definitionOptions = definitionOptions;
    }

    @Override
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

    /**
     * Creates miscDirectives on first use, following the same pattern as addValidation, addLogic
     * and addPrefill.
     */
    public void addMiscDirectives(SimpleField miscDirectiveField) {
        if (miscDirectives == null) {
            miscDirectives = new ArrayList<>();
        }
        miscDirectives.add(miscDirectiveField);
    }

    public boolean isInFieldset() {
        return isInFieldset;
    }

    /**
     * Takes no argument and only sets the flag to true. Calling it again changes nothing.
     */
    public void setInFieldset() {
        isInFieldset = true;
    }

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
