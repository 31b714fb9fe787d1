/*
 * Builds the choice list of property fields that can be offered as facets, each entry labelled for
 * display and valued as "declaringType.property". The candidate properties come from the names in
 * param or, when param is empty, from the content and file mappings in the Elasticsearch
 * configuration. The system properties parsed by setSystemFields are added in either case.
 * buildChoiceListValues turns the definitions into entries, which are returned sorted.
 * setSystemFields must run before any lookup, and setEsConfig before a lookup with an empty param.
 */
package org.selveno.modules.elasticsearch.search.facet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.elasticsearch.search.facets.BaseFacetChoiceListInitializer;
import org.selveno.modules.elasticsearch.settings.ESConfig;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.ValueImpl;
import org.selveno.services.content.nodetypes.initializers.ChoiceListValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns a list of possible property fields that can be used for node filtering.
 */
public class FacetFieldChoiceListInitializer extends BaseFacetChoiceListInitializer {

    private static final Logger logger = LoggerFactory.getLogger(FacetFieldChoiceListInitializer.class);

    private ESConfig esConfig;

    /**
     * Parsed once by setSystemFields and merged into every result; a system property that was also
     * requested collapses into one entry in the set.
     */
    private Set<ExtendedPropertyDefinition> systemFacetProperties;

    private static Set<ExtendedPropertyDefinition> parsePropertyDefinitions(String config) {
        Set<ExtendedPropertyDefinition> defs = new HashSet<ExtendedPropertyDefinition>();
        if (StringUtils.isNotEmpty(config)) {
            // StringUtils.split treats each comma and each space as a separator and merges
            // adjacent ones, so "a.b, c.d" gives two names. A name whose lookup fails is logged
            // and skipped, and null or empty input gives an empty set.
            for (String field : StringUtils.split(config, ", ")) {
                try {
                    defs.add(Utils.lookupPropertyDefiniton(field));
                } catch (RepositoryException e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }
        return defs;
    }

    private Set<ChoiceListValue> buildChoiceListValues(Set<ExtendedPropertyDefinition> facetProperties, Locale locale) {
        Set<ChoiceListValue> choices = new HashSet<ChoiceListValue>(facetProperties.size());
        String anyContentLabel = getAnyContentTypeLabel(locale);
        for (ExtendedPropertyDefinition propertyDef : facetProperties) {
            ExtendedNodeType nodeType = propertyDef.getDeclaringNodeType();
            String displayName = null;

            // special case for jcr:primaryType field
            if ("jcr:primaryType".equals(propertyDef.getName())) {
                // The primary type entry is labelled only with the content type label, with no
                // declaring-type prefix.
                displayName = getContentTypeLabel(locale);
            } else {
                // Mixin-declared properties get the generic any-content-type label instead of a
                // type label. Example: property "date" on non-mixin "jnt:news" labelled "News",
                // with property label "Date", gives "News - Date" and the value "jnt:news.date".
                displayName = (nodeType.isMixin() ? anyContentLabel : nodeType.getLabel(locale)) + " - " + propertyDef.getLabel(locale, nodeType);
            }
            String value = nodeType.getName() + "." + propertyDef.getName();
            choices.add(new ChoiceListValue(displayName, new HashMap<String, Object>(), new ValueImpl(value,
                    PropertyType.STRING, false)));
        }
        return choices;
    }

    private String getAnyContentTypeLabel(final Locale locale) {
        return getMessage("search.es.facet.choicelist.anyContentType", locale, "Any content type");
    }

    private String getContentTypeLabel(final Locale locale) {
        return getMessage("search.es.facet.choicelist.contentType", locale, "Content type");
    }

    @Override
    public List<ChoiceListValue> getChoiceListValues(ExtendedPropertyDefinition epd, String param, List<ChoiceListValue> values, Locale locale,
            Map<String, Object> context) {
        // The definition, existing values and context arguments are not used; only param and
        // locale shape the result, and the list is empty when no property resolves.
        List<ChoiceListValue> choiceListValues = new LinkedList<ChoiceListValue>();
        Set<ExtendedPropertyDefinition> facetProperties = getFacetProperties(param);
        if (!facetProperties.isEmpty()) {
            Set<ChoiceListValue> choices = buildChoiceListValues(facetProperties, locale);
            if (!choices.isEmpty()) {
                choiceListValues.addAll(choices);
                // Ordered by ChoiceListValue's natural ordering, since the intermediate set has no
                // stable order of its own.
                Collections.sort(choiceListValues);
            }
        }
        return choiceListValues;
    }

    private Set<ExtendedPropertyDefinition> getFacetProperties(final String param) {
        Set<ExtendedPropertyDefinition> defs;
        if (StringUtils.isNotEmpty(param)) {
            defs = parsePropertyDefinitions(param);
        } else {
            // no 'param' property defined, look-up all configured properties
            defs = new HashSet<ExtendedPropertyDefinition>();
            try {
                defs.addAll(esConfig.getContentMappedNodeTypesAndProperties());
                defs.addAll(esConfig.getFileMappedNodeTypesAndProperties());
            } catch (ESNotConfiguredException e) {
                // A missing configuration is only logged, so the list still falls back to the
                // system properties.
                logger.error("Unable to retrieve properties for the choice list initializer: " + e.getMessage());
            }
        }
        defs.addAll(systemFacetProperties);
        return defs;
    }

    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    public void setSystemFields(String systemFields) {
        this.systemFacetProperties = parsePropertyDefinitions(systemFields);
    }
}
