/*
 * Per-field boost configuration that holds one GqlBoostSpec for each of the main, metadata,
 * content and file field groups, and any of them may be null. It has a four-argument constructor
 * for GraphQL, plus a no-arg constructor and setters so GqlBoost can fill it through Jackson from
 * a plain map. Equality, hashing and toString cover all four specs.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.Objects;

@GraphQLName("boostConfig")
@GraphQLDescription("Boost configuration for fields and their subfields")
public class GqlBoostConfig {
    private GqlBoostSpec main;

    private GqlBoostSpec metadata;

    private GqlBoostSpec content;

    private GqlBoostSpec file;

    public GqlBoostConfig(@GraphQLName("main") GqlBoostSpec main,
                          @GraphQLName("metadata") GqlBoostSpec metadata,
                          @GraphQLName("content") GqlBoostSpec content,
                          @GraphQLName("file") GqlBoostSpec file) {
        this.main = main;
        this.metadata = metadata;
        this.content = content;
        this.file = file;
    }

    /**
     * Leaves all four specs null. Bean-style binding such as Jackson's convertValue in GqlBoost
     * needs this constructor.
     */
    public GqlBoostConfig() {
    }

    @GraphQLField
    @GraphQLName("main")
    @GraphQLDescription("Boost for jgql:main field multimatch query")
    public GqlBoostSpec getMain() {
        return main;
    }

    @GraphQLField
    @GraphQLName("metadata")
    @GraphQLDescription("Boost for jgql:metadata field multimatch query")
    public GqlBoostSpec getMetadata() {
        return metadata;
    }

    @GraphQLField
    @GraphQLName("content")
    @GraphQLDescription("Boost for jgql:content field multimatch query")
    public GqlBoostSpec getContent() {
        return content;
    }

    @GraphQLField
    @GraphQLName("file")
    @GraphQLDescription("Boost for jgql:file_content field multimatch query. Note that stem and ngram field boosts are not taken into account.")
    public GqlBoostSpec getFile() {
        return file;
    }

    /**
     * The setters make instances mutable. Changing a spec after an instance has been stored in a
     * hash-based collection changes its hash code, and lookups for it will then fail.
     */
    public void setMain(GqlBoostSpec main) {
        this.main = main;
    }

    public void setMetadata(GqlBoostSpec metadata) {
        this.metadata = metadata;
    }

    public void setContent(GqlBoostSpec content) {
        this.content = content;
    }

    public void setFile(GqlBoostSpec file) {
        this.file = file;
    }

    @Override
    public int hashCode() {
        return Objects.hash(main, metadata, content, file);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GqlBoostConfig config = (GqlBoostConfig) o;
        // Reads the other object's specs through its getters. Two null specs count as equal, and
        // two non-null specs are compared with GqlBoostSpec.equals.
        return  Objects.equals(main, config.getMain()) &&
                Objects.equals(metadata, config.getMetadata()) &&
                Objects.equals(content, config.getContent()) &&
                Objects.equals(file, config.getFile());
    }

    @Override
    public String toString() {
        // Objects.toString writes an unset spec as "null", so this never throws on missing specs.
        return String.format("GqlBoostConfig{main=%s, metadata=%s, content=%s, file=%s}",
                Objects.toString(main), Objects.toString(metadata), Objects.toString(content), Objects.toString(file));
    }
}
