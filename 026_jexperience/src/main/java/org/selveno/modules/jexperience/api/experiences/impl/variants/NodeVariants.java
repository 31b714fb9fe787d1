/*
 * Builds and tears down node-based experiences whose variants are child nodes of an experience
 * node. get turns each edit-item child into a Variant carrying its traffic share, its
 * personalization filter parsed from JSON and whether it is the control, and caches the list in
 * the inherited variants field. getEventProperties describes the experience and the chosen
 * variants as maps for event tracking. delete promotes one variant into the experience's place,
 * removes the experience, saves, then republishes through deleteLiveNode, whose target node
 * subclasses change through getLiveNodeIdentifierToPublish.
 */
package org.selveno.modules.jexperience.api.experiences.impl.variants;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.conditions.Condition;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.modules.jexperience.api.experiences.impl.VariantsImpl;
import org.selveno.modules.jexperience.api.experiences.variant.Variant;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeVariants extends VariantsImpl {

    public static final Logger logger = LoggerFactory.getLogger(NodeVariants.class);

    @Override
    public List<Variant> get() throws RepositoryException, JSONException {
        // Only the first call reads the repository; later calls return the cached list as it is.
        if (variants == null) {
            JSONObject variantsTraffic = getTrafficAllocation();
            variants = new ArrayList<>();
            // This value is compared with each variant's raw node identifier in buildVariant.
            String controlVariantIdentifier = experienceNode.getPropertyAsString("wem:controlVariant");
            for (JCRNodeWrapper variantNode : JCRContentUtils.getChildrenOfType(experienceNode, "wemmix:editItem")) {
                variants.add(buildVariant(variantNode, variantsTraffic, controlVariantIdentifier));
            }
        }
        return variants;
    }

    @Override
    public Map<String, Object> getEventProperties(List<String> variantIds, boolean inControlGroup) throws RepositoryException {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("systemName", experienceNode.getName());
        eventProperties.put("displayableName", experienceNode.getDisplayableName());
        eventProperties.put("path", experienceNode.getPath());
        eventProperties.put("nodeType", experienceNode.getPrimaryNodeTypeName());
        eventProperties.put("type", "content");
        List<String> experienceNodeTags = WemUtils.getTags(experienceNode);
        // The tags key is left out when there are no tags, so consumers must treat a missing key
        // as no tags.
        if (experienceNodeTags.size() > 0) {
            eventProperties.put("tags", experienceNodeTags);
        }
        eventProperties.put("inControlGroup", inControlGroup);
        List<Map<String, Object>> variants = new ArrayList<>();
        for (String variantId : variantIds) {
            // Each id is resolved in the experience node's session; an id that does not exist
            // there makes getNodeByIdentifier throw, and the whole call fails.
            JCRNodeWrapper variantNode = experienceNode.getSession().getNodeByIdentifier(variantId);
            Map<String, Object> variantProperties = new HashMap<>();
            variantProperties.put("systemName", variantNode.getName());
            variantProperties.put("displayableName", variantNode.getDisplayableName());
            variantProperties.put("path", variantNode.getPath());
            variantProperties.put("nodeType", variantNode.getPrimaryNodeTypeName());
            // "id" is the resolved identifier, the same key buildVariant uses to look up traffic,
            // while name and path come from the node itself.
            variantProperties.put("id", WemUtils.resolveIdentifier(variantNode));
            List<String> variantNodeTags = WemUtils.getTags(variantNode);
            if (variantNodeTags != null && variantNodeTags.size() > 0) {
                variantProperties.put("tags", variantNodeTags);
            }
            // Every variant entry repeats the caller's control-group flag.
            variantProperties.put("inControlGroup", inControlGroup);
            variants.add(variantProperties);
        }
        eventProperties.put("variants", variants);
        return eventProperties;
    }

    @Override
    public void delete(ExperienceType experienceType, ComplexPublicationService publicationService) throws RepositoryException {
        JCRSessionWrapper session = experienceNode.getSession();
        logger.debug("Deleting experience '{}' ...", experienceNode.getDisplayableName());
        JCRNodeIteratorWrapper children = experienceNode.getNodes();
        String fallbackPropertyName = "wem:controlVariant";
        if (children.getSize() == 0) { // the experience has no children, this should not happen but it is possible, we simply remove the experience node
            logger.debug("No variants found for personalization/optimization, remove the personalization/optimization node");
        } else { // we have children, look for control variant
            JCRNodeWrapper nodeWrapper;
            // The referenced control variant wins; otherwise the first child in iteration order is
            // promoted, whatever its type.
            if (experienceNode.hasProperty(fallbackPropertyName)) {
                nodeWrapper = (JCRNodeWrapper) experienceNode.getProperty(fallbackPropertyName).getNode();
                logger.debug("Control variant found for personalization/optimization test, replace the control variant and delete optimization test node");
            } else { // the content node does not have a control variant
                nodeWrapper = (JCRNodeWrapper) children.next();
                logger.debug("No control variant found for personalization/optimization test, but only one variant present, replace the single variant and delete optimization test node");
            }
            JCRNodeWrapper experienceParentNode = experienceNode.getParent();
            // The move must come before the experience is removed, since removing a node deletes
            // its whole subtree, including any variant still under it.
            session.move(nodeWrapper.getPath(), experienceParentNode.getPath() + "/" + nodeWrapper.getName());
            // orderBefore puts the promoted node where the experience stood: parent children [a,
            // exp, b] become [a, variant, exp, b] and, after the removal, [a, variant, b]. It is
            // done only when the parent type allows ordering.
            if (experienceParentNode.getPrimaryNodeType().hasOrderableChildNodes()) {
                experienceParentNode.orderBefore(nodeWrapper.getName(), experienceNode.getName());
            }
        }

        experienceNode.remove();

        // One save commits the move and the removal together before the live workspace is
        // consulted.
        session.save();
        deleteLiveNode(publicationService);
    }

    protected void deleteLiveNode(ComplexPublicationService publicationService) throws RepositoryException {
        JCRSessionWrapper session = experienceNode.getSession();
        // Runs in a system session on the live workspace for the current user and returns either
        // the identifier to publish or null.
        String nodeIdentifierToPublish = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(session.getUser(), "live", null, liveSession -> {
            try {
                // Looks up the live copy by the experience's own identifier; if it is missing, the
                // exception is caught below and nothing is published.
                String liveNodeIdentifier = getLiveNodeIdentifierToPublish(liveSession.getNodeByIdentifier(experienceNode.getIdentifier()));
                // status 1 means published
                boolean isPublished = publicationService.getAggregatedPublicationInfo(liveNodeIdentifier, null, false, false, liveSession).getPublicationStatus() == 1;
                // Nodes with any other status are skipped, so this deletion does not push content
                // live that was not live before.
                if (!isPublished) {
                    return null;
                }
                return liveNodeIdentifier;
            } catch (RepositoryException e) {
                logger.debug("Node with id {} does not exist in live", experienceNode.getIdentifier());
                return null;
            }
        });
        if (StringUtils.isNotBlank(nodeIdentifierToPublish)) {
            // Publishing from the edit session pushes the post-deletion state of that node to
            // live.
            publicationService.publish(Collections.singletonList(nodeIdentifierToPublish), null, session);
        }
    }

    /**
     * By default the parent of the live experience is republished, because delete removes the
     * experience and moves a variant under that parent.
     */
    protected String getLiveNodeIdentifierToPublish(JCRNodeWrapper liveNode) throws RepositoryException {
        return liveNode.getParent().getIdentifier();
    }

    protected Variant buildVariant(JCRNodeWrapper variantNode, JSONObject variantsTraffic, String controlVariantIdentifier) throws JSONException, RepositoryException {
        Integer allocation = null;
        String resolvedIdentifier = WemUtils.resolveIdentifier(variantNode);
        // A variant that is absent from the traffic JSON, or a null JSON, gets a null allocation
        // rather than zero; for example, {"abc":30} gives 30 to the variant whose resolved
        // identifier is abc.
        if (variantsTraffic != null && variantsTraffic.has(resolvedIdentifier)) {
            allocation = variantsTraffic.getInt(resolvedIdentifier);
        }
        String variantIdentifier = variantNode.getIdentifier();
        // Control is decided by the raw node identifier, whereas traffic is keyed by the resolved
        // identifier.
        return new Variant(variantIdentifier, allocation, getVariantFilter(variantNode),
                variantIdentifier.equals(controlVariantIdentifier));
    }

    private PersonalizationService.PersonalizedContent getVariantFilter(JCRNodeWrapper variantNode) throws RepositoryException {
        String wemJsonFilter = null;
        if (variantNode.hasProperty("wem:jsonFilter")) {
            wemJsonFilter = variantNode.getPropertyAsString("wem:jsonFilter");
        }
        // Nodes without the edit-item mixin get a null filter; edit items always get a
        // PersonalizedContent, which has no filters when the property is blank or fails to parse.
        if (variantNode.isNodeType("wemmix:editItem")) {
            PersonalizationService.PersonalizedContent filteredContent = new PersonalizationService.PersonalizedContent();
            if (StringUtils.isNotBlank(wemJsonFilter)) {
                try {
                    // Text starting with a filters or properties key is read as a full
                    // PersonalizedContent; anything else is read as one Condition. The test is on
                    // the raw prefix, so leading whitespace sends a full object down the condition
                    // branch.
                    if (wemJsonFilter.startsWith("{\"filters\"") || wemJsonFilter.startsWith("{\"properties\"")) {
                        filteredContent = WemUtils.getObjectMapper().readValue(wemJsonFilter, PersonalizationService.PersonalizedContent.class);
                    } else {
                        // a bare condition is wrapped into a single filter
                        Condition jsonFilterCondition = WemUtils.getObjectMapper().readValue(wemJsonFilter, Condition.class);
                        List<PersonalizationService.Filter> filters = new ArrayList<>();
                        PersonalizationService.Filter filter = new PersonalizationService.Filter();
                        // appliesOn is set to an empty list rather than left null.
                        filter.setAppliesOn(new ArrayList<>());
                        filter.setCondition(jsonFilterCondition);
                        filters.add(filter);
                        filteredContent.setFilters(filters);
                    }
                } catch (JsonParseException | JsonMappingException e) {
                    // Parse errors are logged and swallowed, so the variant keeps the empty
                    // default content.
                    logger.error("Error parsing wem:jsonFilter=" + wemJsonFilter + " property on node " + variantNode.getPath(), e);
                } catch (IOException e) {
                    logger.error("Error parsing wem:jsonFilter=" + wemJsonFilter + " property on node " + variantNode.getPath(), e);
                }
            }
            // The id is set after parsing, so it replaces any id in the JSON with the node
            // identifier.
            filteredContent.setId(variantNode.getIdentifier());
            return filteredContent;
        }
        return null;
    }

    @Override
    public void checkForMissingControlVariant() throws RepositoryException, JSONException {
        // Goes through get, so the cached list is what gets checked.
        List<Variant> variantList = get();
        if (!variantList.isEmpty()) {
            Optional<Variant> controlVariant = variantList.stream().filter(Variant::isControlVariant).findFirst();
            if (!controlVariant.isPresent()) {
                // no control variant, we set the last variant as the control one
                Variant v = variantList.get(variantList.size() - 1);
                experienceNode.setProperty("wem:controlVariant", v.getIdentifier());
                experienceNode.getSession().save();
                logger.info("Setting control variant {}", v);
            }
        }
    }
}
