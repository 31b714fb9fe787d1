/*
 * Builds the JSON the frontend uses to list one kind of definition. The definitions are gathered
 * from every module installed on a site that either is forms-core or lists forms-core among its
 * dependencies. serialize picks the session, orders the modules with forms-core first, and calls
 * getDefinitionProperties for each one. That method queries the module's versioned folder with the
 * JCR-SQL2 pattern from queryPicker and turns each node into a property map. Inputs accumulate in
 * a list and every other type in a map keyed by node name, and serialize writes whichever one
 * matches the requested type with Jackson.
 */
package org.selveno.modules.forms.api.impl.builder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDefinitions extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(GetDefinitions.class);
    /**
     * Type names accepted by serialize. Each one has a query in queryPicker.
     */
    private static final String DQ = "inputs";
    private static final String VQ = "validations";
    private static final String LQ = "logics";
    private static final String AQ = "actions";
    private static final String PBQ = "progressBars";
    private static final String CQ = "callbacks";
    private static final String PQ = "prefills";
    private static final String FS = "formsettings";
    private static final String MD = "miscDirectives";

    private SelvenoTemplateManagerService templateManagerService;

    public GetDefinitions(JCRTemplate jcrTemplate, SelvenoTemplateManagerService templateManagerService) {
        super(jcrTemplate, logger);
        this.templateManagerService = templateManagerService;
    }

    /**
     * This method serializes the requested type of definitions for the frontend
     *
     * @param typeOfDefinition The type of the requested definitions (e.g. "inputs", "validations")
     * @param mainResourceId   the jcrId of the site where we need to check for dependencies
     * @param language
     * @return A serialized version of definitions
     * @throws RepositoryException
     * @throws JsonProcessingException
     */
    public String serialize(String typeOfDefinition, String mainResourceId, String language) throws RepositoryException, JsonProcessingException {
        String formsModuleId = "forms-core";
        JCRSessionWrapper session;
        // English uses the plain default session, and any other language uses the fallback
        // variant.
        if ("en".equals(language)) {
            session = getDefaultSession(language);
        } else {
            session = getDefaultSessionWithFallback(language);
        }
        JCRSiteNode siteNode = (JCRSiteNode) session.getNodeByIdentifier(mainResourceId);
        // The module list is copied into an ArrayList so it can be reordered below.
        List<String> dependencies = new ArrayList<>(siteNode.getInstalledModulesWithAllDependencies());
        // we move forms-core to the top
        dependencies.remove(formsModuleId);
        // remove does nothing when forms-core is absent, so forms-core ends up at index 0 in
        // either case. Example: [a, forms-core, b] becomes [forms-core, a, b]. Because
        // mapOthers.put replaces entries by node name, a later module's definition with the same
        // name overrides the core one.
        dependencies.add(0, formsModuleId);
        List<Map<String, Object>> listDQ = new ArrayList<>();
        Map<String, Map<String, Object>> mapOthers = new HashMap<>();
        for (String dependency : dependencies) {
            // we verify module validity and that it has a dependency on form-core (or is the module)
            SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(dependency);
            if (templatePackageById != null && (templatePackageById.getId().equals(formsModuleId) || templatePackageById.getDependencies().stream().anyMatch(t -> t.getId().equals(formsModuleId)))) {
                // Definitions are searched under the module's root folder plus its version string.
                // Example: root /modules/m with version 1.2 gives /modules/m/1.2.
                String rootPath = templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion().toString();
                getDefinitionProperties(session, listDQ, mapOthers, rootPath, typeOfDefinition);
            }
        }
        ObjectMapper objectMapper = new ObjectMapper();
        // Inputs come back as a JSON array in the order they were found. Every other type comes
        // back as a JSON object keyed by definition node name.
        if (typeOfDefinition.equals(DQ)) {
            return objectMapper.writeValueAsString(listDQ);
        }
        return objectMapper.writeValueAsString(mapOthers);
    }

    /**
     * Adds one entry per definition node found under rootPath. Inputs go to listDQ; every other
     * type goes to mapOthers under the node name, replacing any earlier entry with that name.
     */
    private void getDefinitionProperties(JCRSessionWrapper session, List<Map<String, Object>> listDQ,
                                         Map<String, Map<String, Object>> mapOthers, String rootPath, String serializationType)
            throws RepositoryException {
        final QueryManager qm = session.getWorkspace().getQueryManager();
        // In MessageFormat a doubled single quote is a literal quote. Example:
        // ISDESCENDANTNODE(result, ''{0}'') with rootPath /modules/m/1.2 becomes
        // ISDESCENDANTNODE(result, '/modules/m/1.2').
        final Query q = qm.createQuery(MessageFormat.format(queryPicker(serializationType), rootPath), Query.JCR_SQL2);
        final NodeIterator ni = q.execute().getNodes();
        while (ni.hasNext()) {
            final Map<String, Object> properties = new HashMap<>();
            final JCRNodeWrapper node = (JCRNodeWrapper) ni.nextNode();
            final List<String> definitionOptions = new ArrayList<>();
            final List<String> definitionOptionsTranslatable = new ArrayList<>();
            // Options are put first, so the fixed keys put below replace any option child whose
            // name clashes with them, such as label or nodeType.
            final List<JCRNodeWrapper> children = JCRContentUtils.getChildrenOfType(node, "fcnt:definitionOptions");
            collectOptions(children, properties, definitionOptions, definitionOptionsTranslatable);
            properties.put("definitionOptions", definitionOptions);
            properties.put("definitionOptionsTranslatable", definitionOptionsTranslatable);
            properties.put("nodeType", node.getPrimaryNodeTypeName());
            properties.put("label", node.getPropertyAsString("jcr:title"));
            // jcrId is always written as null for every definition.
            properties.put("jcrId", null);
            // The same site name is passed to getTemplatePackageById for non-input types.
            properties.put("packageId", node.getResolveSite().getName());
            switch (serializationType) {
                case DQ:
                    collectInputProperties(properties, node);
                    listDQ.add(properties);
                    break;
                default:
                    // this is more complicated because we have to get the logic and validations from different places
                    SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(node.getResolveSite().getName());
                    // Callbacks match no case here and keep only the shared fields plus types.
                    // Actions and progress bars get no module path.
                    switch (serializationType) {
                        case AQ:
                            if (node.hasProperty("template")) {
                                properties.put("template", node.getPropertyAsString("template"));
                            }
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            break;
                        case PBQ:
                            if (node.hasProperty("template")) {
                                properties.put("template", node.getPropertyAsString("template"));
                            }
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            properties.put("position", node.getPropertyAsString("position"));
                            break;
                        case VQ:
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            properties.put("validationModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                            break;
                        case LQ:
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            properties.put("logicModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                            break;
                        case PQ:
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            if (node.hasProperty("serviceName")) {
                                properties.put("serviceName", node.getPropertyAsString("serviceName"));
                            }
                            if (node.hasProperty("dataKey")) {
                                properties.put("dataKey", node.getPropertyAsString("dataKey"));
                            }
                            if (node.hasProperty("availableDataKeys")) {
                                properties.put("availableDataKeys", multipleStringsToList(node, "availableDataKeys"));
                            }
                            properties.put("prefillModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                            break;
                        case FS:
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            properties.put("formSettingModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                            // name comes from the j:nodename property, not from the node's own
                            // name that keys mapOthers.
                            properties.put("name", node.getPropertyAsString("j:nodename"));
                            break;
                        case MD:
                            if (node.hasProperty("wizard")) {
                                properties.put("wizard", node.getPropertyAsString("wizard"));
                            }
                            properties.put("miscDirectiveModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                            properties.put("name", node.getPropertyAsString("j:nodename"));
                            break;
                    }
                    // types is added only for non-input definitions, and only when the node has
                    // that property.
                    setListProperty(properties, node, "types");
                    // A later node with the same name, whether from this module or a later one,
                    // replaces this entry.
                    mapOthers.put(node.getName(), properties);
                    break;
            }
        }
    }


    /**
     * Inputs take their name from the node name. Template, wizard and tab are always put, while
     * the two supported-type lists and choiceField appear only when the node has them.
     */
    private void collectInputProperties(Map<String, Object> properties, JCRNodeWrapper node) throws RepositoryException {
        properties.put("name", node.getName());
        properties.put("template", node.getPropertyAsString("template"));
        properties.put("wizard", node.getPropertyAsString("wizard"));
        properties.put("tab", node.getPropertyAsString("tab"));
        setListProperty(properties, node, "supportedValidationTypes");
        setListProperty(properties, node, "supportedLogicTypes");
        if (node.hasProperty("choiceField")) {
            properties.put("choiceField", node.getPropertyAsString("choiceField"));
        }
    }

    /**
     * Copies a multi-valued property as a list of strings in stored order. If the property is
     * absent, the key is not put, so the JSON omits it rather than showing an empty list.
     */
    private void setListProperty(Map<String, Object> properties, JCRNodeWrapper node, String propertyName) throws RepositoryException {
        if (node.hasProperty(propertyName)) {
            List<String> propertyValues = new ArrayList<>();
            for (JCRValueWrapper value : node.getProperty(propertyName).getValues()) {
                propertyValues.add(value.getString());
            }
            properties.put(propertyName, propertyValues);
        }
    }

    /**
     * Each option child's jsonValue is stored under the child's name: as a List when it parses as
     * a JSON array, otherwise as the raw string. Example: ["a","b"] becomes a two-item list, while
     * {"k":1} or plain text cannot map to a List and is kept as text. A new ObjectMapper is
     * created for each child.
     */
    private void collectOptions(List<JCRNodeWrapper> children, Map<String, Object> property, List<String> definitionOptions, List<String> definitionOptionsTranslatable) throws RepositoryException {
        for (JCRNodeWrapper child : children) {
            final String jsonValue = child.getPropertyAsString("jsonValue");
            // we try the simple form of parse and we store options accordingly
            try {
                property.put(child.getName(), new ObjectMapper().readValue(jsonValue, List.class));
            } catch (Exception e) {
                property.put(child.getName(), jsonValue);
            }
            // also we push the name to a translatable list if it is translatable
            if (child.isNodeType("fcmix:translatable")) {
                definitionOptionsTranslatable.add(child.getName());
            } else {
                definitionOptions.add(child.getName());
            }
        }
    }

    /**
     * Maps a type key to a JCR-SQL2 pattern that filters on the matching fcmix mixin below the {0}
     * path. Any other key yields null.
     */
    private String queryPicker(String queryType) {
        switch (queryType) {
            case DQ:
                return "SELECT * FROM [fcmix:definition] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case VQ:
                return "SELECT * FROM [fcmix:validation] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case LQ:
                return "SELECT * FROM [fcmix:logic] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case AQ:
                return "SELECT * FROM [fcmix:action] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case PBQ:
                return "SELECT * FROM [fcmix:progressBar] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case CQ:
                return "SELECT * FROM [fcmix:callback] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case PQ:
                return "SELECT * FROM [fcmix:prefill] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case FS:
                return "SELECT * FROM [fcmix:formSetting] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case MD:
                return "SELECT * FROM [fcmix:miscDirective] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            default:
                return null;
        }
    }

    /**
     * Reads the availableDataKeys property and copies the string of each value into a new list,
     * keeping their order.
     */
    private List<String> multipleStringsToList(JCRNodeWrapper node, String propertyName) throws RepositoryException {
        JCRValueWrapper[] strings = node.getProperty("availableDataKeys").getValues();
        List<String> l = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            l.add(strings[i].getString());
        }
        return l;
    }
}
