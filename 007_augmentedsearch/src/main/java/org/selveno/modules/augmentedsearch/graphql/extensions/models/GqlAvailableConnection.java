/*
 * Exposes one search connection to GraphQL as its id plus the plugins reported for it. Each raw
 * JSON plugin entry becomes a GqlPlugin when the object is built, so later reads only walk the
 * stored list.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This class is a GraphQL model for elasticsearch connection information and plugins availability
 */
@GraphQLDescription("Elasticsearch connection model")
public class GqlAvailableConnection  {

    private final String connectionId;
    private final List<GqlPlugin> plugins;

    public GqlAvailableConnection(String connectionId, JSONArray plugins) {
        this.connectionId = connectionId;
        this.plugins = new ArrayList<>();
        // Each array element must be a JSONObject or the cast throws ClassCastException, and a
        // null array makes the loop throw NullPointerException.
        for (Object plugin : plugins) {
            this.plugins.add(new GqlPlugin((JSONObject) plugin));
        }
    }

    @GraphQLField
    @GraphQLName("connectionId")
    @GraphQLDescription("Id of the connection")
    public String getConnectionId() {
        return connectionId;
    }

    @GraphQLField
    @GraphQLName("plugins")
    @GraphQLDescription("List of plugins if any")
    public List<GqlPlugin> getPlugins() {
        // Returns a fresh list on each call so callers cannot change the stored one, though the
        // GqlPlugin elements are shared.
        return new ArrayList<>(plugins);
    }
}
