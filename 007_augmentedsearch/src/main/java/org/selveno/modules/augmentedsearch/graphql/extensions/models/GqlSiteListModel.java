/*
 * Exposes the indexed sites for GraphQL as ASSiteList, together with the connection id read from
 * the settings it was built with.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import org.selveno.modules.augmentedsearch.service.models.Site;
import org.selveno.modules.augmentedsearch.settings.ESSettings;

/**
 * The indexed sites and the connection they are indexed on.
 */
@GraphQLName("ASSiteList")
@GraphQLDescription("Indexed sites")
public class GqlSiteListModel {
    private final ESSettings settings;
    private final List<Site> sites;

    public GqlSiteListModel(ESSettings settings, Collection<Site> sites) {
        this.settings = settings;
        // The list is copied when built, so later changes to the passed collection do not show;
        // the Site objects themselves are shared, and a null collection throws.
        this.sites = new ArrayList<>(sites);
    }

    @GraphQLField
    @GraphQLName("connectionId")
    @GraphQLDescription("Connection the sites are indexed on")
    public String getConnectionId() {
        // Null when no settings were given, rather than failing.
        return settings == null ? null : settings.getEsConnectionId();
    }

    @GraphQLField
    @GraphQLName("sites")
    @GraphQLDescription("Indexed sites")
    public List<Site> getSites() {
        return sites;
    }
}
