/*
 * Builds a JSON catalogue of form building blocks of one kind (inputs, validations, logics,
 * actions, progress bars, callbacks, prefills, form settings or misc directives) from the modules
 * installed on a site. serialize takes the site's installed modules with all their dependencies
 * and resolves each to a template package. For every package found it queries the subtree at the
 * package's root folder path plus version for nodes carrying the mixin that matches the kind.
 * getDefinitionProperties turns each hit into a property map, adding the node's option children
 * and kind-specific extras. It fills two shared accumulators: a list for inputs and a map keyed by
 * node name for every other kind. Only the accumulator that matches the requested kind is
 * serialised.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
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
     * These keys are the accepted values of typeOfDefinition; each selects a query in queryPicker
     * and a branch in getDefinitionProperties. CALLBACKS has a query but no switch branch, so
     * callback maps get only the common properties and "types".
     */
    private static final String INPUTS = "inputs";
    private static final String VALIDATIONS = "validations";
    private static final String LOGICS = "logics";
    private static final String ACTIONS = "actions";
    private static final String PROGRESS_BARS = "progressBars";
    private static final String CALLBACKS = "callbacks";
    private static final String PREFILLS = "prefills";
    private static final String FORM_SETTINGS = "formsettings";
    private static final String MISC_DIRECTIVES = "miscDirectives";


    /**
     * Resolves module ids to template packages, both for the query roots and for the per-node
     * module paths.
     */
    private SelvenoTemplateManagerService templateManagerService;


    public GetDefinitions(JCRTemplate jcrTemplate, SelvenoTemplateManagerService templateManagerService) {
        super(jcrTemplate, logger);
        this.templateManagerService = templateManagerService;
    }

    /**
     * Returns a JSON array of input maps when typeOfDefinition is "inputs", and otherwise a JSON
     * object mapping node names to property maps. queryPicker yields a query only for the nine
     * known kinds.
     */
    public String serialize(String typeOfDefinition, String mainResourceId, String language) throws RepositoryException, JsonProcessingException {

        JCRSessionWrapper session = getDefaultSession(language);

        // mainResourceId must identify a site node; any other node type fails the cast.
        JCRSiteNode siteNode = ((JCRSiteNode) session.getNodeByIdentifier(mainResourceId));
        Set<String> dependencies = siteNode.getInstalledModulesWithAllDependencies();

        List<Map<String, Object>> listDQ = new ArrayList<>();
        Map<String, Map<String, Object>> mapOthers = new HashMap<>();

        for (String dependency : dependencies) {
            SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(dependency);
            // Dependencies for which the template manager returns no package are skipped without
            // contributing any definitions.
            if (templatePackageById != null){
                // For example, a package whose root folder path is /modules/m at version 2.1 is
                // searched under /modules/m/2.1.
                String rootPath = templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion().toString();
                getDefinitionProperties(session, listDQ, mapOthers, rootPath, typeOfDefinition);
            }
        }

        ObjectMapper objectMapper = new ObjectMapper();
        // Both accumulators were filled by the same calls, but for a given kind only one of them
        // receives entries.
        if(typeOfDefinition.equals(INPUTS)) {
            return objectMapper.writeValueAsString(listDQ);
        }
        return objectMapper.writeValueAsString(mapOthers);

    }

    /**
     * Runs one query per module root and appends a property map for each result: to listDQ for
     * inputs, or into mapOthers under the node's name for other kinds.
     */
    private void getDefinitionProperties(JCRSessionWrapper session, List<Map<String, Object>> listDQ, Map<String, Map<String, Object>> mapOthers, String rootPath, String serializationType) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();

        // MessageFormat turns the doubled single quotes into one literal quote, so a root of
        // /modules/m/2.1 gives ISDESCENDANTNODE(result, '/modules/m/2.1').
        Query q = qm.createQuery(MessageFormat.format(queryPicker(serializationType), rootPath), Query.JCR_SQL2);
        NodeIterator ni = q.execute().getNodes();

        while (ni.hasNext()) {
            Map<String, Object> properties = new HashMap<>();
            JCRNodeWrapper node = (JCRNodeWrapper) ni.nextNode();

            List<String> definitionOptions = new ArrayList<>();
            List<String> definitionOptionsTranslatable = new ArrayList<>();
            // Children of type fcnt:definitionOptions carry the option values; collectOptions
            // stores each under the child's name and sorts the names into the two lists below.
            List<JCRNodeWrapper> children = JCRContentUtils.getChildrenOfType(node, "fcnt:definitionOptions");

            collectOptions(children, properties, definitionOptions, definitionOptionsTranslatable);

            properties.put("definitionOptions", definitionOptions);
            properties.put("definitionOptionsTranslatable", definitionOptionsTranslatable);
            properties.put("nodeType", node.getPrimaryNodeTypeName());
            properties.put("label", node.getPropertyAsString("jcr:title"));
            // jcrId is always present in a definition map, with a null value.
            properties.put("jcrId", null);
            // packageId is the name of the site the node resolves to, which is also the id used
            // for the package lookup further down.
            properties.put("packageId", node.getResolveSite().getName());

            // Inputs take their own property set and skip both the switch and the "types" list.
            if (serializationType.equals(INPUTS)) {
                collectInputProperties(properties, node);
                listDQ.add(properties);
                continue;
            }
            // The package of the node's own module supplies the module path that the validation,
            // logic, prefill, form setting and misc directive branches add.
            SelvenoTemplatesPackage templatePackageById = templateManagerService.getTemplatePackageById(node.getResolveSite().getName());

            // Properties guarded by hasProperty are added only when present. position and
            // j:nodename are always read in the branches that use them.
            switch (serializationType) {
                case ACTIONS:
                    if (node.hasProperty("template")) {
                        properties.put("template", node.getPropertyAsString("template"));
                    }
                    if (node.hasProperty("wizard")) {
                        properties.put("wizard", node.getPropertyAsString("wizard"));
                    }
                    break;

                case PROGRESS_BARS:
                    if (node.hasProperty("template")) {
                        properties.put("template", node.getPropertyAsString("template"));
                    }
                    if (node.hasProperty("wizard")) {
                        properties.put("wizard", node.getPropertyAsString("wizard"));
                    }

                    properties.put("position", node.getPropertyAsString("position"));
                    break;

                case VALIDATIONS:
                    if (node.hasProperty("wizard")) {
                        properties.put("wizard", node.getPropertyAsString("wizard"));
                    }
                    // Same root folder plus version form as the query root, for example
                    // /modules/m/2.1.
                    properties.put("validationModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                    break;
                case LOGICS:
                    if (node.hasProperty("wizard")) {
                        properties.put("wizard", node.getPropertyAsString("wizard"));
                    }
                    properties.put("logicModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                    break;

                case PREFILLS:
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

                case FORM_SETTINGS:
                    if (node.hasProperty("wizard")) {
                        properties.put("wizard", node.getPropertyAsString("wizard"));
                    }
                    properties.put("formSettingModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                    properties.put("name", node.getPropertyAsString("j:nodename"));
                    break;

                case MISC_DIRECTIVES:
                    if (node.hasProperty("wizard")) {
                        properties.put("wizard", node.getPropertyAsString("wizard"));
                    }
                    properties.put("miscDirectiveModule", templatePackageById.getRootFolderPath() + "/" + templatePackageById.getVersion());
                    properties.put("name", node.getPropertyAsString("j:nodename"));
                    break;

                default:
                    break;
            }


            // Every non-input kind, callbacks included, gets the optional multi-valued "types"
            // list.
            setListProperty(properties, node, "types");

            // Keyed by node name, so a same-named definition from a module visited later replaces
            // an earlier one; the order follows iteration over the dependency set.
            mapOthers.put(node.getName(), properties);

        }
    }

    /**
     * template, wizard and tab are read unconditionally for every input; the type lists and
     * choiceField appear only when the node has them.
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
     * Copies a multi-valued property into a list of strings; when the property is absent the key
     * is not added at all, so there is no empty list.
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
     * Each child's jsonValue is parsed as a JSON list where possible. A value of ["a","b"] becomes
     * a two-element list, while text that fails to parse, such as plain, is stored as the raw
     * string. Every child name goes into exactly one of the two lists, depending on the
     * fcmix:translatable mixin.
     */
    private void collectOptions(List<JCRNodeWrapper> children, Map<String, Object> property, List<String> definitionOptions, List<String> definitionOptionsTranslatable) throws RepositoryException {
        for (JCRNodeWrapper child : children) {
            String jsonValue = child.getPropertyAsString("jsonValue");
            try {
                property.put(child.getName(), new ObjectMapper().readValue(jsonValue, List.class));
            } catch (IOException e) {
                property.put(child.getName(), jsonValue);
            }

            // Add translatable properties to different List
            if (child.isNodeType("fcmix:translatable")) {
                definitionOptionsTranslatable.add(child.getName());
                continue;
            }
            definitionOptions.add(child.getName());
        }
    }

    /**
     * Returns a MessageFormat pattern that selects descendants of the root carrying the kind's
     * fcmix mixin, or null for an unknown kind.
     */
    private String queryPicker(String queryType) {
        switch (queryType) {
            case INPUTS:
                return "SELECT * FROM [fcmix:definition] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case VALIDATIONS:
                return "SELECT * FROM [fcmix:validation] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case LOGICS:
                return "SELECT * FROM [fcmix:logic] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case ACTIONS:
                return "SELECT * FROM [fcmix:action] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case PROGRESS_BARS:
                return "SELECT * FROM [fcmix:progressBar] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case CALLBACKS:
                return "SELECT * FROM [fcmix:callback] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case PREFILLS:
                return "SELECT * FROM [fcmix:prefill] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case FORM_SETTINGS:
                return "SELECT * FROM [fcmix:formSetting] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            case MISC_DIRECTIVES:
                return "SELECT * FROM [fcmix:miscDirective] AS result WHERE ISDESCENDANTNODE(result, ''{0}'')";
            default:
                return null;
        }
    }

    /**
     * Copies every value of the node's availableDataKeys multi-valued property, in order, into a
     * list of strings.
     */
    private List<String> multipleStringsToList(JCRNodeWrapper node, String propertyName) throws RepositoryException {
        JCRValueWrapper[] strings = node.getProperty("availableDataKeys").getValues();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            values.add(strings[i].getString());
        }
        return values;
    }

}
