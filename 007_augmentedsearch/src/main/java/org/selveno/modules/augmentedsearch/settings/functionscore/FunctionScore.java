package org.selveno.modules.augmentedsearch.settings.functionscore;

/**
 * A named function score: the JSON of an Elasticsearch function_score query and its description.
 */
public class FunctionScore {
    private final String id;
    private final String description;
    private final String jsonStr;

    public FunctionScore(String id, String description, String jsonStr) {
        this.id = id;
        this.description = description;
        this.jsonStr = jsonStr;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getJsonStr() {
        return jsonStr;
    }
}
