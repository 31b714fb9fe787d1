package org.selveno.modules.augmentedsearch.indexer.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.selveno.modules.augmentedsearch.indexer.builder.IndexBuilder;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.utils.LanguageCodeConverters;
import org.selveno.utils.TextUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to generate JSON representations of JCR Nodes
 *
 */
public final class JSONNodeGenerator {

    private static final Logger logger = LoggerFactory.getLogger(JSONNodeGenerator.class);

    /**
     * These generic types are too common to help type filtering and are left out of jgql:nodeType.
     */
    private static final List<String> EXCLUDED_TYPES = Arrays.asList("nt:base", "nt:hierarchyNode", "nt:file", "mix:lastModified", "jmix:lastPublished");

    // Displayable name abbreviation min/max default values
    private static final int DISPLAYABLE_NAME_ABBREVIATE_LOWER = 300;
    private static final int DISPLAYABLE_NAME_ABBREVIATE_UPPER = 350;

    private static List<String> excludedPropertiesFromAll = new ArrayList<>();
    private static ESConfig esConfigService = null;

    static {
        excludedPropertiesFromAll.add("j:keywords");
        excludedPropertiesFromAll.add("j:tagList");
        excludedPropertiesFromAll.add("jcr:title");
        excludedPropertiesFromAll.add("jcr:description");
        excludedPropertiesFromAll.add("jcr:createdBy");
        excludedPropertiesFromAll.add("jcr:lastModifiedBy");
        excludedPropertiesFromAll.add("j:lastPublishedBy");
        excludedPropertiesFromAll.add("j:nodename");
    }

    static List<String> tagsToFold = Arrays.asList("style", "script");

    /**
     * Instantiation is blocked, since only the static methods are used.
     */
    private JSONNodeGenerator() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Converts a node into JSON
     *
     * @param node        the node to convert
     * @param lang        the language to index
     * @param workspaceName the workspace we are currently working on
     * @param mainResource <code>true</code> if we converting node as a main resource for a document in the index; <code>false</code>
     *                     when converting node as a reference from another index document
     * @return a JSON representation of the node
     */
    public static Map<String, Object> convert(JCRNodeWrapper node, String lang, String workspaceName, boolean mainResource,
                                              IndexBuilder indexBuilder) {
        return convert(node, lang, workspaceName, mainResource, indexBuilder, false);
    }

    /**
     * Converts a node into JSON for use as a reference node.
     *
     * @param refNode         the node to convert
     * @param language        the language to index
     * @param workspaceName   the workspace we are currently working on
     * @param indexBuilder
     * @return a JSON representation of the node if a reference node.
     */
    public static Map<String, Object> convertReference(JCRNodeWrapper refNode, String language, String workspaceName,
                                                       IndexBuilder indexBuilder) {
        // Reference nodes are never converted as a main resource.
        return convert(refNode, language, workspaceName, false, indexBuilder, true);
    }

    private static Map<String, Object> convert(JCRNodeWrapper node, String lang, String workspaceName, boolean mainResource,
                                               IndexBuilder indexBuilder,
                                               boolean isReferenceNode) {

        String nodePath = node.getPath();

        try {
            JCRSessionWrapper localizedSession = JCRSessionFactory.getInstance().getCurrentSystemSession(workspaceName, LocaleUtils.toLocale(lang), null);

            // ACL data is read from the original node, before switching to the node of the system session
            ACLNodeData aclsAndRoles = ACLProcessor.extractACLs(node);

            boolean readable = localizedSession.nodeExists(nodePath);

            if (readable) {
                node = localizedSession.getNode(nodePath);
                Map<String, Object> jsonNode = createJSONFromNode(node, lang, indexBuilder, mainResource, isReferenceNode, readable);
                populateAcl(aclsAndRoles, jsonNode);

                // This is always true here, because unreadable nodes return earlier.
                jsonNode.put("jgql:readable", readable);

                return jsonNode;
            } else {
                logger.debug("Node {} is not readable in {}, skipping it.", node.getPath(), localizedSession.getLocale());
                // Pending or cached state in the shared system session is discarded before
                // returning.
                localizedSession.refresh(false);
                return null;
            }
        } catch (RepositoryException | ESNotConfiguredException | JSONException e) {
            logger.warn("Couldn't generate JSON for node: " + nodePath, e);
        }

        // Null is returned both for nodes that can't be read and on any failure, so callers must
        // handle null.
        return null;
    }

    /**
     * Creates a Map of properties storage from a JCR node
     *
     * @param node                The node to convert
     * @param lang                current language to index
     * @param indexBuilder
     * @param mainResource        whether the node is considered as a main resource within its tree
     * @param isReferenceNode     whether the node is a reference node
     * @return The converted JSON node
     */
    private static Map<String, Object> createJSONFromNode(JCRNodeWrapper node, String lang, IndexBuilder indexBuilder, boolean mainResource,
                                                          boolean isReferenceNode, boolean isReadable)
            throws RepositoryException, JSONException, ESNotConfiguredException {
        JCRSessionWrapper sessionWrapper = node.getSession();
        try {
            Map<String, Object> jsonNode = new HashMap<>();

            String path = node.getPath();
            String workspace = sessionWrapper.getWorkspace().getName();
            String siteKey = JCRContentUtils.getSiteKey(path);

            // Nodes outside a site have no site key, and the field is left out.
            if (siteKey != null) {
                jsonNode.put("jgql:originSite", siteKey);
            }
            jsonNode.put("jgql:workspace", workspace);
            jsonNode.put("jgql:provider", node.getProvider().getKey());
            jsonNode.put("jgql:systemName", node.getRealNode().getName());
            jsonNode.put("jgql:nodeType", getSuperTypes(node));
            jsonNode.put("jgql:nodePath", path);
            jsonNode.put("jgql:id", node.getIdentifier());

            jsonNode.put("jgql:language", lang);
            jsonNode.put("jgql:parentPath", JCRContentUtils.getParentJCRPath(path));
            // A missing creator is indexed as an empty string, while a missing creation date
            // leaves the field out.
            jsonNode.put("jgql:createdBy", node.hasProperty("jcr:createdBy") ? node.getPropertyAsString("jcr:createdBy") : "");

            if (node.hasProperty("jcr:created")) {
                // Dates are stored as ISO-8601 instants in UTC.
                jsonNode.put("jgql:created", node.getProperty("jcr:created").getDate().toInstant().toString());
            }

            if (isReadable) {
                // The name is cut at the first space at or after 300 characters, or at 350 if no
                // space comes earlier, with no suffix added. For example, a 400-character name
                // whose first space past 300 is at 320 keeps 320 characters. Names up to 300
                // characters stay unchanged.
                jsonNode.put("jgql:displayableName", WordUtils.abbreviate(node.getDisplayableName(), DISPLAYABLE_NAME_ABBREVIATE_LOWER, DISPLAYABLE_NAME_ABBREVIATE_UPPER, ""));
                jsonNode.put("jgql:title", node.hasProperty("jcr:title") ? node.getPropertyAsString("jcr:title") : "");

                StringBuilder all = new StringBuilder();

                updateProperties(node, jsonNode, all, indexBuilder, lang);
                // populate the "all" property last, as we were computing its content by adding all full text searchable
                // properties as we go
                if (all.length() > 0) {
                    // The field is added only when at least one value was collected.
                    jsonNode.put("jgql:all", all.toString());
                }

                // Reference nodes skip description, tags, keywords, categories and metadata, which
                // keeps embedded reference documents smaller.
                if (!isReferenceNode) {
                    jsonNode.put("jgql:description", node.hasProperty("jcr:description") ? node.getPropertyAsString("jcr:description") : "");
                    jsonNode.put("jgql:tags", node.hasProperty("j:tagList") ? getPropertiesValues(node.getProperty("j:tagList"), false) : Collections.emptyList());
                    jsonNode.put("jgql:keywords", node.hasProperty("j:keywords") ? getPropertiesValues(node.getProperty("j:keywords"), false) : Collections.emptyList());
                    jsonNode.put("jgql:categorized", indexCategoriesIfNeeded(node, lang));
                    // add metadata only if not indexing reference node
                    addMetadata(node, jsonNode);
                }
                indexBuilder.populateCustomNodeProperties(node, jsonNode, mainResource);
            }

            // The session is refreshed without saving, which drops cached state after the
            // read-only walk.
            sessionWrapper.refresh(false);

            return jsonNode;
        } catch (RuntimeException e) {
            // Repository errors wrapped in runtime exceptions are unwrapped and handled by Utils.
            return Utils.unwrapRepositoryException(e);
        }
    }

    private static void addMetadata(JCRNodeWrapper node, Map<String, Object> jsonNode) throws RepositoryException {
        String propertyAsString;
        // If the wrapped node returns an empty value, the value is read again from the real node.
        // Nothing is written when both are empty.
        if (node.hasProperty("jcr:lastModifiedBy")) {
            propertyAsString = node.getPropertyAsString("jcr:lastModifiedBy");
            if (StringUtils.isNotEmpty(propertyAsString)) {
                jsonNode.put("jgql:lastModifiedBy", propertyAsString);
            } else {
                propertyAsString = node.getRealNode().getProperty("jcr:lastModifiedBy").getString();
                if (StringUtils.isNotEmpty(propertyAsString)) {
                    jsonNode.put("jgql:lastModifiedBy", propertyAsString);
                }
            }
        }
        if (node.hasProperty("jcr:lastModified")) {
            jsonNode.put("jgql:lastModified", node.getProperty("jcr:lastModified").getDate().toInstant().toString());
        }
        if (node.hasProperty("j:lastPublishedBy")) {
            propertyAsString = node.getPropertyAsString("j:lastPublishedBy");
            if (StringUtils.isNotEmpty(propertyAsString)) {
                jsonNode.put("jgql:lastPublishedBy", propertyAsString);
            } else {
                propertyAsString = node.getRealNode().getProperty("j:lastPublishedBy").getString();
                if (StringUtils.isNotEmpty(propertyAsString)) {
                    jsonNode.put("jgql:lastPublishedBy", propertyAsString);
                }
            }
        }
        if (node.hasProperty("j:lastPublished")) {
            jsonNode.put("jgql:lastPublished", node.getProperty("j:lastPublished").getDate().toInstant().toString());
        }
    }

    /**
     * Index the j:defaultCategory property of the specified node if it is of type jmix:categorized.
     *
     * @param node jcr node
     * @param lang lang to use to create the Map
     * @return the map with categories
     * @throws RepositoryException
     */
    public static List<Map<String, Object>> indexCategoriesIfNeeded(JCRNodeWrapper node, String lang) throws RepositoryException {
        // This overload needs the jmix:categorized mixin. The three-argument overload only checks
        // for the property.
        if (node.isNodeType("jmix:categorized") && node.hasProperty("j:defaultCategory")) {
            JCRPropertyWrapper categoryProp = node.getProperty("j:defaultCategory");
            return indexCategoryProperty(lang, categoryProp);
        } else {
            return Collections.emptyList();
        }
    }

    private static ArrayList<Map<String, Object>> indexCategoryProperty(String lang, JCRPropertyWrapper categoryProp) throws RepositoryException {
        Map<String, Map<String, Object>> categoriesToIndex = new HashMap<>();
        // Categories are always resolved in the live workspace with the current user's session,
        // whatever workspace is being indexed.
        JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("live", LanguageCodeConverters.languageCodeToLocale(lang));

        if (categoryProp.isMultiple()) {
            for (JCRValueWrapper valueWrapper : categoryProp.getValues()) {
                try {
                    // Identifiers that can't be resolved to a category node are skipped without
                    // failing the whole property.
                    JCRNodeWrapper category = session.getNodeByIdentifier(valueWrapper.getString());
                    indexCategory(category, categoriesToIndex);
                } catch (RepositoryException e) {
                }
            }
        } else {
            try {
                JCRNodeWrapper category = session.getNodeByIdentifier(categoryProp.getValue().getString());
                indexCategory(category, categoriesToIndex);
            } catch (RepositoryException e) {
            }
        }
        session.refresh(false);
        return new ArrayList<>(categoriesToIndex.values());
    }

    private static StringBuilder indexCategory(JCRNodeWrapper category, Map<String, Map<String, Object>> categoriesToIndex) throws RepositoryException {
        String title = category.getDisplayableName();
        String key = category.getName();
        // Each path segment is "name###title". In titles, '/' becomes "___" and '>' becomes "%%%",
        // so '>' only ever separates segments. For example, a category "news" titled "A>B" gives
        // "news###A%%%B".
        StringBuilder path = new StringBuilder(key + "###" + title.replace("/", "___").replace(">", "%%%"));
        // The ESConfig service is fetched from OSGi on first use and kept in the static field for
        // later calls.
        if (esConfigService == null) {
            esConfigService = BundleUtils.getOsgiService(ESConfig.class, null);
        }
        // When parent categories are indexed, the recursion also adds every ancestor to
        // categoriesToIndex. Otherwise only this category is added, though its path still lists
        // every ancestor.
        if (esConfigService.indexParentCategories()) {
            JCRNodeWrapper parentCategoryNode = getParentCategoryNode(category);
            // The climb stops below /sites/systemsite/categories, so that root never appears in a
            // path.
            if (parentCategoryNode != null && !parentCategoryNode.getPath().equals("/sites/systemsite/categories")) {
                // The parent's full path is prefixed with ">". For example, parent "a###A" and
                // child "b###B" give "a###A>b###B".
                path.insert(0, indexCategory(parentCategoryNode, categoriesToIndex) + ">");
            }
        } else {
            JCRNodeWrapper parentCategoryNode = getParentCategoryNode(category);
            while (parentCategoryNode != null && !parentCategoryNode.getPath().equals("/sites/systemsite/categories")) {
                path.insert(0, parentCategoryNode.getName() + "###" + parentCategoryNode.getDisplayableName().replace("/", "___").replace(">", "%%%") + ">");
                parentCategoryNode = getParentCategoryNode(parentCategoryNode);
            }
        }

        Map<String, Object> categoryMap = new HashMap<>();
        categoryMap.put("uuid", category.getIdentifier());
        categoryMap.put("title", title);
        categoryMap.put("key", key);
        categoryMap.put("path", path.toString());
        // Entries are keyed by their full path, so a category reached twice (repeated values or a
        // shared ancestor) is stored only once.
        categoriesToIndex.put(path.toString(), categoryMap);

        return path;
    }

    private static JCRNodeWrapper getParentCategoryNode(JCRNodeWrapper categoryNode) {
        return JCRContentUtils.getParentOfType(categoryNode, "jnt:category");
    }

    private static void populateAcl(ACLNodeData aclsAndRoles, Map<String, Object> jsonNode) throws RepositoryException {
        // Without ACL data, no acl or roles fields are written.
        if (aclsAndRoles != null) {
            String[] acl = aclsAndRoles.getPrincipalKeys();
            if (acl != null) {
                jsonNode.put("jgql:acl", Arrays.asList(acl));
            }
            String[] roles = aclsAndRoles.getRoles();
            if (roles != null) {
                jsonNode.put("jgql:roles", Arrays.asList(roles));
            }
        }
    }

    /**
     * Builds the map of properties and adds it to the JSON node
     *
     * @param node           The node
     * @param updateJsonNode The JSON node to update
     * @param all            A StringBuilder containing the concatenated values of all the fields that are full text searchable
     * @throws RepositoryException
     */
    private static void updateProperties(JCRNodeWrapper node, Map<String, Object> updateJsonNode, StringBuilder all,
                                         IndexBuilder indexBuilder, String lang)
            throws RepositoryException, ESNotConfiguredException {
        PropertyIterator properties = node.getProperties();
        while (properties.hasNext()) {
            JCRPropertyWrapper property = (JCRPropertyWrapper) properties.nextProperty();
            // These properties are either written to dedicated jgql fields in createJSONFromNode
            // or addMetadata, or left out, so they never reach jgql:all or a generic property
            // field.
            if (!excludedPropertiesFromAll.contains(property.getName())) {
                ExtendedPropertyDefinition definition = (ExtendedPropertyDefinition) property.getDefinition();
                updateProperty(property, definition, updateJsonNode, all, indexBuilder, lang);
            }
        }
    }

    /**
     * Adds the property value to JSON node in the corresponding index field name. For this we check if we need to take into account the
     * value of the property or only index it in the "all" field, if the property is multi-valued or not,...
     *
     * @param property       the prop
     * @param definition     the definition of the property
     * @param updateJsonNode the node to update in JSON form
     * @param all            a StringBuilder that we use for accumulating data for the "all" index field, will be ignored if null
     * @throws RepositoryException in case a repository error occurs
     */
    private static void updateProperty(JCRPropertyWrapper property, ExtendedPropertyDefinition definition,
                                       Map<String, Object> updateJsonNode, StringBuilder all,
                                       IndexBuilder indexBuilder, String lang)
            throws RepositoryException, ESNotConfiguredException {

        // A definition with index type 0 is never indexed, neither as a field nor in jgql:all.
        if (definition.getIndex() == 0) {
            return;
        }

        // is property included in all?
        int defaultType = getSafePropertyType(property);
        // Only full-text searchable properties whose effective type is STRING go into jgql:all.
        boolean includedInAll = definition.isFullTextSearchable() && defaultType == PropertyType.STRING;
        boolean isPropertyIndexed = indexBuilder.acceptProperty(definition);

        if (!includedInAll && !isPropertyIndexed) {
            // it means property does not appear in ES at all, we can skip it
            return;
        }

        // selector 2 is the rich text selector
        boolean isHtmlContent = defaultType == PropertyType.STRING && definition.getSelector() == 2;
        // The key stays null for properties that only feed jgql:all. It is used only when the
        // property is indexed as its own field.
        String key = isPropertyIndexed ? Utils.getPropertyFieldName(property.getName()) : null;

        // Category properties are stored as a list of category maps (uuid, title, key, path)
        // instead of raw identifiers, and never add to jgql:all.
        if (Utils.isCategory(definition)) {
            updateJsonNode.put(key, indexCategoryProperty(lang, property));

        } else if (property.isMultiple()) {
            List<String> valuesAsStrings = getPropertiesValues(property, isHtmlContent);
            if (all != null && includedInAll) {
                for (String valuesAsString : valuesAsStrings) {
                    appendToAll(all, valuesAsString);
                }
            }
            if (isPropertyIndexed) {
                updateJsonNode.put(key, valuesAsStrings);
            }
        } else {
            String valueAsString = getValueAsString(property.getValue(), isHtmlContent);
            if (all != null && includedInAll) {
                appendToAll(all, valueAsString);
            }
            if (isPropertyIndexed) {
                updateJsonNode.put(key, valueAsString);
            }
        }
    }

    /**
     * Parses a multi-valued property and transforms it in a list of string values.
     *
     * @param property      the property
     * @param isHtmlContent
     * @return a list of string values resulting from the parsing
     * @throws RepositoryException
     */
    private static List<String> getPropertiesValues(JCRPropertyWrapper property, boolean isHtmlContent) throws RepositoryException {
        List<String> valuesAsStrings = new ArrayList<>();
        // Single-valued properties yield an empty list.
        if (property.isMultiple()) {
            Value[] values = property.getValues();
            for (Value value : values) {
                valuesAsStrings.add(getValueAsString(value, isHtmlContent));
            }
        }
        return valuesAsStrings;
    }

    private static void appendToAll(StringBuilder all, String value) {
        // Values are separated by one space with none leading. An empty value still adds the
        // separator.
        if (all.length() > 0) {
            all.append(" ");
        }
        all.append(value);
    }

    /**
     * Returns a String representation of the value, stripping off HTML tags if it's an HTML property.
     *
     * @param value         the value to process
     * @param isHtmlContent
     * @return a String representation of the value, stripping off HTML tags if it's an HTML property.
     * @throws RepositoryException
     */
    private static String getValueAsString(Value value, boolean isHtmlContent) throws RepositoryException {
        return isHtmlContent ? htmlParse(value.getString()) : value.getString();
    }

    private static String htmlParse(String textToParse) {
        String updated = textToParse;
        for (String s : tagsToFold) {
            // Style and script elements are removed together with their contents before generic
            // tag stripping. If tags were stripped first, the CSS or script text would remain in
            // the indexed value.
            updated = TextUtils.replaceBoundedString(updated, String.format("<%s", s), String.format("</%s>", s), "");
        }
        updated = TextUtils.replaceBoundedString(updated, "<", ">", "");
        // Entities are decoded only after tags are removed, so an escaped "&lt;b&gt;" becomes
        // literal text instead of being stripped as a tag.
        updated = StringEscapeUtils.unescapeHtml(updated);
        return updated;
    }

    /**
     * The primary type comes first, followed by its supertypes and mixins sorted alphabetically,
     * with generic types dropped. The primary type itself is never filtered.
     */
    private static List<String> getSuperTypes(JCRNodeWrapper jcrNode) throws RepositoryException {
        final ExtendedNodeType nodeType = jcrNode.getPrimaryNodeType();
        List<String> superTypes = Arrays.stream(nodeType.getSupertypes()).map(ExtendedNodeType::getAlias).filter(item -> !EXCLUDED_TYPES.contains(item)).collect(
                Collectors.toList());

        List<String> mixinTypes = Arrays.stream(jcrNode.getMixinNodeTypes()).map(ExtendedNodeType::getAlias).filter(item -> !EXCLUDED_TYPES.contains(item)).collect(
                Collectors.toList());
        superTypes.addAll(mixinTypes);
        Collections.sort(superTypes);
        superTypes.add(0, nodeType.getAlias());
        return superTypes;
    }

    /**
     * Index the category property given as the third parameter ("jgql:categorized" stands for "j:defaultCategory").
     *
     * @param node             jcr node
     * @param lang             lang to use to create the Map
     * @param categoryProperty the category property name
     * @return the map with categories
     * @throws RepositoryException
     */
    public static List<Map<String, Object>> indexCategoriesIfNeeded(JCRNodeWrapper node, String lang, String categoryProperty)
            throws RepositoryException {
        // "jgql:categorized" is the index field name for j:defaultCategory, so it is mapped back
        // to the property before lookup.
        if (categoryProperty.equals("jgql:categorized")) {
            categoryProperty = "j:defaultCategory";
        }
        if (node.hasProperty(categoryProperty)) {
            JCRPropertyWrapper categoryProp = node.getProperty(categoryProperty);
            return indexCategoryProperty(lang, categoryProp);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the type of the property, falling back to the type of its (first) value when the declared type is undefined.
     *
     * @param property a property we want to find its type
     * @return type guessed for this property
     * @throws RepositoryException in case the node is removed or we can't guess it's type
     */
    public static int getSafePropertyType(JCRPropertyWrapper property) throws RepositoryException {
        int propertyType = property.getType();
        // Type 0 is PropertyType.UNDEFINED. The type of the first value is used instead. An empty
        // multi-valued property keeps 0, so it is never treated as STRING.
        if (propertyType == 0) {
            if (property.isMultiple()) {
                if (property.getValues().length > 0) {
                    propertyType = property.getValues()[0].getType();
                }
            } else {
                propertyType = property.getValue().getType();
            }
        }
        return propertyType;
    }
}
