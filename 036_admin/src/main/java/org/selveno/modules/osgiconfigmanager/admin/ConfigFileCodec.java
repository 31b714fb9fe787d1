package org.selveno.modules.osgiconfigmanager.admin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Reads the two formats of the configuration files: YAML ({@code .yml}) and properties lines ({@code .cfg}). */
final class ConfigFileCodec {

    private static final String SEPARATORS = "=: \t\f";

    private ConfigFileCodec() {
    }

    /** The YAML document; a RuntimeException when it does not parse. Global tags are refused by the parser. */
    static Object parseYaml(String content) {
        return new Yaml().load(content);
    }

    /**
     * One line of a {@code .cfg} file: {@code {type: blank|comment|property, key, value}}. The key ends at the first
     * unescaped '=', ':' or blank; the value, after one optional separator, is the rest of the line ({@code null}
     * when the line holds a key alone).
     */
    static Map<String, String> parseCfgLine(String line) {
        Map<String, String> entry = new LinkedHashMap<>();
        String text = line.strip();
        if (text.isEmpty()) {
            entry.put("type", "blank");
        } else if (text.startsWith("#") || text.startsWith("!")) {
            entry.put("type", "comment");
        } else {
            int end = 0;
            while (end < text.length() && SEPARATORS.indexOf(text.charAt(end)) < 0) {
                end += text.charAt(end) == '\\' ? 2 : 1;
            }
            end = Math.min(end, text.length());
            String rest = text.substring(end).stripLeading();
            if (!rest.isEmpty() && (rest.charAt(0) == '=' || rest.charAt(0) == ':')) {
                rest = rest.substring(1).stripLeading();
            }
            entry.put("type", "property");
            entry.put("key", text.substring(0, end));
            entry.put("value", end == text.length() ? null : rest);
        }
        return entry;
    }
}
