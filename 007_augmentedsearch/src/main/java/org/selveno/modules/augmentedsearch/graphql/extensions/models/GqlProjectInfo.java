/*
 * Exposes a single siteKey field for GraphQL as ASProjectInfo; the key is stored as given, and
 * which value stands for all sites is left to whoever builds it.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

/**
 * What an indexing job works on: a site key, or all sites.
 */
@GraphQLName("ASProjectInfo")
@GraphQLDescription("What an indexing job works on")
public class GqlProjectInfo {
    private final String siteKey;

    public GqlProjectInfo(String siteKey) {
        this.siteKey = siteKey;
    }

    @GraphQLField
    @GraphQLName("siteKey")
    @GraphQLDescription("Site key, or the sites as a whole")
    public String getSiteKey() {
        return siteKey;
    }
}
