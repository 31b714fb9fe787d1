/*
 * Serves a paged, filtered and sorted list of the site's optimization and personalization
 * containers. The JSON body picks the container mixin, an optional primary type, a title search,
 * the sort field and direction, limit and offset, and these become a JCR-SQL2 query scoped to the
 * site. Each result becomes an entry with its identifier, names, a subtype label and value, its
 * main type and whether it is active. The distinct primary types seen in the results are collected
 * into a subtype list, returned after a fixed "all" entry.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.query.QueryWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.Messages;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOptimizationPersonalizationList extends Action {
    public static final Logger logger = LoggerFactory.getLogger(GetOptimizationPersonalizationList.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {
        // The site comes from the main resource's node, not from the action's resource, and that
        // site's session runs the query.
        JCRSiteNode site = renderContext.getMainResource().getNode().getResolveSite();
        String bodyString = IOUtils.toString(req.getReader());
        JSONObject bodyJSON = new JSONObject(bodyString);
        StringBuilder queryBuilder = new StringBuilder();
        // mainType only selects one of three fixed mixin names, so the FROM clause never holds
        // body text; e.g. "optimization" gives [wemmix:wemOptimizationTestContainer], and an
        // unknown value falls back to the common container mixin.
        queryBuilder.append("SELECT * FROM [").append(getMainType(bodyJSON.getString("mainType"))).append("] AS optiPerso WHERE ISDESCENDANTNODE(optiPerso, ['")
                .append(site.getPath()).append("'])");
        String selectedSubType = bodyJSON.getString("subtype");
        // The value "all" skips the primary type filter.
        if (!selectedSubType.equals("all")) {
            // single quotes are doubled to keep the value inside the literal
            queryBuilder.append(" AND optiPerso.[jcr:primaryType] = '").append(selectedSubType.replace("'", "''")).append("'");
        }
        // The search ignores case because both the title and the value are lower-cased, and the
        // value is wrapped in % for a substring match, e.g. "Sale" becomes LIKE '%sale%'.
        if (StringUtils.isNotBlank(bodyJSON.getString("searchValue"))) {
            queryBuilder.append(" AND lower(optiPerso.[jcr:title]) LIKE '%").append(bodyJSON.getString("searchValue").toLowerCase().replace("'", "''")).append("%'");
        }
        // only a known sort direction is written into the query
        String orderDirection = "desc".equalsIgnoreCase(bodyJSON.getString("orderDirection")) ? "DESC" : "ASC";
        // getOrderBy ends its text with a space, so orderBy lastModified with orderDirection desc
        // appends " ORDER BY [jcr:lastModified] DESC", while any other direction gives ASC.
        queryBuilder.append(" ORDER BY ").append(getOrderBy(bodyJSON.getString("orderBy"))).append(orderDirection);

        QueryWrapper query = site.getSession().getWorkspace().getQueryManager().createQuery(queryBuilder.toString(), Query.JCR_SQL2);
        // Paging is applied to the query, so the subtypes built below reflect only the primary
        // types found in this page of results.
        query.setLimit(bodyJSON.getLong("limit"));
        query.setOffset(bodyJSON.getLong("offset"));
        JSONArray optiPersoList = new JSONArray();
        Map<String, Map<String, Object>> subtypesMap = new HashMap<String, Map<String, Object>>();
        for (JCRNodeWrapper currentNode : query.execute().getNodes()) {
            JSONObject experience = new JSONObject();
            experience.put("id", currentNode.getIdentifier());
            experience.put("name", currentNode.getName());
            experience.put("displayableName", currentNode.getDisplayableName());

            String primaryNodeTypeName = currentNode.getPrimaryNodeTypeName();
            JSONObject subtype = new JSONObject();
            subtype.put("name", currentNode.getPrimaryNodeType().getLabel(renderContext.getUILocale()));
            // Known types map to the short values the client uses; any other type falls back to
            // its localized label, which then doubles as the value.
            switch (primaryNodeTypeName) {
                case "wemnt:optimizationContentTemplate":
                    subtype.put("value", "contentTemplate");
                    break;
                case "wemnt:optimizationPageTemplate":
                    subtype.put("value", "pageTemplate");
                    break;
                case "wemnt:personalizedContent":
                    subtype.put("value", "content");
                    break;
                case "jnt:page":
                    subtype.put("value", "page");
                    break;
                default:
                    subtype.put("value", currentNode.getPrimaryNodeType().getLabel(renderContext.getUILocale()));
                    break;
            }
            experience.put("subtype", subtype);

            String mainType;
            boolean isActive;
            // A node with the optimization test mixin counts as optimization; every other result
            // is treated as personalization and checked with the personalization rule.
            if (currentNode.isNodeType("wemmix:wemOptimizationTestContainer")) {
                mainType = "optimization";
                isActive = WemFunctions.isOptimizationActive(currentNode);
            } else {
                mainType = "personalization";
                isActive = WemFunctions.isPersonalizationActive(currentNode);
            }
            experience.put("mainType", mainType);
            experience.put("isActive", isActive);

            optiPersoList.put(experience);

            String primaryNodeTypeLocalizedName = currentNode.getPrimaryNodeType().getLabel(renderContext.getUILocale());
            // Keyed by primary type so each type appears once; a type seen under both main types
            // ends with both names in applyToTypes.
            if (!subtypesMap.containsKey(primaryNodeTypeName)) {
                Map<String, Object> subtypeInfo = new HashMap<String, Object>();
                subtypeInfo.put("name", primaryNodeTypeLocalizedName);
                subtypeInfo.put("value", primaryNodeTypeName);
                List<String> applyToTypes = new ArrayList<String>();
                applyToTypes.add(mainType);
                subtypeInfo.put("applyToTypes", applyToTypes);
                subtypesMap.put(primaryNodeTypeName, subtypeInfo);
            } else {
                if (!((List<String>) subtypesMap.get(primaryNodeTypeName).get("applyToTypes")).contains(mainType)) {
                    ((List<String>) subtypesMap.get(primaryNodeTypeName).get("applyToTypes")).add(mainType);
                }
            }
        }

        JSONObject response = new JSONObject();
        response.put("optiPersoList", optiPersoList);
        JSONArray subtypes = new JSONArray();
        // The "all" entry always comes first and applies to both main types; the collected entries
        // follow in HashMap iteration order, which is not fixed.
        JSONObject subtypeAll = new JSONObject();
        subtypeAll.put("name", Messages.get("resources.marketing-factory-core", "wem.optimizationPersonalizationList.label.allObjectTypes", renderContext.getUILocale()));
        subtypeAll.put("value", "all");
        List<String> applyToAllTypes = new ArrayList<String>();
        applyToAllTypes.add("optimization");
        applyToAllTypes.add("personalization");
        subtypeAll.put("applyToTypes", new JSONArray(applyToAllTypes));
        subtypes.put(subtypeAll);
        for (Map.Entry<String, Map<String, Object>> subtype : subtypesMap.entrySet()) {
            subtypes.put(new JSONObject(subtype.getValue()));
        }
        response.put("subtypes", subtypes);
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    /**
     * Returns a bracketed property name followed by a space, ready for the direction; "name" and
     * any unrecognized value both yield the lower-cased title expression with the optiPerso
     * selector.
     */
    private String getOrderBy(String orderBy) {
        StringBuilder stringBuilder = new StringBuilder("[");
        switch (orderBy) {
            case "creationDate":
                stringBuilder.append("jcr:created");
                break;
            case "lastModified":
                stringBuilder.append("jcr:lastModified");
                break;
            case "name":
                return "LOWER(optiPerso.[jcr:title]) ";
            case "startsOn":
                stringBuilder.append("wem:startsOn");
                break;
            case "endsOn":
                stringBuilder.append("wem:endsOn");
                break;
            default:
                return "LOWER(optiPerso.[jcr:title]) ";
        }
        stringBuilder.append("] ");
        return stringBuilder.toString();
    }

    /**
     * Maps the client's main type to the mixin named in the FROM clause; "all" and unknown values
     * both give the shared container mixin.
     */
    private String getMainType(String mainType) {
        switch (mainType) {
            case "all":
                return "wemmix:wemContainer";
            case "optimization":
                return "wemmix:wemOptimizationTestContainer";
            case "personalization":
                return "wemmix:wemPersonalizationContainer";
            default:
                return "wemmix:wemContainer";
        }
    }
}
