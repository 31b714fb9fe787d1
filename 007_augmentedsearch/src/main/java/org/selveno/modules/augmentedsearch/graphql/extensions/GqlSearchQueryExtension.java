package org.selveno.modules.augmentedsearch.graphql.extensions;

import graphql.annotations.annotationTypes.GraphQLDeprecate;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.schema.DataFetchingEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResults;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSort;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for search operations.
 */
@GraphQLTypeExtension(GqlSearchesQueryExtension.class)
@GraphQLDescription("Container for search operations")
public class GqlSearchQueryExtension {

    private static Logger logger = LoggerFactory.getLogger(GqlSearchQueryExtension.class);

    /**
     * A null siteKey means no site restriction. It is then passed on as a null site list, and no
     * site node is loaded.
     */
    private String siteKey;
    private String language;
    private NodeQueryExtensions.Workspace workspace;

    /**
     * Constructor
     * @param siteKey   site key where the search is performed. Can be null for all sites search (or if none configured).
     * @param language  language where the search is performed
     * @param workspace workspace where the search is performed. Possible values : LIVE, EDIT
     */
    public GqlSearchQueryExtension(String siteKey, String language, NodeQueryExtensions.Workspace workspace) {
        this.siteKey = siteKey;
        this.language = language;
        this.workspace = workspace;
    }

    /**
     * Method to perform a search query
     * @param q             search query term
     * @param searchIn      in what kind of search to perform, can be CONTENT or FILES
     * @param limit         number of results
     * @param offset        search offset
     * @param facets        facets related to the search
     * @param sort          query sort settings
     * @param filter        query filter settings
     * @param environment   DataFetching environment (unused)
     * @return  result of type {@link GqlSearchResults}
     */
    @GraphQLField
    @GraphQLName("search")
    @GraphQLDescription("Retrieves nodes matching a search")
    @GraphQLDeprecate("This will be removed in future versions")
    public GqlSearchResults search(@GraphQLName("q") @GraphQLDescription("Search query") @GraphQLNonNull String q,
                                   @GraphQLName("searchIn") @GraphQLDescription("Where to search, can be CONTENT or FILES") List<GqlSearchInput.SearchIn> searchIn,
                                   @GraphQLName("limit") @GraphQLDescription("Limit of pages displayed") Integer limit,
                                   @GraphQLName("offset") @GraphQLDescription("Offset, total offset is calculated by multiplying offset number by limit") Integer offset,
                                   @GraphQLName("facets") @GraphQLDescription("Facets specification") GqlFacets facets,
                                   @GraphQLName("sortBy") @GraphQLDescription("Sorting specification") GqlSort sort,
                                   @GraphQLName("filter") @GraphQLDescription("Filtering specification") GqlFilter filter,
                                   DataFetchingEnvironment environment
    ) throws RepositoryException {

        logger.info("Running search");

        // The bean is looked up on every call. If no gqlSearch bean is returned, the field
        // resolves to null instead of raising an error.
        GQLSearch gqlSearch = (GQLSearch) SpringContextSingleton.getBean("gqlSearch");
        if (gqlSearch != null) {
            Locale locale = LanguageCodeConverters.languageCodeToLocale(this.language);
            // The session belongs to the requesting user, in the requested workspace and in the
            // locale derived from language. A RepositoryException here is outside the try block,
            // so it propagates as declared instead of being wrapped.
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession(workspace.getValue(), locale);
            try {
                // A single site key becomes a one-element list, and null stays null, meaning all
                // sites. The session user is passed along with the query.
                GqlSearchResponse searchResponse = gqlSearch.search(new GqlSearchInput(q, searchIn, limit, offset), sort, filter, this.siteKey == null ? null : Arrays.asList(this.siteKey), this.language, workspace, facets, session.getUser());
                JCRSiteNode siteNode = null;
                if (this.siteKey != null) {
                    // The site node is resolved only when a site key was given. If that node
                    // cannot be read, the exception is wrapped below as a DataFetchingException.
                    siteNode = (JCRSiteNode) session.getNode("/sites/" + this.siteKey);
                }
                return new GqlSearchResults(searchResponse, siteNode, this.workspace, this.language, session);
            } catch (EmptySearchException e) {
                // An empty search is not an error: the client gets an empty result set, not a
                // GraphQL error.
                logger.info("Empty search: {}", e.getMessage());
                return new GqlSearchResults.EmptyGqlSearchResults();
            } catch (Exception e) {
                // Every other failure, including a failed site node lookup, reaches the client as
                // a DataFetchingException.
                throw new DataFetchingException(e);
            }
        }
        // This is reached only when the gqlSearch bean lookup returned null.
        return null;
    }
}
