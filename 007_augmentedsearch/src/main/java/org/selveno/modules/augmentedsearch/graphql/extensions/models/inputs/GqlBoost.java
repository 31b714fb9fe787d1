/*
 * Holds three optional boost weights, for content, main and metadata matches, which GraphQL
 * exposes as the boost object. It can be built from named GraphQL arguments or from a raw argument
 * map, and either way a missing weight stays null. equals and hashCode compare all three weights
 * by value, so two boosts with the same numbers behave as the same key in hash maps and sets.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs;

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

    public GqlBoost(@GraphQLName("content") Double content,
                    @GraphQLName("main") Double main,
                    @GraphQLName("metadata") Double metadata) {

        this.content = content;
        this.main = main;
        this.metadata = metadata;
    }

    /**
     * Sets only the keys that are present, so a map holding just content leaves main and metadata
     * null. Each value is cast to Double, so a non-Double number such as an Integer throws
     * ClassCastException.
     */
    public GqlBoost(Map<String, ?> arguments) {
        // Logs only the key names, not their values, at info level.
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
    }


    @GraphQLField
    @GraphQLName("content")
    @GraphQLDescription("Boost document based on their content(rich text, simple text) matching")
    public Double getContent() {
        return content;
    }

    @GraphQLField
    @GraphQLName("main")
    @GraphQLDescription("Boost document based on their main field (displayableName, title) matching")
    public Double getMain() {
        return main;
    }

    @GraphQLField
    @GraphQLName("metadata")
    @GraphQLDescription("Boost document based on their metadata field (tags, keywords, categories) matching")
    public Double getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals a plain GqlBoost.
        if (o == null || getClass() != o.getClass()) return false;
        GqlBoost gqlBoost = (GqlBoost) o;
        // Objects.equals treats two null weights as equal.
        return Objects.equals(gqlBoost.content, content) && Objects.equals(gqlBoost.main, main) && Objects.equals(gqlBoost.metadata, metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, main, metadata);
    }

    @Override
    public String toString() {
        return "GqlBoost{" +
                "content=" + content +
                ", main=" + main +
                ", metadata=" + metadata +
                '}';
    }
}
