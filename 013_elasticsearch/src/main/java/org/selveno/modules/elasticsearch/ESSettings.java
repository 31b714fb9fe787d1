/*
 * Holds the Elasticsearch integration settings and decides which repository nodes and properties
 * get indexed. A property passes when its type is string or date, or it is named j:extractedText,
 * and its name is in neither the fixed exclusion set nor the configurable extra set. A node passes
 * when its name does not start with thumbnail, it is not in the system site, and it is one of the
 * configured indexed node types. Both property checks go through one private method that combines
 * the type and name tests. The configurable sets can be given directly or as comma-separated
 * strings, which are parsed by ESService.
 */
package org.selveno.modules.elasticsearch;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class holding the different settings for the Elasticsearch integration.
 */
public class ESSettings implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ESSettings.class);

    /**
     * Namespace prefix for the synthetic field names below; each key is built as prefix, colon,
     * name, so the parent path key is jfs:parentPath.
     */
    public static final String SELVENO_FRONTEND_SEARCH_NS = "jfs";
    public static final String PARENT_PATH_KEY = SELVENO_FRONTEND_SEARCH_NS + ":parentPath";
    public static final String EXACT_NODE_PATH_KEY = SELVENO_FRONTEND_SEARCH_NS + ":exactNodePath";
    public static final String NODE_PATH_KEY = SELVENO_FRONTEND_SEARCH_NS + ":nodePath";
    public static final String NODE_NAME_KEY = SELVENO_FRONTEND_SEARCH_NS + ":systemName";
    public static final String FILE_NAME_KEY = SELVENO_FRONTEND_SEARCH_NS + ":fileName";
    public static final String ORIGIN_SITE_KEY = SELVENO_FRONTEND_SEARCH_NS + ":originSite";
    /**
     * These are the fields returned by getSystemProperties; FILE_NAME_KEY is not among them.
     */
    private static final String[] systemProperties =
        new String[]{NODE_PATH_KEY, NODE_NAME_KEY, ORIGIN_SITE_KEY, PARENT_PATH_KEY, EXACT_NODE_PATH_KEY};

    public String[] getSystemProperties() {
        return systemProperties;
    }

    private static final long serialVersionUID = 1413982371861469137L;

    static final Set<String> DEFAULT_EXCLUDED_PROPERTIES;
    static final Set<String> DEFAULT_INDEXED_NODES;

    static {
        // Fixed property names that are never indexed, whatever extra exclusions are configured.
        Set<String> excludedProps = new HashSet<>(23);
        Collections.addAll(excludedProps, "jcr:predecessors", "jcr:versionHistory", "j:lastPublished", "jcr:baseVersion", "jcr:isCheckedOut",
                "j:fullpath", "j:processId", "jcr:lockOwner", "j:invalidLanguages", "j:lockTypes", "j:locktoken",
                "j:legacyRuleSettings", "jcr:uuid", "j:originWS", "j:nodename", "jcr:language");

        // Wrapped read-only, so this fixed exclusion set cannot change at runtime.
        DEFAULT_EXCLUDED_PROPERTIES = Collections.unmodifiableSet(excludedProps);

        DEFAULT_INDEXED_NODES = new HashSet<>();
        Collections.addAll(DEFAULT_INDEXED_NODES, "jmix:editorialContent", "jnt:resource", "jnt:page", "jnt:file");
    }

    /**
     * acceptNode always rejects nodes whose resolved site has this name, and ESIndexerJCRListener
     * compares site keys against it.
     */
    public static final String SYSTEM_SITE_KEY = "systemsite";

    /**
     * Checks a type definition rather than a live property, using its declared required type, so
     * there is no repository call that could fail.
     */
    public boolean acceptProperty(ExtendedPropertyDefinition propertyDefinition) {
        return acceptProperty(propertyDefinition.getName(), propertyDefinition.getRequiredType());
    }

    /**
     * Reads the name and type from a live property; if the repository cannot report them, the
     * property is rejected and the error is logged instead of thrown.
     */
    public boolean acceptProperty(Property property) {
        try {
            return acceptProperty(property.getName(), property.getType());
        } catch (RepositoryException e) {
            logger.error("Rejected property " + property + " because an error occurred while determining its metadata", e);
            return false;
        }
    }

    /**
     * Both tests must pass. For example, jcr:uuid of type STRING passes the type test but fails
     * the name test, a LONG property fails on type, and j:extractedText of any type, even BINARY,
     * passes unless its name is excluded.
     */
    private boolean acceptProperty(String propertyName, int propertyType) {
        boolean acceptType = propertyType == PropertyType.STRING ||
                propertyType == PropertyType.DATE ||
                        propertyName.equals("j:extractedText");

        if (!acceptType) {
            logger.debug("Rejected property {} because properties of its type ({}) are not currently being indexed",
                    propertyName, PropertyType.nameFromValue(propertyType));
        }

        return acceptType && acceptPropertyName(propertyName);
    }

    /**
     * getAdditionalExcludedProperties never returns null, so both lookups are safe to call even
     * when no extra exclusions were configured.
     */
    public boolean acceptPropertyName(String name) {
        boolean accepted = !DEFAULT_EXCLUDED_PROPERTIES.contains(name) && !getAdditionalExcludedProperties().contains(name);

        if (!accepted) {
            logger.debug("Rejected property {} because it is excluded from indexing.", name);
        }

        return accepted;
    }

    /**
     * Tests run in order: name prefix, then site, then node types, and the first failing test
     * returns false. Any RepositoryException while reading node metadata rejects the node.
     */
    public boolean acceptNode(JCRNodeWrapper node) {
        try {
            // This test uses the node as given, before it is resolved, so any node whose name
            // starts with thumbnail is rejected regardless of its type.
            if (node.getName().startsWith("thumbnail")) {
                return false;
            }

            node = Utils.getRealNode(node);
            // The site is read from the resolved node, not from the original one.
            if (SYSTEM_SITE_KEY.equals(node.getResolveSite().getName())) {
                logger.debug("Rejected node {} of type {} because it's part of the system site.", node.getPath(), node.getPrimaryNodeType().getName());
                return false;
            }

            boolean accepted = false;
            // A null type set is treated as empty, so every node is then rejected; otherwise the
            // node is accepted at the first configured type that isNodeType matches, which in JCR
            // includes supertypes and mixins.
            for (String indexedNodeTypeName : getIndexedNodeTypeNames() != null ? getIndexedNodeTypeNames() : Collections.<String>emptySet()) {
                accepted = node.isNodeType(indexedNodeTypeName);
                if (accepted) {
                    break;
                }
            }
            if (!accepted) {
                logger.debug("Rejected node {} of type {} because its type is not part of the currently indexed types",
                        node.getPath(), node.getPrimaryNodeType().getName());
            }

            return accepted;
        } catch (RepositoryException e) {
            logger.error("Rejected node " + node + " because an error occurred while determining its metadata", e);
            return false;
        }
    }

    /**
     * JSONMappingGenerator copies this into the enabled flag of each generated mapping's _source.
     */
    private boolean sourceFieldEnabled;

    @NotEmpty
    private String clusterName;

    private Set<String> indices;

    private Set<String> indexedNodeTypeNames;

    private Set<String> additionalExcludedProperties;

    public boolean isSourceFieldEnabled() {
        return sourceFieldEnabled;
    }

    public void setSourceFieldEnabled(boolean sourceFieldEnabled) {
        this.sourceFieldEnabled = sourceFieldEnabled;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public Set<String> getIndices() {
        return indices;
    }

    public void setIndices(Set<String> indices) {
        this.indices = indices;
    }

    public Set<String> getIndexedNodeTypeNames() {
        return indexedNodeTypeNames;
    }

    public String getIndexedNodeTypeNamesAsString() {
        return StringUtils.join(indexedNodeTypeNames, ',');
    }

    /**
     * Rebuilds the type set from a comma list through ESService, passing the current set as the
     * second argument.
     */
    public void setIndexedNodeTypeNamesAsString(String commaSeparatedNodeTypes) {
        indexedNodeTypeNames = ESService.replaceSetFromCommaSeparatedString(commaSeparatedNodeTypes, indexedNodeTypeNames);
    }

    public void setIndexedNodeTypeNames(Set<String> indexedNodeTypeNames) {
        this.indexedNodeTypeNames = indexedNodeTypeNames;
    }

    /**
     * Returns an empty set instead of null when nothing has been configured.
     */
    public Set<String> getAdditionalExcludedProperties() {
        return additionalExcludedProperties != null ? additionalExcludedProperties : Collections.<String>emptySet();
    }

    /**
     * Merges into the existing set instead of replacing it; a null or empty argument leaves it
     * unchanged. For example, setting {a} and then {b} leaves {a, b}. A new HashSet is created
     * only on the first non-empty call.
     */
    public void setAdditionalExcludedProperties(Set<String> additionalExcludedProperties) {
        if (additionalExcludedProperties != null && !additionalExcludedProperties.isEmpty()) {
            if (this.additionalExcludedProperties == null) {
                this.additionalExcludedProperties = new HashSet<>(additionalExcludedProperties.size());
            }
            this.additionalExcludedProperties.addAll(additionalExcludedProperties);
        }
    }

    /**
     * Unlike the set setter, this replaces the exclusions, starting from a fresh empty set.
     */
    public void setAdditionalExcludedPropertiesAsString(String commaSeparatedPropertyNames) {
        additionalExcludedProperties = ESService.replaceSetFromCommaSeparatedString(commaSeparatedPropertyNames, new HashSet<String>());
    }

    /**
     * Reads the field directly, so StringUtils.join yields null when no exclusions were ever set,
     * whereas the getter would give an empty set.
     */
    public String getAdditionalExcludedPropertiesAsString() {
        return StringUtils.join(additionalExcludedProperties, ',');
    }

}
