/*
 * Checks that function-score management works end to end. It uploads a function score from a fake
 * multipart request built with dynamic proxies, then reads it back through the admin query and
 * finds its node in JCR. It then checks refusals for a taken id, a non-JSON content type and a
 * body that is not a valid function score. Finally it removes the function and checks that a
 * second removal is refused. The functions helper and the upload helper stand between the test and
 * the GraphQL types, so no GraphQL request is run.
 */
package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import graphql.GraphQLContext;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.DataFetchingEnvironmentImpl;

import org.junit.jupiter.api.Test;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlASAdminFunctionScoreMutations;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.functionscore.GqlFunctionScore;
import org.selveno.modules.augmentedsearch.graphql.extensions.query.ASAdminFunctionScoreQueries;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Function scores past the licence check: uploadFunction (a multipart request's JSON file), functionScore.functions,
 * removeFunction.
 */
class FunctionScoreIT {

    /**
     * The function doubles the weight of hits whose jgql:title matches "news" and multiplies it
     * into the score. The listing must return this exact string, because the check below uses
     * contains on the joined text.
     */
    private static final String BOOST_NEWS = "{\"functions\":[{\"filter\":{\"match\":{\"jgql:title\":\"news\"}},\"weight\":2}],"
            + "\"boost_mode\":\"multiply\"}";

    @Test
    void uploadListAndRemoveAFunction() throws Exception {
        BehindTheLicenceCheck.start();
        GqlASAdminFunctionScoreMutations mutations = new GqlASAdminFunctionScoreMutations();
        // The arguments are the id, the description, the name of the multipart part that holds the
        // file, and the environment that carries the request.
        assertTrue(mutations.uploadFunction("boostNews", "News first", "file", upload("application/json", BOOST_NEWS)));
        // Each listed function is compared as "id description json" joined by single spaces.
        assertTrue(functions().contains("boostNews News first " + BOOST_NEWS), functions().toString());
        // The upload is stored as a node named after the id, with a json child below
        // functionScores.
        boolean stored = BehindTheLicenceCheck.system(session -> session.nodeExists(
                "/settings/augmented-search-settings/functionScores/boostNews/json"));
        assertTrue(stored);

        // an id taken, a file that is not JSON or not a function score: refused
        assertThrows(DataFetchingException.class, () -> mutations.uploadFunction("boostNews", null, "file",
                upload("application/json", BOOST_NEWS)));
        // The body is valid here, so the text/plain content type alone causes the refusal.
        assertThrows(DataFetchingException.class, () -> mutations.uploadFunction("text", null, "file",
                upload("text/plain", BOOST_NEWS)));
        // functions must be an array of functions, and the number 3 is not one.
        assertThrows(DataFetchingException.class, () -> mutations.uploadFunction("notAScore", null, "file",
                upload("application/json", "{\"functions\": 3}")));
        // Refused uploads must leave no entry behind under either id.
        assertTrue(functions().stream().noneMatch(function -> function.startsWith("text ") || function.startsWith("notAScore ")));

        assertTrue(mutations.removeFunction("boostNews"));
        assertTrue(functions().stream().noneMatch(function -> function.startsWith("boostNews ")));
        // Once boostNews is gone, a second removal finds no such id and throws.
        assertThrows(DataFetchingException.class, () -> mutations.removeFunction("boostNews"));
    }

    private static List<String> functions() {
        List<String> functions = new ArrayList<>();
        // An environment with empty arguments is enough for the listing query.
        for (GqlFunctionScore function : new ASAdminFunctionScoreQueries().getFunctions(
                DataFetchingEnvironmentImpl.newDataFetchingEnvironment().arguments(Map.of()).build())) {
            // A missing description would appear as the text "null" in the joined string.
            functions.add(function.getId() + " " + function.getDescription() + " " + function.getJson());
        }
        return functions;
    }

    /** The environment of a multipart GraphQL request whose part "file" holds the content. */
    private static DataFetchingEnvironment upload(String contentType, String content) {
        // The proxy answers only getContentType and getInputStream; every other method returns
        // null. A method with a primitive return type, such as getSize, would therefore throw
        // NullPointerException if it were called.
        Part part = (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] {Part.class},
                (proxy, method, args) -> method.getName().equals("getContentType") ? contentType
                        : method.getName().equals("getInputStream") ? new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))
                        : null);
        // The && is evaluated first, so args[0] is read only for getPart; for methods with no
        // arguments, args is null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getPart")
                        && "file".equals(args[0]) ? part : null);
        // The environment carries the request in its GraphQL context under the HttpServletRequest
        // class key.
        return DataFetchingEnvironmentImpl.newDataFetchingEnvironment()
                .graphQLContext(GraphQLContext.of(Map.of(HttpServletRequest.class, request))).build();
    }
}
