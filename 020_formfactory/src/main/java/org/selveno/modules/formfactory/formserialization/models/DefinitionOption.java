package org.selveno.modules.formfactory.formserialization.models;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One definition option of a field, action or progress bar: its name, its value and whether it is translated.
 * Values read from the repository are JSON text (the jsonValue property); an object or array among them is handed
 * out parsed (LinkedHashMap, List), so that it is written back as JSON and not as a string.
 */
public class DefinitionOption {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String name;
    private final Object value;
    private final boolean translatable;

    public DefinitionOption(String name, Object value, boolean translatable) {
        this.name = name;
        this.value = value;
        this.translatable = translatable;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    return MAPPER.readValue(text, Object.class);
                } catch (IOException e) {
                    return value;
                }
            }
        }
        return value;
    }

    public String getValueAsString() {
        return value == null ? null : value.toString();
    }

    public boolean isTranslatable() {
        return translatable;
    }
}
