/*
 * Resolves which variant or variants of a personalized content node a visitor should see, exposed
 * as GraphQL fields on that node. Each resolving field first looks up the node's experience. The
 * experience service then resolves it against the current HTTP request and the node's site. The
 * resolved variant identifiers are loaded through the node's JCR session and wrapped as GraphQL
 * nodes. After a resolution that yields at least one variant, any events found in the request
 * attribute wemSSREvents are stamped with the site and passed to the context server service. The
 * deprecated fields delegate to the same two private resolvers.
 */
package org.selveno.modules.jexperience.graphql.extension;

import com.fasterxml.jackson.core.JsonProcessingException;

import graphql.annotations.annotationTypes.GraphQLDeprecate;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedTypesHandler;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;

public class PersonalizedResult {
    private final GqlJcrNode node;
    /**
     * May be null. The resolvers then return null or an empty list without looking at the
     * experience.
     */
    private final HttpServletRequest httpServletRequest;
    /**
     * Both services are fetched from their getInstance methods once, when the object is built.
     */
    private final ExperienceService experienceService;
    private final ContextServerService contextServerService;

    public PersonalizedResult(GqlJcrNode node, HttpServletRequest httpServletRequest) {
        this.node = node;
        this.httpServletRequest = httpServletRequest;
        this.experienceService = ExperienceService.getInstance();
        this.contextServerService = ContextServerService.getInstance();
    }

    @GraphQLField
    @GraphQLDescription("Get the session id if present")
    public String getSessionId() {
        return WemUtils.getSessionId(httpServletRequest);
    }

    @GraphQLField
    @GraphQLDescription("Get the profile id if present")
    public String getProfileId() {
        // The site key comes from the node's resolved site and is passed along with the request.
        // Repository failures are rethrown unchecked, so the field declares no checked exception.
        try {
            return WemUtils.getProfileId(httpServletRequest, node.getNode().getResolveSite().getSiteKey());
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This endpoint will resolve dynamic content.
     * It will return the first variant which matches the condition according to the profile or the sessions.
     */
    @GraphQLField
    @GraphQLDescription("Get the first resolve variant matching the condition according to the profile or the session.\n" +
            " * The returned value will be null if the requested node is not a personalized node.\n" +
            " * If the connection to jCustomer is not working, the control variant will be returned.\n")
    public GqlJcrNode getVariant() throws IOException {
        return resolveVariant();
    }

    /**
     * This endpoint will resolve dynamic list of content.
     * It will return all variants which matches the condition according to the profile or the sessions.
     */
    @GraphQLField
    @GraphQLDescription("Get the resolved list of variants for experience which should display multiple variants.\n" +
            " * This endpoint should be used to resolve personalized list for example.\n" +
            " * The result will be an empty array is the requested node is not a personalized node.\n" +
            " * If the connection to jCustomer is not working, all variants will be returned.\n")
    public List<GqlJcrNode> getVariants(@GraphQLName("limit") @GraphQLDescription("Maximal number of variant to return") Integer limit) throws IOException {
        // The limit is handed to the experience unchanged. Null is also passed through as is, as
        // the deprecated list field does.
        return resolveVariants(limit);
    }

    /**
     * This endpoint will resolve dynamic content.
     * It will return the first variant which matches the condition according to the profile or the sessions.
     *
     * @deprecated use #see getVariant
     */
    @GraphQLField
    @GraphQLDeprecate("Use variant field instead")
    public GqlJcrNode getPersonalizedVariant() throws IOException {
        return resolveVariant();
    }

    /**
     * This endpoint will resolve dynamic content.
     * It will return the first variant which matches the condition according to the profile or the sessions.
     *
     * @deprecated use #see getVariant
     */
    @GraphQLField
    @GraphQLDeprecate
    public GqlJcrNode getOptimizationTestVariant() throws IOException {
        return resolveVariant();
    }

    /**
     * This endpoint will resolve dynamic list of content.
     * It will return all variants which matches the condition according to the profile or the sessions.
     *
     * @deprecated use #see getVariants
     */
    @GraphQLField
    @GraphQLDeprecate("Use variants field instead")
    public List<GqlJcrNode> getPersonalizedVariants() throws IOException {
        return resolveVariants(null);
    }

    /**
     * Returns null without contacting the context server when there is no request, the node has no
     * experience, or no variant id was resolved. Events are sent only once a variant node has been
     * loaded.
     */
    private GqlJcrNode resolveVariant() throws IOException {
        try {
            if (httpServletRequest == null) {
                return null;
            }
            JCRNodeWrapper nodeRoot = node.getNode();
            String siteKey = nodeRoot.getResolveSite().getSiteKey();

            String id = getResolvedVariantId(siteKey, nodeRoot);
            if (id == null) {
                return null;
            }

            // The variant is looked up through the same session as the personalized node, so the
            // lookup uses that session's workspace. In JCR, an unknown identifier throws here.
            JCRNodeWrapper jcrNode = nodeRoot.getSession().getNodeByIdentifier(id);
            // Runs after the variant lookup, so a failed lookup throws before any event is sent.
            buildAndSendEventsToJCustomer(siteKey);
            return SpecializedTypesHandler.getNode(jcrNode);
        } catch (RepositoryException | JSONException | JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty list rather than null when there is no request, no experience or no
     * resolved ids. Events are sent only after every id in the list has been loaded.
     */
    private List<GqlJcrNode> resolveVariants(Integer limit) throws IOException {
        List<GqlJcrNode> persos = new ArrayList<>();
        try {
            if (httpServletRequest == null) {
                return persos;
            }
            JCRNodeWrapper nodeRoot = node.getNode();
            String siteKey = nodeRoot.getResolveSite().getSiteKey();
            Experience experience = experienceService.getExperience(nodeRoot);
            if (experience != null) {
                experienceService.resolveExperiences(httpServletRequest, siteKey, experience);
                // Any trimming to the limit happens inside the experience. The loop below loads
                // every id it gets back.
                List<String> list = experience.getResolvedVariants(limit);
                if (list == null || list.isEmpty()) {
                    return persos;
                }
                for (String id : list) {
                    // Ids are loaded in list order, so the GraphQL result keeps the experience's
                    // ordering. A single id that cannot be loaded aborts the whole list with an
                    // exception.
                    JCRNodeWrapper jcrNode = nodeRoot.getSession().getNodeByIdentifier(id);
                    GqlJcrNode gqlNode = SpecializedTypesHandler.getNode(jcrNode);
                    persos.add(gqlNode);
                }
                buildAndSendEventsToJCustomer(siteKey);
            }
            return persos;
        } catch (RepositoryException | JSONException | JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The id is read back from the experience after resolveExperiences has run on it, so the two
     * calls must stay in this order.
     */
    private String getResolvedVariantId(String siteKey, JCRNodeWrapper nodeRoot) throws JSONException, RepositoryException {
        Experience experience = experienceService.getExperience(nodeRoot);
        if (experience != null) {
            experienceService.resolveExperiences(httpServletRequest, siteKey, experience);
            return experience.getResolvedVariant();
        }
        return null;
    }

    private void buildAndSendEventsToJCustomer(String siteKey) throws IOException {
        // Unchecked cast of a request attribute. If the attribute is absent, nothing is sent.
        List<Event> eventsToJCustomer = (List<Event>) httpServletRequest.getAttribute("wemSSREvents");
        if (eventsToJCustomer != null) {
            CustomItem source = WemUtils.getDefaultSource(siteKey);
            // Each queued event, and its target, gets this site's scope. Each event also gets the
            // site's default source, which the context request shares.
            for (Event event : eventsToJCustomer) {
                event.setSource(source);
                event.setScope(siteKey);
                event.getTarget().setScope(siteKey);
            }

            ContextRequest contextRequest = new ContextRequest();
            contextRequest.setEvents(eventsToJCustomer);
            contextRequest.setSource(source);
            // The request asks for no profile properties and no segments in return. Only the
            // events are carried.
            contextRequest.setRequiredProfileProperties(Collections.emptyList());
            contextRequest.setRequireSegments(false);

            contextServerService.executeAsyncContextRequest(contextRequest, httpServletRequest, siteKey);
        }
    }
}
