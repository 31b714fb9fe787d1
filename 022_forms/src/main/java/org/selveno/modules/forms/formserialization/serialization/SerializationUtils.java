package org.selveno.modules.forms.formserialization.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.formserialization.models.DefinitionOption;
import org.selveno.modules.forms.formserialization.models.DefinitionOptionInterface;

/**
 * Definition options are written as ordinary keys on the owning object, followed by two arrays
 * listing which keys are options. The reader uses these lists to find the options again.
 */
public class SerializationUtils {

    public static void serializeDefinitionOptions(JsonGenerator jgen, DefinitionOptionInterface definitionOptionInterface) throws IOException {

        List<String> definitionOptions = new ArrayList<>();
        List<String> definitionOptionsTranslatable = new ArrayList<>();

        // Each option name becomes a key on the enclosing object, so names must be unique and must
        // not clash with the owner's fixed keys.
        for (DefinitionOption option : definitionOptionInterface.getDefinitionOptions()) {

            Object value = option.getValue();

            if (value instanceof String) {

                jgen.writeStringField(option.getName(), option.getValueAsString());

            } else if (value instanceof Map) {

                jgen.writeObjectFieldStart(option.getName());

                // Map values must be LinkedHashMap instances, or the cast throws
                // ClassCastException.
                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) value;

                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    jgen.writeFieldName(entry.getKey());
                    writeJsonValue(jgen, entry.getValue());
                }

                jgen.writeEndObject();

            } else if (value instanceof List) {

                jgen.writeArrayFieldStart(option.getName());

                List<Object> list = (List<Object>) value;

                for (Object object : list) {
                    writeJsonValue(jgen, object);
                }

                jgen.writeEndArray();

            } else {
                // other values (e.g. booleans, numbers, null) are written through the generator's codec
                jgen.writeObjectField(option.getName(), value);
            }

            // specific to definitionOptions or definitionOptionsTranslatable
            if (option.isTranslatable()) {
                definitionOptionsTranslatable.add(option.getName());
            } else {
                definitionOptions.add(option.getName());
            }
        }

        // The name lists are written after the values, and each name appears in exactly one list.
        writeDefinitionOptionsArray(jgen, definitionOptions, "definitionOptions");
        writeDefinitionOptionsArray(jgen, definitionOptionsTranslatable, "definitionOptionsTranslatable");
    }

    public static void addDefinitionOptions(JsonNode fieldNode, JsonNode definitionOptionsNode,
                                      DefinitionOptionInterface definitionOptionInterface, boolean isTranslatable) {

        // A missing list means no options of that kind.
        if (definitionOptionsNode != null) {

            Iterator<JsonNode> definitionOptionsNodeIterator = definitionOptionsNode.iterator();

            while (definitionOptionsNodeIterator.hasNext()) {

                JsonNode definitionOptionNode = definitionOptionsNodeIterator.next();

                // Every listed name must exist as a key on fieldNode, and an explicit null is
                // allowed. A missing key throws NullPointerException at isNull.
                JsonNode jsonNodeValue = fieldNode.get(definitionOptionNode.asText());

                Object value = null;

                if (!jsonNodeValue.isNull()) {

                    // Only strings and booleans keep their type. Numbers, objects and arrays are
                    // stored as their JSON text.
                    if (jsonNodeValue.isTextual()) {
                        value = jsonNodeValue.asText();
                    } else if (jsonNodeValue.isBoolean()) {
                        value = jsonNodeValue.asBoolean();
                    } else {
                        value = jsonNodeValue.toString();
                    }
                }

                // The same name list may be read twice, translatable and not, so each pass adds
                // its own options.
                definitionOptionInterface.addDefinitionOption(new DefinitionOption(definitionOptionNode.asText(), value, isTranslatable));
            }
        }
    }

    /**
     * Writes nested maps and lists to any depth. Map values must again be LinkedHashMap.
     */
    private static void writeJsonValue(JsonGenerator jgen, Object object) throws IOException {

        if (object instanceof String) {
            jgen.writeString((String) object);
        } else if (object instanceof Map) {

            LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) object;
            jgen.writeStartObject();

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jgen.writeFieldName(entry.getKey());
                writeJsonValue(jgen, entry.getValue());
            }

            jgen.writeEndObject();

        } else if (object instanceof List) {

            List<Object> list = (List<Object>) object;
            jgen.writeStartArray();

            for (Object obj : list) {
                writeJsonValue(jgen, obj);
            }

            jgen.writeEndArray();

        } else {
            // Non-container values go to writeObject, which needs the generator's codec for
            // anything beyond simple types.
            jgen.writeObject(object);
        }
    }

    /**
     * Write an array of definitionOption or definitionOptionTranslatable
     *
     * @param jgen
     * @param definitions
     * @param definitionType  definitionOptions or definitionOptionsTranslatable
     * @throws IOException
     */
    private static void writeDefinitionOptionsArray(JsonGenerator jgen, List<String> definitions, String definitionType) throws IOException {

        jgen.writeArrayFieldStart(definitionType);
        for (String defName : definitions) {
            jgen.writeString(defName);
        }
        jgen.writeEndArray();
    }
}
