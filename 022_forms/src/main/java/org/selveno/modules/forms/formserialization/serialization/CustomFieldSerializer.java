package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import org.selveno.modules.forms.formserialization.models.Field;
import org.selveno.modules.forms.formserialization.models.PrefillField;
import org.selveno.modules.forms.formserialization.models.SimpleField;

/**
 * Handles serialization of Field
 */
public class CustomFieldSerializer extends JsonSerializer<Object> {

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {

        // Value must be a Field, or the cast throws ClassCastException.
        jgen.writeStartObject();

        Field field = (Field) value;

        jgen.writeStringField("name", field.getName());
        jgen.writeStringField("label", field.getLabel());
        jgen.writeStringField("tab", field.getTab());
        jgen.writeStringField("template", field.getTemplate());
        jgen.writeStringField("wizard", field.getWizard());
        jgen.writeStringField("nodeType", field.getNodeType());
        // Null strings are written as JSON null, which the deserializer reads back as null.
        jgen.writeStringField("jcrId", field.getJcrId());
        jgen.writeStringField("choiceField", field.getChoiceField());
        jgen.writeStringField("value", field.getValue());
        jgen.writeStringField("layoutUUID", field.getLayoutUUID());

        // These three keys are output-only, and the deserializer does not read them.
        jgen.writeBooleanField("isInFieldset", field.isInFieldset());
        jgen.writeNumberField("fieldsetStart", field.getStartIndex());
        jgen.writeNumberField("fieldsetEnd", field.getEndIndex());

        // Option values share this object with the fixed keys, so option names must not reuse keys
        // such as name or value.
        SerializationUtils.serializeDefinitionOptions(jgen, field);

        // Empty or null lists omit the key entirely, and the deserializer reads a missing key as
        // none.
        if (field.getValidations() != null && field.getValidations().size() > 0) {
            // Written as an object keyed by name, so two validations with the same name produce
            // duplicate keys.
            jgen.writeObjectFieldStart("validations");

            // write each validation directive
            for (SimpleField simpleField : field.getValidations()) {
                serializeSimpleField(jgen, simpleField);
            }

            jgen.writeEndObject();
        }

        if (field.getPrefills() != null && field.getPrefills().size() > 0) {
            jgen.writeObjectFieldStart("prefills");

            // write each prefill
            for (PrefillField prefillField : field.getPrefills()) {
                serializeSimpleField(jgen, prefillField);
            }

            jgen.writeEndObject();
        }

        // logics is an array of objects
        if (field.getLogics() != null && field.getLogics().size() > 0) {

            // Written as an array so that each element carries its own name, which matches how the
            // deserializer reads logics.
            jgen.writeFieldName("logics");
            jgen.writeStartArray();

            for (SimpleField simpleField : field.getLogics()) {
                serializeSimpleFieldForLogics(jgen, simpleField);
            }

            jgen.writeEndArray();
        }

        List<SimpleField> miscDirectiveFields = field.getMiscDirectives();
        if (miscDirectiveFields != null && miscDirectiveFields.size() > 0) {
            jgen.writeObjectFieldStart("miscDirectives");

            for (SimpleField miscDirectiveField : miscDirectiveFields) {
                serializeSimpleField(jgen, miscDirectiveField);
            }

            jgen.writeEndObject();
        }

        jgen.writeEndObject();
    }

    /**
     * Handles serialization of SimpleField and PrefillField
     *
     * @param jgen
     * @param simpleField
     * @throws IOException
     */
    private void serializeSimpleField(JsonGenerator jgen, SimpleField simpleField)
            throws IOException {

        // The name becomes the object key, and it must be non-null for writeObjectFieldStart.
        jgen.writeObjectFieldStart(simpleField.getName());

        jgen.writeStringField("nodeType", simpleField.getNodeType());
        jgen.writeStringField("jcrId", simpleField.getJcrId());

        // Only prefills carry dataKey and serviceName. They are written before the options so
        // these keys stay alongside nodeType.
        if (simpleField instanceof PrefillField) {

            PrefillField field = (PrefillField) simpleField;
            jgen.writeStringField("dataKey", field.getDataKey());
            jgen.writeStringField("serviceName", field.getServiceName());
        }

        SerializationUtils.serializeDefinitionOptions(jgen, simpleField);

        jgen.writeEndObject();
    }

    /**
     * Handles serialization of simpleField for logic
     *
     * @param jgen
     * @param simpleField
     * @throws IOException
     */
    private void serializeSimpleFieldForLogics(JsonGenerator jgen, SimpleField simpleField)
            throws IOException {

        // Unlike serializeSimpleField, the name goes inside the object, as required for array
        // elements.
        jgen.writeStartObject();

        jgen.writeStringField("name", simpleField.getName());
        jgen.writeStringField("nodeType", simpleField.getNodeType());
        jgen.writeStringField("jcrId", simpleField.getJcrId());

        SerializationUtils.serializeDefinitionOptions(jgen, simpleField);

        jgen.writeEndObject();
    }

}
