/*
 * Data holder exposed to GraphQL as the FunctionScore type: the constructor sets an id, a
 * description and a JSON string, and each getter returns one of them unchanged.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.functionscore;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

@GraphQLName("FunctionScore")
@GraphQLDescription("Functions score representation")
public class GqlFunctionScore {

    private String id;

    private String description;


    /**
     * Kept as an opaque string; nothing in this class parses or validates it.
     */
    private String json;

    /**
     * No argument is checked, so a null id, description or json passes straight through to its
     * getter.
     */
    public GqlFunctionScore(@GraphQLName("id") String id, @GraphQLName("description") String description,@GraphQLName("json") String json) {
        this.id = id;
        this.description = description;
        this.json = json;
    }
    
    @GraphQLField
    @GraphQLName("id")
    @GraphQLDescription("Function score id")
    public String getId(){
        return id;
    }

    @GraphQLField
    @GraphQLName("description")
    @GraphQLDescription("Function score description")
    public String getDescription(){
        return description;
    }

    @GraphQLField
    @GraphQLName("json")
    @GraphQLDescription("JSON string ")
    public String getJson(){
        return json;
    }
}
