package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.selveno.modules.forms.formserialization.models.Field;
import org.selveno.modules.forms.formserialization.models.PrefillField;
import org.selveno.modules.forms.formserialization.models.SimpleField;

/**
 * Deserializer for Field
 */
public class CustomFieldDeserializer extends JsonDeserializer<Field> {

    @Override
    public Field deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        // The field is read as a tree, so required keys can be fetched in any order.
        JsonNode fieldJsonNode = jp.getCodec().readTree(jp);

        String fieldJcrId = null;
        // jcrId is optional. Absent, null or non-text input leaves it null.
        JsonNode jcrIdJsonNode = fieldJsonNode.get("jcrId");
        if (jcrIdJsonNode != null && !jcrIdJsonNode.isNull() && jcrIdJsonNode.isTextual()) {
            fieldJcrId = jcrIdJsonNode.asText();
        }
        // name, label and nodeType must all be present. A missing key throws NullPointerException
        // at asText.
        Field field = new Field(fieldJcrId, fieldJsonNode.get("name").asText(), fieldJsonNode.get("label").asText(), fieldJsonNode.get("nodeType").asText());
        // choiceField must be present. An explicit JSON null maps to null, and anything else is
        // kept as text.
        field.setChoiceField(fieldJsonNode.get("choiceField").isNull() ? null : fieldJsonNode.get("choiceField").asText());

        // An absent key leaves the value untouched, and an explicit null clears it.
        JsonNode value = fieldJsonNode.get("value");
        if (value != null) {
            // Text is stored as is. Other values keep their JSON form, so [1,2] becomes the string
            // "[1,2]" and 5 becomes "5".
            field.setValue(value.isNull() ? null : (value.isTextual() ? value.asText() : value.toString()));
        }

        // tab, template, wizard and layoutUUID are required keys.
        field.setTab(fieldJsonNode.get("tab").asText());
        field.setTemplate(fieldJsonNode.get("template").asText());
        field.setWizard(fieldJsonNode.get("wizard").asText());
        field.setLayoutUUID(fieldJsonNode.get("layoutUUID").asText());

        JsonNode definitionOptionsJsonNode = fieldJsonNode.get("definitionOptions");
        JsonNode definitionOptionsTranslatableJsonNode = fieldJsonNode.get("definitionOptionsTranslatable");

        // add non-translatable definition options
        SerializationUtils.addDefinitionOptions(fieldJsonNode, definitionOptionsJsonNode,
                field, false);

        // add translatable definition options
        SerializationUtils.addDefinitionOptions(fieldJsonNode, definitionOptionsTranslatableJsonNode,
                field, true);

        // add validations
        JsonNode validationsJsonNode = fieldJsonNode.get("validations");
        // validations is an object keyed by directive name. If the key is absent, nothing is
        // added.
        addSimpleFields(field, validationsJsonNode, "validations");

        // add logics
        JsonNode logicsJsonNode = fieldJsonNode.get("logics");
        // Unlike validations, logics is an array whose elements carry their own name.
        addSimpleFieldsForLogics(field, logicsJsonNode);

        // add prefills list
        JsonNode prefillsJsonNode = fieldJsonNode.get("prefills");
        // prefills is an object keyed by prefill name, like validations.
        addPrefillField(field, prefillsJsonNode);

        // add misc directive list
        JsonNode miscDirectivesJsonNode = fieldJsonNode.get("miscDirectives");
        addSimpleFields(field, miscDirectivesJsonNode, "miscDirectives");

        return field;
    }

    /**
     * Add validation or MISC directives to Field object
     *
     * @param field
     * @param jsonNode
     * @param switchCase validations or miscDirectives
     */
    private void addSimpleFields(Field field, JsonNode jsonNode, String switchCase) {

        // An absent key means no entries. An explicit JSON null has no fields, so it also adds
        // nothing.
        if (jsonNode != null) {

            Iterator<Map.Entry<String, JsonNode>> jsonNodeIterator = jsonNode.fields();

            while (jsonNodeIterator.hasNext()) {

                Map.Entry<String, JsonNode> entry = jsonNodeIterator.next();
                JsonNode entryJsonNode = entry.getValue();

                JsonNode definitionOptionsJsonNode = entryJsonNode.get("definitionOptions");
                JsonNode definitionOptionsTranslatableJsonNode = entryJsonNode.get("definitionOptionsTranslatable");

                String simpleFieldJcrId = null;
                JsonNode jcrIdJsonNode = entryJsonNode.get("jcrId");
                if (jcrIdJsonNode != null && !jcrIdJsonNode.isNull() && jcrIdJsonNode.isTextual()) {
                    simpleFieldJcrId = jcrIdJsonNode.asText();
                }

                // The entry key, not a name inside the value, becomes the directive name.
                SimpleField simpleField = new SimpleField(simpleFieldJcrId, entry.getKey(), entryJsonNode.get("nodeType").asText());

                // add non-translatable definition options
                SerializationUtils.addDefinitionOptions(entryJsonNode, definitionOptionsJsonNode,
                        simpleField, false);

                // add translatable definition options
                SerializationUtils.addDefinitionOptions(entryJsonNode, definitionOptionsTranslatableJsonNode,
                        simpleField, true);

                // Only "validations" and "miscDirectives" attach the directive. Any other string
                // builds it and then drops it.
                switch (switchCase) {

                    case "validations":
                        field.addValidation(simpleField);
                        break;
                    case "miscDirectives":
                        field.addMiscDirectives(simpleField);
                        break;
                }
            }
        }
    }

    /**
     * Add a logic to Field object
     *
     * @param field
     * @param jsonNode
     */
    private void addSimpleFieldsForLogics(Field field, JsonNode jsonNode) {

        if (jsonNode != null) {

            Iterator<JsonNode> jsonObjectIterator = jsonNode.elements();

            while (jsonObjectIterator.hasNext()) {

                JsonNode object = jsonObjectIterator.next();
                JsonNode definitionOptionsJsonNode = object.get("definitionOptions");
                JsonNode definitionOptionsTranslatableJsonNode = object.get("definitionOptionsTranslatable");

                String simpleFieldJcrId = null;
                JsonNode jcrIdJsonNode = object.get("jcrId");
                if (jcrIdJsonNode != null && !jcrIdJsonNode.isNull() && jcrIdJsonNode.isTextual()) {
                    simpleFieldJcrId = jcrIdJsonNode.asText();
                }

                // Both name and nodeType are required inside each element.
                SimpleField simpleField = new SimpleField(simpleFieldJcrId, object.get("name").asText(), object.get("nodeType").asText());

                // add non-translatable definition options
                SerializationUtils.addDefinitionOptions(object, definitionOptionsJsonNode,
                        simpleField, false);

                // add translatable definition options
                SerializationUtils.addDefinitionOptions(object, definitionOptionsTranslatableJsonNode,
                        simpleField, true);

                // Logics keep the array order of the input.
                field.addLogic(simpleField);
            }
        }
    }

    /**
     * Add prefillField to Field object
     *
     * @param field
     * @param jsonNode
     */
    private void addPrefillField(Field field, JsonNode jsonNode) {

        if (jsonNode != null) {

            Iterator<Map.Entry<String, JsonNode>> jsonNodeIterator = jsonNode.fields();

            while (jsonNodeIterator.hasNext()) {

                Map.Entry<String, JsonNode> entry = jsonNodeIterator.next();
                JsonNode object = entry.getValue();

                JsonNode definitionOptionsJsonNode = object.get("definitionOptions");
                JsonNode definitionOptionsTranslatableJsonNode = object.get("definitionOptionsTranslatable");

                String simpleFieldJcrId = null;
                JsonNode jcrIdJsonNode = object.get("jcrId");
                if (jcrIdJsonNode != null && !jcrIdJsonNode.isNull() && jcrIdJsonNode.isTextual()) {
                    simpleFieldJcrId = jcrIdJsonNode.asText();
                }

                PrefillField prefillField = new PrefillField(simpleFieldJcrId, entry.getKey(), object.get("nodeType").asText());

                // add non-translatable definition options
                SerializationUtils.addDefinitionOptions(object, definitionOptionsJsonNode,
                        prefillField, false);

                // add translatable definition options
                SerializationUtils.addDefinitionOptions(object, definitionOptionsTranslatableJsonNode,
                        prefillField, true);

                String dataKey = object.get("dataKey").asText();
                // asText returns an empty string for objects and arrays, so {"k":1} falls back to
                // its JSON text. A textual "" is kept as an empty string.
                if (dataKey.equals("") && !object.get("dataKey").isTextual()) {
                    // non-textual data keys are kept as their JSON representation
                    dataKey = object.get("dataKey").toString();
                }
                prefillField.setDataKey(dataKey);
                // serviceName is required and is stored as text.
                prefillField.setServiceName(object.get("serviceName").asText());

                field.addPrefill(prefillField);
            }
        }
    }
}
