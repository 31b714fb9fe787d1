/*
 * Writes a ProgressBar as an object of nodeType, template, wizard and position plus its definition
 * options, or writes JSON null for a null value so that CustomProgressBarDeserializer returns
 * null.
 */
package org.selveno.modules.formfactory.formserialization.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.selveno.modules.formfactory.formserialization.models.ProgressBar;

/**
 * Handles serialization of ProgressBar
 */
public class CustomProgressBarSerializer extends JsonSerializer<Object> {

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {

        ProgressBar progressBar = (ProgressBar) value;

        // value may be null when there is no progress bar
        if (progressBar != null) {
            jgen.writeStartObject();

            // A null property is written as JSON null, which textOrNull in the deserializer turns
            // back into Java null.
            jgen.writeStringField("nodeType", progressBar.getNodeType());
            jgen.writeStringField("template", progressBar.getTemplate());
            jgen.writeStringField("wizard", progressBar.getWizard());
            jgen.writeStringField("position", progressBar.getPosition());

            SerializationUtils.serializeDefinitionOptions(jgen, progressBar);

            jgen.writeEndObject();
        } else {
            jgen.writeNull();
        }

    }
}
