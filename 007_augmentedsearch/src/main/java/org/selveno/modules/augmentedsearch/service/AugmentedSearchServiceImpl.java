/*
 * Implements the search service as an OSGi singleton that adapts plain arguments to the GraphQL
 * search layer and hands node serialisation to JSONNodeGenerator. search maps the SearchIn choice
 * to a list of GraphQL search targets and builds a search input with the query and paging. It then
 * picks the workspace, runs GQLSearch.resultsSearch and wraps the response in a version-2 result.
 * convertToJSONForIndexation serialises a node in its own language and workspace using the
 * injected ContentIndexBuilder. GQLSearch and ContentIndexBuilder are both injected as references
 * before the service is used.
 */
package org.selveno.modules.augmentedsearch.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResultsV2;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoost;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSortV2;
import org.selveno.modules.augmentedsearch.indexer.builder.ContentIndexBuilder;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONNodeGenerator;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.json.simple.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {AugmentedSearchService.class},
        property = {
                "service.pid=org.selveno.modules.augmentedsearch.service.AugmentedSearchServiceImpl.SearchService",
                "service.description=Augmented Search search service",
                "service.vendor=Example Vendor Ltd"
        },
        scope = ServiceScope.SINGLETON
)
public class AugmentedSearchServiceImpl implements AugmentedSearchService {

    private static final Logger logger = LoggerFactory.getLogger(AugmentedSearchServiceImpl.class);

    private BundleContext bundleContext;
    private GQLSearch search;
    private ContentIndexBuilder contentIndexBuilder;
    private ServiceRegistration<AugmentedSearchService> augmentedSearchServiceRegistration;

    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Reference(service=GQLSearch.class)
    public void setSearch(GQLSearch search) {
        this.search = search;
    }

    @Reference(service=ContentIndexBuilder.class)
    public void setContentIndexBuilder(ContentIndexBuilder contentIndexBuilder) {
        this.contentIndexBuilder = contentIndexBuilder;
    }

    /**
     * Execute a search
     *
     * @return search results
     */
    @Override
    public GqlSearchResultsV2 search(String query, AugmentedSearchService.SearchIn searchIn, int limit, int offset,
                                     GqlSortV2 sort, GqlFilter filter, GqlBoost boosts, String site, String language, String workspace,
                                     JCRSessionWrapper session, String functionScoreId, List<String> properties) throws EmptySearchException, RepositoryException {
        // BOTH falls to the default branch, which adds CONTENT and then FILES, so a search over
        // both carries two targets.
        List<GqlSearchInput.SearchIn> searchIns = new ArrayList<>();
        switch (searchIn) {
            case CONTENT:
                searchIns.add(GqlSearchInput.SearchIn.CONTENT);
                break;
            case FILES:
                searchIns.add(GqlSearchInput.SearchIn.FILES);
                break;
            default:
                searchIns.add(GqlSearchInput.SearchIn.CONTENT);
                searchIns.add(GqlSearchInput.SearchIn.FILES);
        }
        GqlSearchInput searchInput  = new GqlSearchInput(query,searchIns,limit,offset);
        NodeQueryExtensions.Workspace gqlWorkspace;
        // Only the exact string "live" selects the LIVE workspace. Any other value selects EDIT,
        // and a null workspace throws NullPointerException here.
        if (workspace.equals("live")) {
            gqlWorkspace = NodeQueryExtensions.Workspace.LIVE;
        } else {
            gqlWorkspace = NodeQueryExtensions.Workspace.EDIT;
        }
        // A null site is passed on as a null list rather than an empty one, and the search runs as
        // the user of the given session.
        GqlSearchResponse gqlSearchResponse = search.resultsSearch(searchInput, sort,filter,boosts,site != null ? Collections.singletonList(site) : null, language, gqlWorkspace, session.getUser(), functionScoreId,properties);
        // Wraps the raw response in the version-2 results model that the interface promises.
        return new GqlSearchResultsV2(gqlSearchResponse);
    }
    @Override
    public String convertToJSONForIndexation(JCRNodeWrapper node) throws RepositoryException
    {
        // The language and workspace name come from the node and its session, so the JSON reflects
        // the node as it is read in that session.
        Map<String, Object> mainResourceJSON = JSONNodeGenerator.convert(node, node.getLanguage(), node.getSession().getWorkspace().getName(), true, contentIndexBuilder);
        // When the generator yields no map, the method returns null instead of a JSON string, so
        // callers must handle null.
        if (mainResourceJSON != null) {
            JSONObject jsonObject = new JSONObject(mainResourceJSON);
            return jsonObject.toJSONString();
        }
        return null;
    }
}
