/*
 * Turns a JSON object into a Field. Each entry of its "fields" object becomes a FieldOption. Each
 * entry of an optional "validations" object becomes a ValidationField, whose own "fields" entries
 * are parsed the same way. The scalar keys and an optional "supportedValidationTypes" array are
 * then copied onto the built Field. Both option lists go through deserializeFieldOption, so option
 * parsing rules live in one place, and the layout read is the one CustomFieldSerializer writes.
 */
package org.selveno.modules.formfactory.webflow.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Custom Field deserializer for Json-> Java
 *
 */
public class CustomFieldDeserializer extends JsonDeserializer<Field> {

    @Override
    public Field deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Reads the whole object as a tree so keys can be looked up by name in any order.
        JsonNode node = jp.getCodec().readTree(jp);

        List<FieldOption> options = new ArrayList<>();
        JsonNode fields = node.get("fields");
        // Entries come back in document order and each key becomes an option name; the "fields"
        // key must be present since it is dereferenced, while a non-object value yields no
        // options.
        Iterator<Map.Entry<String, JsonNode>> optionsList = fields.fields();
        Map.Entry<String, JsonNode> optionEntry;
        while (optionsList.hasNext()) {
            optionEntry = optionsList.next();
            options.add(deserializeFieldOption(optionEntry));
        }

        List<ValidationField> validations = new ArrayList<>();
        JsonNode validationsJsonNode = node.get("validations");
        if(validationsJsonNode != null) {
            Iterator<Map.Entry<String, JsonNode>> validationRulesIterator = validationsJsonNode.fields();
            Map.Entry<String, JsonNode> validationRuleEntry;
            while (validationRulesIterator.hasNext()) {
                validationRuleEntry = validationRulesIterator.next();
                // The entry key becomes the validation's title; its "fields" and "nodeType" keys
                // must both be present, as they are used without a null check.
                JsonNode validationRule = validationRuleEntry.getValue().get("fields");
                Iterator<Map.Entry<String, JsonNode>> validationOptionsList = validationRule.fields();
                List<FieldOption> validationOptions = new ArrayList<>();
                Map.Entry<String, JsonNode> validationOptionEntry;
                while(validationOptionsList.hasNext()) {
                    validationOptionEntry = validationOptionsList.next();
                    validationOptions.add(deserializeFieldOption(validationOptionEntry));
                }

                String validationFieldJcrId = null;
                // Any non-null node is accepted and turned into text, so a number 42 gives "42"; a
                // missing key or a JSON null leaves null.
                if(validationRuleEntry.getValue().get("validationFieldJcrId") != null && !validationRuleEntry.getValue().get("validationFieldJcrId").isNull()) {
                    validationFieldJcrId = validationRuleEntry.getValue().get("validationFieldJcrId").asText();
                }

                validations.add(new ValidationField(validationRuleEntry.getKey(), validationOptions, validationRuleEntry.getValue().get("nodeType").asText(), validationFieldJcrId));
            }
        }
        String fieldJcrId = null;
        // Unlike validationFieldJcrId and optionJcrId, only a JSON string is accepted here, so a
        // number 42 leaves fieldJcrId null.
        if(node.get("fieldJcrId") != null && !node.get("fieldJcrId").isNull() && node.get("fieldJcrId").isTextual()) {
            fieldJcrId = node.get("fieldJcrId").asText();
        }
        // The title, nodeType, choiceField and blockInput keys must be present (JSON null is
        // allowed for the first three), and blockInput is coerced by Jackson's asBoolean.
        Field field = new Field(textOrNull(node.get("title")), options, validations, textOrNull(node.get("nodeType")), fieldJcrId, textOrNull(node.get("choiceField")), node.get("blockInput").asBoolean());

        JsonNode supportedValidationTypes = node.get("supportedValidationTypes");
        if (supportedValidationTypes != null) {
            // The value must be a JSON array; its items are appended as text to the list Field
            // creates empty, after construction because no constructor takes them.
            for (JsonNode next : (ArrayNode) supportedValidationTypes) {
                field.getSupportedValidationTypes().add(next.asText());
            }
        }
        return field;
    }


    /**
     * Reads a node as text, keeping a JSON null as null
     * @param value The node
     * @return The text, or null for a JSON null
     */
    private static String textOrNull(JsonNode value) {
        // A missing key arrives as a Java null node, which this call cannot handle, so only
        // present keys are valid input.
        return value.isNull() ? null : value.asText();
    }

    /**
     * Deserialize an option of a Field
     * @param optionEntry The option
     * @return The field option
     */
    private static FieldOption deserializeFieldOption(Map.Entry<String, JsonNode> optionEntry) {
        JsonNode option = optionEntry.getValue();
        Object optionValue = null;
        // A missing value or a JSON null value leaves optionValue null.
        if (option.hasNonNull("value")) {
            if (option.get("value").isTextual()) {
                optionValue = option.get("value").asText();
            } else if (option.get("value").isBoolean()) {
                optionValue = option.get("value").asBoolean();
            } else {
                // Numbers, arrays and objects are kept as their JSON text, so 5 becomes "5" and
                // [1,2] becomes "[1,2]"; getValueAsString later quotes the first and passes the
                // second through.
                optionValue = option.get("value").toString();
            }
        }

        String optionJcrId = null;
        if(option.get("optionJcrId") != null && !option.get("optionJcrId").isNull()) {
            optionJcrId = option.get("optionJcrId").asText();
        }

        // The "id" option is never translatable
        if (optionEntry.getKey().equals("id")) {
            return new FieldOption(optionEntry.getKey(), option.get("type").asText(), option.get("label").asText(),
                    optionValue, optionJcrId, false);
        } else {
            // The type, label and translatable keys must be present here, while for the "id" key
            // only type and label are read.
            return new FieldOption(optionEntry.getKey(), option.get("type").asText(), option.get("label").asText(),
                    optionValue, optionJcrId, option.get("translatable").asBoolean());
        }
    }
}
