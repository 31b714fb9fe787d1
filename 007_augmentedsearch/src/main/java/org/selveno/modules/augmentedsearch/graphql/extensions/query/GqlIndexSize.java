/*
 * GraphQL value pairing an index name with its size in bytes; the constructor sets both
 * package-private fields and the two annotated getters expose them as schema fields.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

@GraphQLDescription("Index size")
public class GqlIndexSize {
    String name;
    long size;

    public GqlIndexSize(String name, long size) {
        this.name = name;
        this.size = size;
    }

    @GraphQLField
    @GraphQLDescription("Index name")
    public String getName() {
        return name;
    }

    @GraphQLField
    @GraphQLDescription("Index size in bytes")
    public long getSize() {
        return size;
    }
}
