package org.selveno.modules.augmentedsearch.settings.functionscore;

/**
 * Node paths, node types and names used to store function scores under the augmented search
 * settings node.
 */
public class FunctionScoreConstants {

    // Augmented Search Node
    public static final String SETTINGS_AUGMENTED_SEARCH_SETTINGS_PATH = "/settings/augmented-search-settings";

    // Function Score Properties
    public static final String FUNCTION_SCORES = "functionScores";

    // Function Score Types
    public static final String FUNCTION_SCORE_TYPE = "jnt:augmentedSearchFunctionScore";
    /**
     * Type of the container node that holds the individual function score nodes.
     */
    public static final String FUNCTION_SCORES_TYPE = "jnt:augmentedSearchFunctionScores";

    // Function Score Field Names
    public static final String FILE_NAME = "file";

    /**
     * Constants holder, never instantiated.
     */
    private FunctionScoreConstants() {

    }
}
