package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.selveno.modules.forms.formserialization.models.Action;

/**
 * Deserializer for Action
 */
public class CustomActionDeserializer extends JsonDeserializer<Action> {

    @Override
    public Action deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        // The whole value is read as a tree first, so keys are looked up by name and their order
        // in the input does not matter.
        JsonNode actionJsonNode = jp.getCodec().readTree(jp);

        String actionJcrId = null;
        // jcrId is optional. A missing key, a JSON null or a non-text value such as 42 all leave
        // it null.
        JsonNode jcrIdJsonNode = actionJsonNode.get("jcrId");
        if (jcrIdJsonNode != null && !jcrIdJsonNode.isNull() && jcrIdJsonNode.isTextual()) {
            actionJcrId = jcrIdJsonNode.asText();
        }

        JsonNode definitionOptionsJsonNode = actionJsonNode.get("definitionOptions");
        JsonNode definitionOptionsTranslatableJsonNode = actionJsonNode.get("definitionOptionsTranslatable");

        // nodeType must be present. Unlike jcrId it has no absence check.
        Action currentAction = new Action(actionJcrId, actionJsonNode.get("nodeType").asText());

        // add non-translatable definition options
        SerializationUtils.addDefinitionOptions(actionJsonNode, definitionOptionsJsonNode,
                currentAction, false);

        // add translatable definition options
        SerializationUtils.addDefinitionOptions(actionJsonNode, definitionOptionsTranslatableJsonNode,
                currentAction, true);

        // Options are added in two passes, non-translatable first, so the action holds them in
        // that order.
        return currentAction;
    }
}
