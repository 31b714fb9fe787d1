/*
 * Holds the name pattern, type name, mapping file and settings file of an Elasticsearch index, and
 * turns them into and back from a string-keyed map so an index can travel in Quartz job data, as
 * the migration job does.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

import java.util.HashMap;
import java.util.Map;

public class ESIndex {
    private String name;
    private String typeName;
    private String mappingFile;
    private String settingsFile;

    /**
     * Reads the four keys that toMap writes; a missing key leaves that field null, and a value
     * that is not a String throws ClassCastException.
     */
    public ESIndex(final Map<String, Object> map) {
        this.name = (String) map.get("name");
        this.typeName = (String) map.get("typeName");
        this.mappingFile = (String) map.get("mappingFile");
        this.settingsFile = (String) map.get("settingsFile");
    }

    public ESIndex(final String name, final String typeName, final String mappingFile, final String settingsFile) {
        this.name = name;
        this.typeName = typeName;
        this.mappingFile = mappingFile;
        this.settingsFile = settingsFile;
    }

    /**
     * The stored name is a format pattern with the fixed prefix as argument 1 and the suffix as
     * argument 2; for example, the pattern "%s-%s" with suffix "abc" gives
     * "dx-form-factory-results-abc".
     */
    public String getName(final String suffix) {
        return String.format(this.name, "dx-form-factory-results", suffix);
    }

    public String getTypeName() {
        return this.typeName;
    }

    public String getMappingFile() {
        return this.mappingFile;
    }

    public String getSettingsFile() {
        return this.settingsFile;
    }

    /**
     * Reverse of the map constructor, building a new HashMap on each call.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> m = new HashMap<>();

        m.put("name", this.name);
        m.put("typeName", this.typeName);
        m.put("mappingFile", this.mappingFile);
        m.put("settingsFile", this.settingsFile);

        return m;
    }
}
