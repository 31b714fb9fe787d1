/*
 * Derives the Elasticsearch names used for one index from a prefix and a qualifier. The base name
 * is the prefix followed by the lowercased qualifier; the read alias, write alias and timestamped
 * key append __read, __write or __ plus the timestamp. Static helpers build the same names without
 * an instance, and equality and hashing rest on the base name alone.
 */
package org.selveno.modules.augmentedsearch.service;

import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.selveno.modules.augmentedsearch.ESConstants;

public class IndexInfo {
    private String qualifier;
    private String readAlias;
    private String writeAlias;
    private String baseName;
    private String prefix;

    /**
     * For prefix "as_" and qualifier "EN" this gives base name "as_en", read alias "as_en__read"
     * and write alias "as_en__write"; a null qualifier throws NullPointerException.
     */
    public IndexInfo(String prefix, String qualifier) {
        this.prefix =prefix;
        this.qualifier = qualifier;
        this.baseName = getBaseName(prefix, qualifier);
        this.readAlias = getReadAlias(baseName);
        this.writeAlias = getWriteAlias(baseName);
    }

    public static String getBaseName(String prefix, String qualifier) {
        return prefix + qualifier.toLowerCase();
    }

    public static String getReadAlias(String baseName) {
        return baseName + "__" + "read";
    }

    public static String getReadAlias(String prefix, String qualifier) {
        return getBaseName(prefix, qualifier) + "__" + "read";
    }

    public static String getWriteAlias(String baseName) {
        return baseName + "__" + "write";
    }

    public static String getWriteAlias(String prefix, String qualifier) {
        return getBaseName(prefix, qualifier) + "__" + "write";
    }

    public ESConstants.IndexType getIndexType() {
        // The type is FILE whenever the base name contains __ followed by the file type string,
        // and CONTENT otherwise.
        boolean isFile = baseName.contains("__"+ESConstants.IndexType.FILE.getType());
        return isFile?ESConstants.IndexType.FILE:ESConstants.IndexType.CONTENT;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getWriteAlias() {
        return writeAlias;
    }

    public String getReadAlias() {
        return readAlias;
    }

    public String getBaseName() {
        return baseName;
    }

    public boolean matches(String... languages) {
        // A null or empty array matches every index; otherwise the qualifier must appear exactly,
        // in its original case rather than lowercased.
        return languages == null || languages.length == 0 || ArrayUtils.contains(languages, qualifier);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        IndexInfo indexInfo = (IndexInfo) o;
        // Two instances with the same base name are equal even when that name was split
        // differently between prefix and qualifier.
        return Objects.equals(baseName, indexInfo.baseName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getBaseName() + "]";
    }

    public String getPrefix()
    {
        return prefix;
    }
    public String getKey(long timestamp) {
        return getBaseName() + "__" + timestamp;
    }
}
