/*
 * GraphQL boost type that carries three coarse weights (content, main, metadata) and an optional
 * nested GqlBoostConfig for per-field tuning. It has two constructors. The annotated one takes
 * GraphQL arguments by name. The map one builds the same object from a raw argument map, and
 * Jackson turns the nested boosts entry into a GqlBoostConfig and its GqlBoostSpec children. Any
 * value that is not supplied stays null. equals and hashCode cover all four values, so two
 * instances built either way from the same input compare equal.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost;

import com.fasterxml.jackson.databind.ObjectMapper;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GraphQLName("boost")
@GraphQLDescription("Boost fields for document matching")
public class GqlBoost {
    private static final Logger logger = LoggerFactory.getLogger(GqlBoost.class);

    private Double content;

    private Double main;

    private Double metadata;

    private GqlBoostConfig boosts;

    public GqlBoost(@GraphQLName("content") Double content, @GraphQLName("main") Double main, @GraphQLName("metadata") Double metadata,
                    @GraphQLName("boosts") GqlBoostConfig boosts) {
        this.content = content;
        this.main = main;
        this.metadata = metadata;
        this.boosts = boosts;
    }

    /**
     * Each field is assigned only when its key is present, so a missing key and a key mapped to
     * null both leave the field null. The casts require Double values: an Integer such as 2
     * instead of 2.0 fails with ClassCastException.
     */
    public GqlBoost(Map<String, ?> arguments) {
        // Logs only the key names, never the boost values.
        logger.info("Creating GqlBoost from {}", arguments.keySet());
        if (arguments.containsKey("content")) {
            this.content = (Double) arguments.get("content");
        }
        if (arguments.containsKey("main")) {
            this.main = (Double) arguments.get("main");
        }
        if (arguments.containsKey("metadata")) {
            this.metadata = (Double) arguments.get("metadata");
        }
        if (arguments.containsKey("boosts")) {
            // Jackson builds the config through its no-arg constructor and setters, and nested
            // maps become GqlBoostSpec the same way. With default ObjectMapper settings, an
            // unrecognised key in the nested map makes this conversion throw
            // IllegalArgumentException.
            this.boosts = new ObjectMapper().convertValue(arguments.get("boosts"), GqlBoostConfig.class);
        }
    }

    @GraphQLField
    @GraphQLName("content")
    @GraphQLDescription("Boost document based on their content(rich text, simple text) matching")
    public Double getContent() {
        return this.content;
    }

    @GraphQLField
    @GraphQLName("main")
    @GraphQLDescription("Boost document based on their main field (displayableName, title) matching")
    public Double getMain() {
        return this.main;
    }

    @GraphQLField
    @GraphQLName("metadata")
    @GraphQLDescription("Boost document based on their metadata field (tags, keywords, categories) matching")
    public Double getMetadata() {
        return this.metadata;
    }

    @GraphQLField
    @GraphQLName("boosts")
    @GraphQLDescription("Boost configuration for fields and subfields. Overrides content, main and metadata boosts if present." +
            " Unspecified fields receive a default value as specified in .cfg file.")
    public GqlBoostConfig getBoosts() {
        return this.boosts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GqlBoost gqlBoost = (GqlBoost) o;
        // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, which differs
        // from ==.
        return Objects.equals(gqlBoost.content, content) &&
                Objects.equals(gqlBoost.main, main) &&
                Objects.equals(gqlBoost.metadata, metadata) &&
                Objects.equals(boosts, gqlBoost.getBoosts());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal instances always get equal
        // hash codes.
        return Objects.hash(content, main, metadata, boosts);
    }

    @Override
    public String toString() {
        // With %f a null Double prints as "null" instead of throwing, and a value is shown with
        // six decimals, so 1.5 becomes "1.500000".
        return String.format("GqlBoost{content=%f, main=%f, metadata=%f, boosts=%s}", content, main, metadata, Objects.toString(boosts));
    }
}
