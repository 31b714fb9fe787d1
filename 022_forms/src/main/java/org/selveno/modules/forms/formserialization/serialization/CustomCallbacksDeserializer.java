package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.forms.formserialization.models.Callbacks;

/**
 * Deserializer for Callbacks
 */
public class CustomCallbacksDeserializer extends JsonDeserializer<Callbacks> {

    @Override
    public Callbacks deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        // A JSON null value yields null rather than an empty Callbacks.
        JsonNode callbacksJsonNode = jp.getCodec().readTree(jp);

        // a null JSON value yields no callbacks
        if (callbacksJsonNode.isNull()) {
            return null;
        }

        List<String> callbacks = new ArrayList<>();

        // callbacks must be present. An empty array gives an empty list.
        for (int i = 0; i < callbacksJsonNode.get("callbacks").size(); i++) {

            // Numbers keep their text, but object or array elements become empty strings through
            // asText.
            callbacks.add(callbacksJsonNode.get("callbacks").get(i).asText());
        }

        // displayTemplates must be present. Values that are not boolean-like read as false.
        boolean displayTemplates = callbacksJsonNode.get("displayTemplates").asBoolean();

        return new Callbacks(callbacks, displayTemplates);
    }
}
