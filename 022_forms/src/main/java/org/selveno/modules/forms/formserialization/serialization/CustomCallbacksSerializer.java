package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.selveno.modules.forms.formserialization.models.Callbacks;

/**
 * Handles serialization of Callbacks
 */
public class CustomCallbacksSerializer extends JsonSerializer<Object> {

    @Override
    public void serialize(Object obj, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {

        // Obj must be a Callbacks or null. Any other type throws ClassCastException.
        Callbacks callbacks = (Callbacks) obj;

        // obj may be null when there are no callbacks
        if (callbacks != null) {
            jgen.writeStartObject();

            // Key order is free because the deserializer looks each key up by name.
            jgen.writeBooleanField("displayTemplates", callbacks.isDisplayTemplates());
            jgen.writeArrayFieldStart("callbacks");
            // The list must be non-null. An empty list writes an empty array.
            for (String callback : callbacks.getCallbacks()) {
                jgen.writeString(callback);
            }
            jgen.writeEndArray();

            jgen.writeEndObject();
        } else {
            jgen.writeNull();
        }

    }
}
