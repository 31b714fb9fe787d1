/*
 * Exposes one site setting, held in an LlmsService.Setting, as the GraphQL type LlmsSetting. Each
 * getter forwards to the matching accessor of the wrapped record, with no conversion or check of
 * its own. The values and the validation outcome therefore come entirely from the service that
 * built the setting.
 */
package org.selveno.modules.llms.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.modules.llms.service.LlmsService;

/** GraphQL type for a single site setting. */
@GraphQLName("LlmsSetting")
@GraphQLDescription("One value a site may set for the generation of its files")
public class GqlLlmsSetting {

    /**
     * Read again on every field resolution; the wrapper keeps no values of its own.
     */
    private final LlmsService.Setting setting;

    public GqlLlmsSetting(LlmsService.Setting setting) {
        this.setting = setting;
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Key of the value in the configuration")
    public String getKey() {
        return setting.key();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("NUMBER, TYPES (node type names separated by commas) or FLAG (true or false)")
    public String getKind() {
        return setting.kind();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("What the site sets; empty when it sets nothing")
    public String getValue() {
        return setting.value();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("What applies when the site sets nothing: the value of the module configuration")
    public String getInherited() {
        return setting.inherited();
    }

    /**
     * The int fields become non-null GraphQL Ints and are returned whatever the kind; the
     * description limits their meaning to a NUMBER.
     */
    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Smallest number allowed, for a NUMBER")
    public int getMin() {
        return setting.min();
    }

    @GraphQLField
    @GraphQLNonNull
    @GraphQLDescription("Largest number allowed, for a NUMBER")
    public int getMax() {
        return setting.max();
    }

    /**
     * Unlike the fields above, error and detail carry no non-null annotation, so the schema lets
     * them resolve to null.
     */
    @GraphQLField
    @GraphQLDescription("Why the value was refused: number, range, types or flag; null when it is accepted")
    public String getError() {
        return setting.error();
    }

    @GraphQLField
    @GraphQLDescription("The names that are not node types of this Selveno, when the error is types")
    public String getDetail() {
        return setting.detail();
    }
}
