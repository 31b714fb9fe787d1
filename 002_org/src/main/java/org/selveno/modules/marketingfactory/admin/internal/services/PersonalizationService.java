/*
 * Builds and updates personalization data in the content repository. addPageVariant creates a
 * variant child under a page, copies the page's template and its non-experience mixins with their
 * values, saves, then copies the page's child content into the variant through jcrTemplate's
 * callback session. updateNodeProperties writes the experience settings from a JSON object onto a
 * page or personalized content node. updateNodeCondition writes one variant's targeting condition.
 * The two update methods only set properties and leave saving to the caller.
 */
package org.selveno.modules.marketingfactory.admin.internal.services;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizationService {
    /**
     * Set through setJcrTemplate, and needed before addPageVariant runs because the child copy
     * goes through it.
     */
    private JCRTemplate jcrTemplate;

    public JCRNodeWrapper addPageVariant(JCRNodeWrapper page, String variantName, JCRSessionWrapper session) throws Exception {
        // The variant's node name is generated from variantName and then passed through
        // findAvailableNodeName against the page, and the new node gets the type
        // wemnt:pageVariant.
        JCRNodeWrapper pageVariant = page.addNode(
                JCRContentUtils.findAvailableNodeName(page, JCRContentUtils.generateNodeName(variantName)),
                "wemnt:pageVariant");

        // add the template of the page first
        if (page.hasProperty("j:templateName")) {
            pageVariant.setProperty("j:templateName", page.getPropertyAsString("j:templateName"));
        }

        for (ExtendedNodeType type : page.getMixinNodeTypes()) {
            // The two experience mixins are skipped so the variant does not itself become a
            // personalized page or optimization test. For every other mixin, each property it
            // defines that the page holds is copied, with multi-valued properties copied as
            // arrays.
            if (!type.getName().equals("wemmix:personalizedPage") && !type.getName().equals("wemmix:optimizationTestPage")) {
                pageVariant.addMixin(type.getName());
                for (String propName : type.getPropertyDefinitionsAsMap().keySet()) {
                    if (page.hasProperty(propName)) {
                        JCRPropertyWrapper property = page.getProperty(propName);
                        if ((property.isMultiple())) {
                            pageVariant.setProperty(propName, property.getValues());
                        } else {
                            pageVariant.setProperty(propName, property.getValue());
                        }
                    }
                }
            }
        }

        // we have to save the session to be able to copy nodes in the next step
        session.save();

        final String pagePath = page.getPath();
        final String pageVariantPath = pageVariant.getPath();

        // The callback looks up both nodes by path in its own session, which is why the save above
        // must come first. It deep-copies each child except subpages, other variants and vanity
        // URL nodes, keeps each child's name, and saves that session itself.
        jcrTemplate.doExecuteWithSystemSessionAsUser(null, "default", null, new JCRCallback<Object>() {
            @Override
            public JCRNodeWrapper doInJCR(JCRSessionWrapper jcrTemplateSession) throws RepositoryException {
                JCRNodeWrapper pageVariant = jcrTemplateSession.getNode(pageVariantPath);
                JCRNodeWrapper page = jcrTemplateSession.getNode(pagePath);
                for (JCRNodeWrapper currentNode : page.getNodes()) {
                    // copy all nodes, but not other variants
                    if (!(currentNode.isNodeType("jnt:page") || currentNode.isNodeType("wemnt:pageVariant") || currentNode
                            .isNodeType("jnt:vanityUrls"))) {
                        currentNode.copy(pageVariant, currentNode.getName(), true);
                    }
                }

                jcrTemplateSession.save();
                return null;
            }
        });

        // The returned node belongs to the caller's session, not to the callback's session.
        return pageVariant;
    }

    /**
     * The keys displayableName, isActive and displayStrategy are required. getString and
     * getBoolean throw JSONException when a required key is missing, and so do
     * positionDefaultVariant for pages and isJavaScriptRendering for personalized content.
     */
    public void updateNodeProperties(final JCRNodeWrapper node, JSONObject personalizationJson)
            throws JSONException, RepositoryException {
        // update main properties
        node.setProperty("jcr:title", personalizationJson.getString("displayableName"));
        node.setProperty("wem:active", personalizationJson.getBoolean("isActive"));
        node.setProperty("wem:personalizationStrategy", personalizationJson.getString("displayStrategy"));

        // save default variants depending on node type
        if (node.isNodeType("jnt:page")) {
            node.setProperty("wem:position", personalizationJson.getString("positionDefaultVariant"));
        } else if (node.isNodeType("wemnt:personalizedContent")) {
            // variantFallback is optional and is written only when present.
            if (personalizationJson.has("variantFallback")) {
                node.setProperty("wem:fallbackVariant", (JCRNodeWrapper)personalizationJson.get("variantFallback"));
            }
            node.setProperty("wem:javascriptRender", personalizationJson.getBoolean("isJavaScriptRendering"));
        }

        // scheduler activation
        if (personalizationJson.has("startsOn") && StringUtils.isNotBlank(personalizationJson.getString("startsOn")) &&
                !personalizationJson.getString("startsOn").equals("null")) {
            node.setProperty("wem:startsOn", personalizationJson.getString("startsOn"));
        } else if (node.hasProperty("wem:startsOn")) {
            node.setProperty("wem:startsOn", (Value) null);
        }

        if (personalizationJson.has("endsOn") && StringUtils.isNotBlank(personalizationJson.getString("endsOn")) &&
                !personalizationJson.getString("endsOn").equals("null")) {
            node.setProperty("wem:endsOn", personalizationJson.getString("endsOn"));
        } else if (node.hasProperty("wem:endsOn")) {
            node.setProperty("wem:endsOn", (Value) null);
        }
    }


    /**
     * The filters string is parsed as a JSON array before tab is looked at, so malformed filters
     * throw even for a no-condition tab. For example, tab "rules" with filters [{"a":1}] stores
     * {"filters":[{"a":1}]}.
     */
    public void updateNodeCondition(JCRNodeWrapper node, JSONObject variant) throws RepositoryException, JSONException {
        JSONObject filters = new JSONObject();
        JSONArray jsonFilters = new JSONArray(variant.getString("filters"));
        String tab = variant.getString("tab");

        node.setProperty("wem:tab", tab);
        if (StringUtils.isBlank(tab) || "no-condition".equals(tab)) {
            node.setProperty("wem:jsonFilter", (Value) null);
        } else if ("scoring".equals(tab)) {
            // Scoring keeps only the first filter, serialized on its own. An empty array makes
            // get(0) throw JSONException.
            node.setProperty("wem:jsonFilter", jsonFilters.get(0).toString());
        } else {
            filters.put("filters", jsonFilters);
            node.setProperty("wem:jsonFilter", filters.toString());
        }
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }
}
