/*
 * Exposes the variants of a template test, where each variant is a template name rather than a
 * child node. Variants are read from the JSON stored in the experience node's wem:config property.
 * The control variant is the one whose template name equals wem:controlVariant. Event properties
 * describe the experience node and list the given variant ids as plain names.
 */
package org.selveno.modules.jexperience.api.experiences.impl.variants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.modules.jexperience.api.experiences.impl.VariantsImpl;
import org.selveno.modules.jexperience.api.experiences.variant.Variant;
import org.selveno.services.content.ComplexPublicationService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateVariants extends VariantsImpl {

    @Override
    public void delete(ExperienceType experienceType, ComplexPublicationService publicationService) throws RepositoryException {
        // The experience node is removed and its session saved at once, so deletion is persisted
        // within this call.
        experienceNode.remove();
        experienceNode.getSession().save();
    }

    @Override
    public List<Variant> get() throws JSONException {
        List<Variant> variants = new ArrayList<>();
        String contentTemplateProperty = experienceNode.getPropertyAsString("wem:config");
        // wem:config must parse as a JSON object. Without a "variants" key the result is an empty
        // list.
        JSONObject variantsObject = new JSONObject(contentTemplateProperty);
        if (variantsObject.has("variants")) {
            JSONArray variantsArray = variantsObject.getJSONArray("variants");
            String controlVariantName = experienceNode.getPropertyAsString("wem:controlVariant");
            for (int i = 0; i < variantsArray.length(); i++) {
                JSONObject variant = variantsArray.getJSONObject(i);
                // Each entry needs an integer "allocation" and a "templateName". If
                // wem:controlVariant is "home-b", only the entry named "home-b" gets true as the
                // last argument, and a missing control name flags none.
                int allocation = variant.getInt("allocation");
                String templateName = variant.getString("templateName");
                variants.add(new Variant(templateName, allocation, null, templateName.equals(controlVariantName)));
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
        eventProperties.put("type", "template");

        List<String> experienceNodeTags = WemUtils.getTags(experienceNode);
        // Tags are added only when the node has at least one.
        if (!experienceNodeTags.isEmpty()) {
            eventProperties.put("tags", experienceNodeTags);
        }

        if (experienceNode.hasProperty("wem:applyOnTemplateName")) {
            eventProperties.put("templateName", experienceNode.getPropertyAsString("wem:applyOnTemplateName"));
        }

        List<Map<String, Object>> variants = new ArrayList<>();
        // A variant id is a template name here, so systemName, displayableName and id all carry
        // the same string.
        for (String variantId : variantIds) {
            Map<String, Object> variantProperties = new HashMap<>();
            variantProperties.put("systemName", variantId);
            variantProperties.put("displayableName", variantId);
            variantProperties.put("id", variantId);
            variants.add(variantProperties);
        }
        eventProperties.put("variants", variants);
        return eventProperties;
    }

    /**
     * Template tests name their control template in wem:controlVariant; there is no variant node to check.
     */
    @Override
    public void checkForMissingControlVariant() {
    }
}
