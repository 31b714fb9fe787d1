/*
 * Describes one Elasticsearch index by a name pattern, a type name and mapping and settings file
 * references. The map constructor reads the same four keys that toMap writes, so a toMap result
 * rebuilds an object with the same values.
 */
package org.selveno.modules.forms.elasticsearch.storage;

import java.util.HashMap;
import java.util.Map;

public class ESIndex {
    private String name;
    private String typeName;
    private String mappingFile;
    private String settingsFile;

    /**
     * A missing key leaves its field null, and a value that is not a String makes the cast throw
     * ClassCastException.
     */
    public ESIndex(Map<String, Object> map) {
        this.name = (String) map.get("name");
        this.typeName = (String) map.get("typeName");
        this.mappingFile = (String) map.get("mappingFile");
        this.settingsFile = (String) map.get("settingsFile");
    }

    public ESIndex(String name, String typeName, String mappingFile, String settingsFile) {
        this.name = name;
        this.typeName = typeName;
        this.mappingFile = mappingFile;
        this.settingsFile = settingsFile;
    }

    /**
     * The stored name is used as a format pattern, with the fixed prefix as the first argument and
     * the suffix as the second.
     */
    public String getName(String suffix) {
        return String.format(name, ("dx-form-factory-results"), suffix);
    }

    public String getTypeName() {
        return typeName;
    }

    public String getMappingFile() {
        return mappingFile;
    }

    public String getSettingsFile() {
        return settingsFile;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("name", this.name);
        m.put("typeName", this.typeName);
        m.put("mappingFile", this.mappingFile);
        m.put("settingsFile", this.settingsFile);
        return m;
    }
}
