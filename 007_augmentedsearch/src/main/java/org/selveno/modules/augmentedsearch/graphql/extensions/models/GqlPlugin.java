/*
 * Wraps one plugin entry from a JSON reply and reads its name, description and version only when a
 * GraphQL field asks for them; nothing is parsed or checked up front.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import org.json.simple.JSONObject;

/**
 * This class is a GraphQL model for plugin information
 */
@GraphQLDescription("Model of a plugin information (name,description,version)")
public class GqlPlugin {

    private final JSONObject pluginJSON;

    public GqlPlugin(JSONObject pluginJSONSerialization) {
        // Keeps the given object itself, so later changes to that object show through the getters.
        this.pluginJSON = pluginJSONSerialization;
    }

    @GraphQLField
    @GraphQLName("name")
    @GraphQLDescription("Full name of the plugin")
    public String getName() {
        // A missing key yields null, while a value that is not a string makes the cast throw
        // ClassCastException.
        return (String) pluginJSON.get("name");
    }

    @GraphQLField
    @GraphQLName("description")
    @GraphQLDescription("Full description of the plugin")
    public String getDescription() { return (String) pluginJSON.get("description"); }

    @GraphQLField
    @GraphQLName("version")
    @GraphQLDescription("version of the plugin")
    public String getVersion() { return (String) pluginJSON.get("version"); }
}
