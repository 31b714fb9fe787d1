package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.selveno.modules.forms.formserialization.models.Action;

/**
 * Handles serialization of Action
 */
public class CustomActionSerializer extends JsonSerializer<Object> {

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Value must be an Action, or the cast throws ClassCastException.
        jgen.writeStartObject();

        Action action = (Action) value;

        // A null jcrId is written as JSON null, which the deserializer reads back as null.
        jgen.writeStringField("jcrId", action.getJcrId());
        jgen.writeStringField("nodeType", action.getNodeType());

        SerializationUtils.serializeDefinitionOptions(jgen, action);

        jgen.writeEndObject();
    }

}
