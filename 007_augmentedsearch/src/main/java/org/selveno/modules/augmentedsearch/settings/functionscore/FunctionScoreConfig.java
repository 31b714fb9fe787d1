package org.selveno.modules.augmentedsearch.settings.functionscore;

import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.FUNCTION_SCORES;
import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.FUNCTION_SCORES_TYPE;
import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.FUNCTION_SCORE_TYPE;
import static org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConstants.SETTINGS_AUGMENTED_SEARCH_SETTINGS_PATH;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.SearchModule;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static, process-wide registry of function scores keyed by id. It is filled from the JCR by
 * loadFunctionScores and from module bundles by FunctionScoreBundleListener.
 */
public class FunctionScoreConfig {

    private static final Logger logger = LoggerFactory.getLogger(FunctionScoreConfig.class);

    /**
     * One entry per id; a later put with the same id replaces the earlier score.
     */
    private static Map<String, FunctionScore> functionScores = Collections.synchronizedMap(new HashMap<>());

    public static List<FunctionScore> getFunctionScores() {
        // Returns a copy, so callers cannot change the registry through the list; order follows
        // the HashMap and is unspecified.
        return new ArrayList<>(functionScores.values());
    }

    /**
     * Used to load in all the function scores contained in the augmented search settings. Function scores
     * read from the JCR are put into memory, replacing any in-memory entry with the same id.
     * @throws RepositoryException
     */
    public static void loadFunctionScores() throws RepositoryException {
        // Runs with a system session; the callback's return value is not used, hence null.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper ass = session.getNode(SETTINGS_AUGMENTED_SEARCH_SETTINGS_PATH);
            JCRNodeWrapper functionScoresNode;
            // Creates the container node on first use and saves it at once, so it exists even when
            // no scores follow.
            if (!ass.hasNode(FUNCTION_SCORES)) {
                functionScoresNode = ass.addNode(FUNCTION_SCORES, FUNCTION_SCORES_TYPE);
                session.save();
            } else {
                functionScoresNode = ass.getNode(FUNCTION_SCORES);
            }
            List<JCRNodeWrapper> fsl = JCRContentUtils.getChildrenOfType(functionScoresNode, FUNCTION_SCORE_TYPE);
            for (JCRNodeWrapper fs: fsl) {
                // The id comes from the "id" property, not the node name, and is the registry key.
                String id = fs.getPropertyAsString("id");
                String desc = fs.getPropertyAsString("description");
                String jsonString = null;
                try (InputStream jsonStream = fs.getNode("json").getFileContent().downloadFile()) {
                    // A failure to read one node's "json" file skips only that score; the others
                    // still load. Loading only adds or replaces, so scores removed from the JCR
                    // stay in memory.
                    jsonString = IOUtils.toString(jsonStream, StandardCharsets.UTF_8);
                    functionScores.put(id, new FunctionScore(id, desc, jsonString));
                    logger.info("Loaded function score with id {}", id);
                } catch (IOException e) {
                    logger.error("Could not load function score, failed to read json file", e);
                }
            }
            return null;
        });
    }

    /**
     * Adds a function score to memory. This does not persist it to the JCR.
     * @param functionScore The function score to load into memory
     */
    public static void addFunctionScore(FunctionScore functionScore) {
        functionScores.put(functionScore.getId(), functionScore);
    }

    /**
     * Used to remove in memory function scores
     * @param functionScoreId
     */
    public static void removeFunctionScore(String functionScoreId) {
        functionScores.remove(functionScoreId);
    }

    /**
     * Used to parse a json string (usually in the form of a function score) into Elastic Search's
     * FunctionScoreQueryBuilder api object so that it can be used in queries
     * @param jsonString The json string to parse into a FunctionScoreQueryBuilder object
     * @return A FunctionScoreQueryBuilderObject if the json string parses correctly, null if it fails
     */
    public static FunctionScoreQueryBuilder convertStringToFunctionScoreBuilder(String jsonString) {
        // Initialize a Search Module/Registry to allow various parsing keywords to be used (i.e., "gauss")
        SearchModule searchModule = new SearchModule(Settings.EMPTY, false, Collections.emptyList());
        // Without the SearchModule's named entries, function names such as "gauss" could not be
        // parsed. The registry is rebuilt on every call.
        NamedXContentRegistry registry = new NamedXContentRegistry(searchModule.getNamedXContents());

        // Attempt to parse the string passed or fail if it's not in a valid format as a function
        // score builder.
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(registry,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, jsonString)) {
            // Positions the parser on the opening brace, so the string is read as the body of a
            // function score query.
            parser.nextToken(); // opening curly brace
            return FunctionScoreQueryBuilder.fromXContent(parser);
        } catch (IOException e) {
            // Only IOException is handled here. Runtime parse errors, and deprecated syntax
            // rejected by THROW_UNSUPPORTED_OPERATION, reach the caller.
            logger.error("Failed to parse function score json string", e);
            return null;
        }
    }

    /**
     * Used to apply a function score query builder from the in memory function scores and apply it to the query
     * passed.
     * @param functionScoreId The in memory functionScoreId to use, if this id is not present in memory it will
     *                        return a null FunctionScoreQueryBuilder
     * @param queryBuilder The query to apply the function score to
     * @return The function + query builder combined merged together, or null if it can't be built
     */
    public static FunctionScoreQueryBuilder applyQueryToFunctionScoreBuilder(String functionScoreId, QueryBuilder queryBuilder) {
        // Returns null for a null id, a null query or an id that is not in memory.
        if (functionScoreId != null && queryBuilder != null && functionScores.containsKey(functionScoreId)) {
            // The stored JSON is parsed again on every call.
            FunctionScoreQueryBuilder parsedFS = convertStringToFunctionScoreBuilder(functionScores.get(functionScoreId).getJsonStr());

            if (parsedFS == null) {
                logger.error("Could not use function score {} because it failed to parse.", functionScoreId);
                return null;
            }

            // Create a function score query builder with the given query as inner query and the
            // function builders of the parsed function score.
            FunctionScoreQueryBuilder combinedFS = new FunctionScoreQueryBuilder(queryBuilder, parsedFS.filterFunctionBuilders());

            // Set the query properties from the function score queries
            combinedFS.scoreMode(parsedFS.scoreMode());
            // The scoring settings are copied over so the combined query scores like the stored
            // one.
            combinedFS.boostMode(parsedFS.boostMode());
            combinedFS.maxBoost(parsedFS.maxBoost());
            if (parsedFS.getMinScore() != null) {
                combinedFS.setMinScore(parsedFS.getMinScore());
            }

            return combinedFS;
        }
        return null;
    }

}
