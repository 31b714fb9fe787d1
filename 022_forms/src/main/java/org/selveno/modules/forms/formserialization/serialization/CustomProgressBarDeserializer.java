package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.selveno.modules.forms.formserialization.models.ProgressBar;

/**
 * Deserializer for ProgressBar
 */
public class CustomProgressBarDeserializer extends JsonDeserializer<ProgressBar> {

    @Override
    public ProgressBar deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        // A JSON null yields a null ProgressBar.
        JsonNode progressBarJsonNode = jp.getCodec().readTree(jp);

        ProgressBar progressBar = null;

        if (!progressBarJsonNode.isNull()) {

            JsonNode definitionOptionsJsonNode = progressBarJsonNode.get("definitionOptions");
            JsonNode definitionOptionsTranslatableJsonNode = progressBarJsonNode.get("definitionOptionsTranslatable");

            // nodeType, template, wizard and position must all be present once the node is not
            // null.
            progressBar = new ProgressBar(textOrNull(progressBarJsonNode.get("nodeType")),
                    textOrNull(progressBarJsonNode.get("template")),
                    textOrNull(progressBarJsonNode.get("wizard")),
                    textOrNull(progressBarJsonNode.get("position")));

            // add non-translatable definition options
            SerializationUtils.addDefinitionOptions(progressBarJsonNode, definitionOptionsJsonNode,
                    progressBar, false);

            // add translatable definition options
            SerializationUtils.addDefinitionOptions(progressBarJsonNode, definitionOptionsTranslatableJsonNode,
                    progressBar, true);
        }

        // Null whenever the input was JSON null.
        return progressBar;

    }

    private static String textOrNull(JsonNode node) {
        return node.isNull() ? null : node.asText();
    }
}
