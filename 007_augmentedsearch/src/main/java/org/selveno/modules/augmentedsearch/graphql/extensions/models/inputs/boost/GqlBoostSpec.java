/*
 * Five nullable boost weights for a multimatch query against one field group: an overall query
 * boost and separate boosts for the default, stem, ngram and phrase subfields. A null weight means
 * the caller did not set it. A GraphQL constructor, a no-arg constructor and setters let the
 * object be built from named arguments or by Jackson binding. Equality and hashing cover all five
 * weights.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.Objects;

@GraphQLName("boostSpec")
@GraphQLDescription("Boost specification for multimatch query against a field")
public class GqlBoostSpec {
    private Double query;

    private Double defaultField;

    private Double stem;

    private Double ngram;

    private Double phrase;

    /**
     * Stores each weight as given, with no range check, so zero, negative or null values are all
     * accepted.
     */
    public GqlBoostSpec(@GraphQLName("query") Double query,
                        @GraphQLName("defaultField") Double defaultField,
                        @GraphQLName("stem") Double stem,
                        @GraphQLName("ngram") Double ngram,
                        @GraphQLName("phrase") Double phrase) {
        this.query = query;
        this.defaultField = defaultField;
        this.stem = stem;
        this.ngram = ngram;
        this.phrase = phrase;
    }


    /**
     * All five weights start as null. Jackson needs this constructor, together with the setters
     * below, when it converts a map into this type.
     */
    public GqlBoostSpec() {
    }
    
    @GraphQLField
    @GraphQLName("query")
    @GraphQLDescription("Overall boost for multimatch query (default field and subfields as a group)")
    public Double getQuery() {
        return query;
    }

    @GraphQLField
    @GraphQLName("defaultField")
    @GraphQLDescription("Boost for default field")
    public Double getDefaultField() {
        return defaultField;
    }

    @GraphQLField
    @GraphQLName("stem")
    @GraphQLDescription("Boost for stem field")
    public Double getStem() {
        return stem;
    }

    @GraphQLField
    @GraphQLName("ngram")
    @GraphQLDescription("Boost for ngram field")
    public Double getNgram() {
        return ngram;
    }

    @GraphQLField
    @GraphQLName("phrase")
    @GraphQLDescription("Boost for phrase field")
    public Double getPhrase() {
        return phrase;
    }

    /**
     * Each setter replaces a single weight. Because the objects are mutable, changing a weight
     * also changes equals and hashCode results for an instance already in use.
     */
    public void setQuery(Double query) {
        this.query = query;
    }

    public void setDefaultField(Double defaultField) {
        this.defaultField = defaultField;
    }

    public void setStem(Double stem) {
        this.stem = stem;
    }

    public void setNgram(Double ngram) {
        this.ngram = ngram;
    }

    public void setPhrase(Double phrase) {
        this.phrase = phrase;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GqlBoostSpec spec = (GqlBoostSpec) o;
        // Double.equals counts NaN as equal to NaN and 0.0 as unequal to -0.0. This matches
        // Double.hashCode, which Objects.hash uses below, so equals and hashCode stay consistent.
        return Objects.equals(spec.query, query) &&
                Objects.equals(spec.defaultField, defaultField) &&
                Objects.equals(spec.stem, stem) &&
                Objects.equals(spec.ngram, ngram) &&
                Objects.equals(spec.phrase, phrase);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, defaultField, stem, ngram, phrase);
    }

    @Override
    public String toString() {
        // A null weight prints as "null", and a set weight prints with six decimals, so 2.0
        // appears as "2.000000".
        return String.format("GqlBoostSpec{query=%f, defaultField=%f, stem=%f, ngram=%f, phrase=%f}", query, defaultField, stem, ngram, phrase);
    }
}
