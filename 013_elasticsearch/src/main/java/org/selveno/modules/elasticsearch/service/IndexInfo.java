package org.selveno.modules.elasticsearch.service;

import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;

/**
 * One index set: a builder's prefix, a workspace and a language. The physical indices are named
 * {@code <prefix><workspace>__<language>__<timestamp>}; readers and writers go through its two aliases.
 */
public class IndexInfo {

    private final String prefix;
    private final String workspace;
    private final String language;

    public IndexInfo(String prefix, String workspace, String language) {
        this.prefix = prefix;
        this.workspace = workspace;
        this.language = language;
    }

    public static String getReadAlias(String prefix, String workspace, String language) {
        return prefix + workspace + "__" + language + "__read";
    }

    public String getPrefix() {
        return prefix;
    }

    public String getBaseName() {
        return prefix + workspace + "__" + language;
    }

    public String getReadAlias() {
        return getReadAlias(prefix, workspace, language);
    }

    public String getWriteAlias() {
        return getBaseName() + "__write";
    }

    public String getLanguage() {
        return language;
    }

    /** True for this workspace and one of these languages (any language when none is given). */
    public boolean matches(String workspace, String[] languages) {
        return this.workspace.equals(workspace) && (ArrayUtils.isEmpty(languages) || ArrayUtils.contains(languages, language));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IndexInfo)) {
            return false;
        }
        IndexInfo other = (IndexInfo) o;
        return prefix.equals(other.prefix) && workspace.equals(other.workspace) && language.equals(other.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, workspace, language);
    }

    @Override
    public String toString() {
        return getBaseName();
    }
}
