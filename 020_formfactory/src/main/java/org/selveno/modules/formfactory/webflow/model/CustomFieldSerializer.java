/*
 * Writes a Field as a JSON object in the layout CustomFieldDeserializer reads. The scalar
 * properties come first, then supportedValidationTypes when it is non-empty, then a "fields"
 * object keyed by option name. A "validations" object keyed by validation title follows when there
 * are any. serializeFieldOption writes one option, both for the field's own options and for each
 * validation's options.
 */
package org.selveno.modules.formfactory.webflow.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Custom Field serializer for Java -> Json
 *
 */
public class CustomFieldSerializer extends JsonSerializer<Object> {
    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {

        jgen.writeStartObject();
        // Only Field values can be passed; any other type throws ClassCastException here.
        Field field = (Field) value;

        jgen.writeStringField("title", field.getTitle());
        jgen.writeStringField("nodeType", field.getNodeType());
        // Null strings are written as JSON null, which the deserializer reads back as null.
        jgen.writeStringField("fieldJcrId", field.getFieldJcrId());
        jgen.writeStringField("choiceField", field.getChoiceField());
        jgen.writeBooleanField("blockInput",field.isBlockInput());

        // An empty list writes no key; the deserializer then leaves the list empty, so the result
        // is the same after a round trip.
        if (field.getSupportedValidationTypes().size() > 0) {
            jgen.writeArrayFieldStart("supportedValidationTypes");
            for (String s : field.getSupportedValidationTypes()) {
                jgen.writeString(s);
            }
            jgen.writeEndArray();
        }
        // Option names become keys, so they need to be distinct for the deserializer's tree to
        // keep every option.
        jgen.writeObjectFieldStart("fields");
        for (FieldOption option : field.getOptions()) {
            serializeFieldOption(jgen, option);
        }
        jgen.writeEndObject();
        // Null validations, as left by Field's six-argument constructor, and an empty list both
        // omit the key.
        if(field.getValidations()!=null && field.getValidations().size() > 0) {
            jgen.writeObjectFieldStart("validations");
            for(ValidationField validationField : field.getValidations()) {
                // Each validation becomes an object keyed by its title; the two end calls below
                // close its "fields" object and then the validation object itself.
                jgen.writeObjectFieldStart(validationField.getTitle());
                jgen.writeStringField("nodeType", validationField.getNodeType());
                jgen.writeStringField("validationFieldJcrId", validationField.getValidationFieldJcrId());
                jgen.writeObjectFieldStart("fields");
                for (FieldOption validationOption : validationField.getOptions()) {
                    serializeFieldOption(jgen, validationOption);
                }
                jgen.writeEndObject();
                jgen.writeEndObject();
            }
            jgen.writeEndObject();
        }
        jgen.writeEndObject();
    }

    /**
     * Serialize an option of a Field
     * @param jgen The json generator
     * @param option The option
     * @throws IOException The exception
     */
    private static void serializeFieldOption(JsonGenerator jgen, FieldOption option) throws IOException {
        jgen.writeObjectFieldStart(option.getName());
        jgen.writeStringField("optionJcrId", option.getFieldOptionJcrId());
        jgen.writeStringField("type", option.getType());
        jgen.writeStringField("label", option.getLabel());
        // The value is written as a JSON string holding getValueAsString's output, not as a raw
        // JSON value.
        jgen.writeObjectField("value", option.getValueAsString());
        jgen.writeBooleanField("translatable", option.isTranslatable());
        jgen.writeEndObject();
    }
}
