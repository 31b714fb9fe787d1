package org.selveno.modules.jexperience.admin.internal.services;

import java.util.List;
import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JCR helpers for personalization: creating page variants, writing personalization properties and
 * storing variant conditions.
 */
public class PersonalizationService {

    private JCRTemplate jcrTemplate;

    /**
     * Adds a variant node under a page
     *
     * @param page    the page on which the variant should be added
     * @param source  the content from which the variant inherits the node properties
     * @param session a JCR session to perform the save
     * @param locales the list of locales of the source node
     * @return the added variant node
     * @throws RepositoryException
     */
    public JCRNodeWrapper addPageVariant(JCRNodeWrapper page, JCRNodeWrapper source, JCRSessionWrapper session, List<Locale> locales) throws RepositoryException {
        String variantName = source.getName();
        // The name comes from the source name and is made unique among the page's children, so
        // repeated variants of the same page get distinct names.
        JCRNodeWrapper pageVariant = page.addNode(JCRContentUtils.findAvailableNodeName(page, JCRContentUtils.generateNodeName(variantName)), "wemnt:pageVariant");

        if (source.hasProperty("j:templateName")) {
            pageVariant.setProperty("j:templateName", source.getPropertyAsString("j:templateName"));
        }
        for (ExtendedNodeType type : source.getMixinNodeTypes()) {
            // Other mixins and their defined properties are copied. The personalization and
            // optimization mixins are skipped so the variant is not itself treated as a
            // personalized or tested page.
            if (!type.getName().equals("wemmix:personalizedPage") && !type.getName().equals("wemmix:optimizationTestPage")) {
                pageVariant.addMixin(type.getName());
                for (String propName : type.getPropertyDefinitionsAsMap().keySet()) {
                    if (source.hasProperty(propName)) {
                        JCRPropertyWrapper property = source.getProperty(propName);

                        // Multi-valued properties must be set from the value array. Single-valued
                        // properties are set from one value.
                        if (property.isMultiple()) {
                            pageVariant.setProperty(propName, property.getValues());
                        } else {
                            pageVariant.setProperty(propName, property.getValue());
                        }
                    }
                }
            }
        }
        // The copies below run in separate system sessions that look the variant up by path, so it
        // must be saved first.
        session.save();

        // copy page in variant node (page content is language specific)
        String pagePath = source.getPath();
        String pageVariantPath = pageVariant.getPath();

        // Page content is language specific, so it is copied once per locale. A null or empty list
        // gives one copy in a session without a locale.
        if (locales != null && !locales.isEmpty()) {
            for (Locale locale : locales) {
                jcrTemplate.doExecuteWithSystemSessionAsUser(null, "default", locale, localizedSession -> {
                    copyPageToVariant(localizedSession, pageVariantPath, pagePath);
                    return null; // void
                });
            }
        } else {
            jcrTemplate.doExecuteWithSystemSessionAsUser(null, "default", null, notLocalizedSesion -> {
                copyPageToVariant(notLocalizedSesion, pageVariantPath, pagePath);
                return null;// void
            });
        }

        return pageVariant;
    }

    /**
     * Copy the content of a page to a variant node
     *
     * @param session     a JCR session to perform the copy
     * @param variantPath the path of the variant to save in
     * @param pagePath    the path of the page to copy from
     * @throws RepositoryException
     */
    private void copyPageToVariant(JCRSessionWrapper session, String variantPath, String pagePath) throws RepositoryException {
        JCRNodeWrapper pageVariant = session.getNode(variantPath);
        JCRNodeWrapper page = session.getNode(pagePath);

        if (page.hasProperty("jcr:title")) {
            pageVariant.setProperty("jcr:title", page.getProperty("jcr:title").getValue());
        }

        for (JCRNodeWrapper currentNode : page.getNodes()) {
            // Subpages, other variants and vanity URLs stay on the page. Copying variants would
            // nest them inside the new variant.
            if (!currentNode.isNodeType("jnt:page") && !currentNode.isNodeType("wemnt:pageVariant") && !currentNode.isNodeType("jnt:vanityUrls")) {
                currentNode.copy(pageVariant, currentNode.getName(), true);
            }
        }
        session.save();
    }

    /**
     * Updates the properties of a personalized node
     *
     * @param node                   the node to update
     * @param personalizationJson the Json containing the personalization properties
     * @throws JSONException
     * @throws RepositoryException
     */
    public void updateNodeProperties(JCRNodeWrapper node, JSONObject personalizationJson) throws JSONException, RepositoryException {
        node.setProperty("jcr:title", personalizationJson.getString("displayableName"));
        node.setProperty("wem:active", personalizationJson.getBoolean("isActive"));
        node.setProperty("wem:personalizationStrategy", personalizationJson.getString("displayStrategy"));

        if (node.isNodeType("jnt:page")) {
            // Pages store the default variant's position as a string. Nodes with content variants
            // instead store a reference to a fallback node that the caller placed in the JSON.
            node.setProperty("wem:position", personalizationJson.getString("positionDefaultVariant")); // Position of the default variant
        } else if (node.isNodeType("wemmix:hasContentVariants")) {
            if (personalizationJson.has("variantFallback")) {
                node.setProperty("wem:controlVariant", (JCRNodeWrapper) personalizationJson.get("variantFallback")); // Fallback variant
            }

            if (node.isNodeType("wemmix:javascriptDisplayable")) {
                node.setProperty("wem:javascriptRender", personalizationJson.getBoolean("isJavaScriptRendering"));
            }
        }

        if (personalizationJson.has("startsOn") && StringUtils.isNotBlank(personalizationJson.getString("startsOn")) && !personalizationJson.getString("startsOn").equals("null")) {
            node.setProperty("wem:startsOn", personalizationJson.getString("startsOn"));
        } else if (node.hasProperty("wem:startsOn")) {
            node.setProperty("wem:startsOn", (Value) null);
        }

        if (personalizationJson.has("endsOn") && StringUtils.isNotBlank(personalizationJson.getString("endsOn")) && !personalizationJson.getString("endsOn").equals("null")) {
            node.setProperty("wem:endsOn", personalizationJson.getString("endsOn"));
        } else if (node.hasProperty("wem:endsOn")) {
            node.setProperty("wem:endsOn", (Value) null);
        }

        // The control group flags fall back to false when they are missing or JSON null. The
        // percentage is written only when present, otherwise the stored value is kept.
        if (personalizationJson.has("controlGroupActivated") && !personalizationJson.isNull("controlGroupActivated")) {
            node.setProperty("wem:persoControlGroupActive", personalizationJson.getBoolean("controlGroupActivated"));
        } else {
            node.setProperty("wem:persoControlGroupActive", false);
        }

        if (personalizationJson.has("controlGroupPercentage")) {
            node.setProperty("wem:persoControlGroupPercentage", personalizationJson.getDouble("controlGroupPercentage"));
        }

        if (personalizationJson.has("controlGroupSessionStorage") && !personalizationJson.isNull("controlGroupSessionStorage")) {
            node.setProperty("wem:persoControlGroupSessionStorage", personalizationJson.getBoolean("controlGroupSessionStorage"));
        } else {
            node.setProperty("wem:persoControlGroupSessionStorage", false);
        }
    }

    /**
     * Update the tab and the filters of a condition
     *
     * @param node      the node to update
     * @param variant the json containing the filter & tab properties
     * @throws RepositoryException
     * @throws JSONException
     */
    public void updateNodeCondition(JCRNodeWrapper node, JSONObject variant) throws RepositoryException, JSONException {
        JSONObject filters = new JSONObject();
        // Parsed before the tab is checked, so "filters" must be a valid array string even when no
        // condition applies.
        JSONArray jsonFilters = new JSONArray(variant.getString("filters"));

        // Set tab
        String tab = variant.getString("tab");
        node.setProperty("wem:tab", tab);

        // Set filters
        if (StringUtils.isBlank(tab) || "no-condition".equals(tab)) {
            node.setProperty("wem:jsonFilter", (Value) null);
        } else if ("scoring".equals(tab) || "interests".equals(tab)) {
            // Scoring and interests keep only the first filter, so an empty array throws
            // JSONException.
            node.setProperty("wem:jsonFilter", jsonFilters.get(0).toString());
        } else {
            // Other tabs store the whole array wrapped as {"filters":[...]}.
            filters.put("filters", jsonFilters);
            node.setProperty("wem:jsonFilter", filters.toString());
        }
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }
}
