package org.selveno.modules.elasticsearch.indexer;

import java.util.Collections;
import java.util.Map;

/**
 * Represents a node with its properties, their names being the keys of the map and all the value having been
 * converted to string already.
 */
public class JSONNode {

    /**
     * Keyed by language.
     */
    private final Map<String, String> representations;

    private final boolean hasTranslations;

    public JSONNode(Map<String, String> representations) {
        if (representations != null) {
            this.representations = representations;
            // Only more than one language counts as having translations, so a single entry returns
            // false.
            hasTranslations = representations.keySet().size() > 1;
        } else {
            // With null input every lookup misses: hasTranslationFor returns false and
            // getTranslation returns null.
            this.representations = Collections.emptyMap();
            hasTranslations = false;
        }
    }

    public boolean hasTranslations() {
        return hasTranslations;
    }

    public boolean hasTranslationFor(String lang) {
        return representations.containsKey(lang);
    }

    public String getTranslation(String lang) {
        return representations.get(lang);
    }

    @Override
    public String toString() {
        return representations.toString();
    }
}
