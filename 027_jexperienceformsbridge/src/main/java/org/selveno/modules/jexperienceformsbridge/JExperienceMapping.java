/*
 * Keeps one context-server rule per form in step with the live pages that show the form and with
 * the form fields that carry prefill definitions. Each public entry point resolves the form (from
 * a display node through its referenceForm, preferring the live copy) and hands over to
 * updateMapping. updateMapping computes the wanted field map and source event paths, fetches the
 * stored rule by an id derived from site and form name, and deletes it when either set is empty.
 * Otherwise it rebuilds only the changed condition or actions and posts the rule back. The extract
 * methods parse a stored rule into the same shapes the calculate methods produce, which is what
 * makes the comparison work.
 */
package org.selveno.modules.jexperienceformsbridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.Metadata;
import org.apache.unomi.api.PropertyType;
import org.apache.unomi.api.actions.Action;
import org.apache.unomi.api.conditions.Condition;
import org.apache.unomi.api.rules.Rule;
import org.selveno.api.Constants;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The goal of this class is to maintain the mapping between a specific form and the jExperience event generated based on the fields of the form.
 */
public class JExperienceMapping {

    private static final Logger logger = LoggerFactory.getLogger(JExperienceMapping.class);
    /**
     * Both prefixes are used to build action parameters in createFormMappingActions and to parse
     * them back in extractMappedFields; changing either makes stored rules parse to different
     * values, so every rule would be rewritten on its next update.
     */
    public static final String SET_PROPERTY_VALUE_PREFIX = "eventProperty::flattenedProperties(fields)(";
    public static final String SET_PROPERTY_NAME_PREFIX = "properties(";

    /**
     * Must be set before any mapping method runs, because updateMapping calls it first to check
     * availability for the site.
     */
    private ContextServerService contextServerService;


    public void setContextServerService(ContextServerService contextServerService) {
        this.contextServerService = contextServerService;
    }

    private static JExperienceMapping instance = null;

    /**
     * Returns a shared instance created on first call; that object has a context server service
     * only if setContextServerService was called on it.
     */
    public static JExperienceMapping getInstance() {
        if (instance == null) {
            synchronized (JExperienceMapping.class) {
                instance = new JExperienceMapping();
            }
        }
        return instance;
    }

    /**
     * Map form data to jExperience on displaying the form when jcr node is published.
     *
     * @param formDisplay node that was being published
     * @throws RepositoryException
     */
    public void mapFormToJExperienceOnDisplayPublication(JCRNodeWrapper formDisplay) throws RepositoryException, JSONException, IOException {
        // A display without a resolvable referenceForm yields null here, and then nothing is done.
        JCRNodeWrapper form = getFormForDisplay(formDisplay);
        if (form != null) {
            // The live copy of the form is preferred; when none exists, forceDelete is true, so an
            // unpublished form ends with its rule removed.
            JCRNodeWrapper liveForm = getLiveForm(form);
            updateMapping(liveForm != null ? liveForm : form, formDisplay, null, liveForm == null);
        }
    }

    /**
     * Remove form data mapping to jExperience on unpublishing/deleting the form when jcr node is published.
     *
     * @param formDisplay node to be removed
     * @throws RepositoryException
     */
    public void removeJExperienceMappingOnDisplayDeletion(JCRNodeWrapper formDisplay) throws RepositoryException, IOException, JSONException {
        JCRNodeWrapper form = getFormForDisplay(formDisplay);
        if (form != null) {
            JCRNodeWrapper liveForm = getLiveForm(form);
            // Passing the display as removedFormDisplay lets calculateSourceEventPaths leave it
            // out even if the live query still returns it.
            updateMapping(liveForm != null ? liveForm : form, null, formDisplay, liveForm == null);
        }
    }

    /**
     * Map form data to jExperience on publication of mapping form
     *
     * @param form node that was being published
     * @throws RepositoryException
     */
    public void mapFormJExperienceOnFormPublication(JCRNodeWrapper form) throws RepositoryException, JSONException, IOException {
        // Recomputes both fields and display paths purely from what the live workspace holds now.
        updateMapping(form, null, null, false);
    }

    /**
     * Remove mapping between jExperience and form
     *
     * @param form node that has been deleted
     * @throws RepositoryException
     */
    public void removeJExperienceMappingOnFormDeletion(JCRNodeWrapper form) throws RepositoryException, IOException, JSONException {
        // With forceDelete both wanted sets are empty, so updateMapping deletes the rule if one
        // exists and otherwise does nothing.
        updateMapping(form, null, null, true);
    }

    /**
     * Any failure, such as a missing property or a dangling reference, is reported as null so
     * callers simply skip the display.
     */
    private JCRNodeWrapper getFormForDisplay(JCRNodeWrapper formDisplay) {
        try {
            return (JCRNodeWrapper) formDisplay.getProperty("referenceForm").getNode();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getCorrespondingNodePath or getNode throws when the form has no live counterpart; that case
     * becomes null.
     */
    private JCRNodeWrapper getLiveForm(JCRNodeWrapper form) {
        try {
            String livePath = form.getCorrespondingNodePath(Constants.LIVE_WORKSPACE);
            return JCRSessionFactory.getInstance().getCurrentUserSession(Constants.LIVE_WORKSPACE, form.getSession().getLocale(), form.getSession().getFallbackLocale()).getNode(livePath);
        } catch (Exception e) {
            return null;
        }
    }

    private void updateMapping(JCRNodeWrapper form, JCRNodeWrapper addedFormDisplay, JCRNodeWrapper removedFormDisplay, boolean forceDelete) throws RepositoryException, IOException, JSONException {
        String siteKey = form.getResolveSite().getSiteKey();
        // When the context server is not available for the site, no rule is read, written or
        // deleted.
        if (contextServerService.isAvailable(siteKey)) {
            String formName = form.getName();
            String formDisplayableName = form.getDisplayableName();
            // Dashes are removed and "ff" is prefixed, e.g. form name "contact-us" gives
            // "ffcontactus", which is used as the formId matched by the form event condition.
            String formHTMLName = "ff" + formName.replace("-", "");
            // Deterministic rule id, e.g. site "mysite" and form "contact-us" give
            // "FF-form-mapping_mysite_contact-us", so each form maps to a single rule per site.
            String formMappingId = "FF-form-mapping_" + siteKey + "_" + formName;
            // forceDelete skips both repository lookups and goes straight to the deletion branch
            // below.
            Map<String, String> mappedFields = forceDelete ? Collections.emptyMap() : calculateMappedFields(form);
            Set<String> sourceEventPaths = forceDelete ? Collections.emptySet() : calculateSourceEventPaths(form, siteKey, addedFormDisplay, removedFormDisplay);
            // A null result is treated as "no rule stored yet" both here and below.
            Rule mapping = contextServerService.executeGetRequest(siteKey, "/cxs/rules/" + formMappingId, null, null, Rule.class);
            // A rule needs at least one live display and at least one prefilled field; lacking
            // either, any stored rule is deleted.
            if (sourceEventPaths.isEmpty() || mappedFields.isEmpty()) {
                if (mapping != null) {
                    contextServerService.executeDeleteRequest(siteKey, "/cxs/rules/" + formMappingId, null, null, null);
                    if (logger.isDebugEnabled()) {
                        logger.debug("jExperience forms bridge: autogenerated form mapping for {} have been deleted (the form is either not displayed in live pages or do not contains jExperience prefilled fields anymore)", form.getName());
                    }
                }
                return;
            }
            // A new rule carries only metadata, so both extract methods return empty results for
            // it and, since the wanted sets are non-empty, condition and actions are both built.
            if (mapping == null) {
                mapping = createFormMapping(formMappingId, formDisplayableName, siteKey);
            }
            // Set and map equality ignore order, so a reordered query result does not trigger a
            // rewrite.
            boolean sourceEventPathsChanged = !sourceEventPaths.equals(extractSourceEventPaths(mapping));
            boolean mappedFieldsChanged = !mappedFields.equals(extractMappedFields(mapping));
            if (!sourceEventPathsChanged && !mappedFieldsChanged) {
                if (logger.isDebugEnabled()) {
                    logger.debug("jExperience forms bridge: autogenerated form mapping for {} is still up to date", form.getName());
                }
                return;
            }
            if (sourceEventPathsChanged) {
                mapping.setCondition(createFormMappingCondition(formHTMLName, sourceEventPaths));
            }
            if (mappedFieldsChanged) {
                // Profile property types are fetched only when actions are rebuilt; they decide
                // which value parameter each action uses.
                PropertyType[] profileProperties = contextServerService.executeGetRequest(siteKey,
                        "/cxs/profiles/properties/targets/profiles", null, null, PropertyType[].class);
                mapping.setActions(createFormMappingActions(mappedFields, profileProperties));
            }

            // The whole rule, new or existing, is posted to the same endpoint.
            contextServerService.executePostRequest(siteKey, "/cxs/rules/", mapping, null, null, null);
            if (logger.isDebugEnabled()) {
                logger.debug("jExperience forms bridge: autogenerated form mapping for {} have been updated", form.getName());
                logger.debug("{}", mapping);
            }
        }
    }

    private Set<String> calculateSourceEventPaths(JCRNodeWrapper form, String siteKey, JCRNodeWrapper addedFormDisplay, JCRNodeWrapper removedFormDisplay) throws RepositoryException {
        // Runs in a system session on the live workspace so the display search sees published
        // displays independently of the current user.
        return JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, Constants.LIVE_WORKSPACE, null, session -> {
            Set<String> sourceEventPaths = new HashSet<>();
            // Finds every formDisplay under the site whose referenceForm holds this form's
            // identifier.
            String query = "SELECT formDisplay.* FROM ['fcnt:formDisplay'] as formDisplay where isdescendantnode(formDisplay, ['/sites/" + siteKey + "']) and formDisplay.['referenceForm'] = '" + form.getIdentifier() + "'";
            Query q = session.getWorkspace().getQueryManager().createQuery(query, Query.JCR_SQL2);
            QueryResult queryResult = q.execute();
            NodeIterator formDisplayNodes = queryResult.getNodes();
            while (formDisplayNodes.hasNext()) {
                JCRNodeWrapper foundFormDisplay = (JCRNodeWrapper) formDisplayNodes.next();
                // Displays are compared by identifier, so the one being removed is left out while
                // all others still count.
                if (removedFormDisplay == null || !Objects.equals(removedFormDisplay.getIdentifier(), foundFormDisplay.getIdentifier())) {
                    sourceEventPaths.add(resolveParentPath(foundFormDisplay));
                }
            }
            // The newly published display is added explicitly; the set removes the duplicate if
            // the query already returned it, and two displays on one page give one path.
            if (addedFormDisplay != null) {
                sourceEventPaths.add(resolveParentPath(addedFormDisplay));
            }
            return sourceEventPaths;
        });
    }

    /**
     * Reads the paths back out of a stored rule; nested conditions are handled as generic maps, as
     * they are read from the fetched rule, and a rule without a condition yields an empty set.
     */
    private Set<String> extractSourceEventPaths(Rule mapping) {
        Set<String> sourceEventPaths = new HashSet<>();
        if (mapping.getCondition() != null) {
            List<Object> subConditions = (List<Object>) mapping.getCondition().getParameter("subConditions");
            if (subConditions != null && subConditions.size() > 0) {
                // Only the first booleanCondition sub-condition is read, which is the "or" group
                // that createFormMappingCondition places second in the top-level "and".
                subConditions.stream()
                        .map(subCondition -> (Map<String, Object>) subCondition)
                        .filter(subCondition -> Objects.equals("booleanCondition", subCondition.get("type")))
                        .findFirst()
                        .ifPresent(subCondition -> {
                            Map<String, Object> parameterValues = (Map<String, Object>) subCondition.get("parameterValues");
                            if (parameterValues != null && parameterValues.containsKey("subConditions")) {
                                List<Object> innerSubConditions = (List<Object>) parameterValues.get("subConditions");
                                innerSubConditions.stream().map(innerSubCondition -> (Map<String, Object>) innerSubCondition).forEach(innerSubCondition -> {
                                    Map<String, Object> innerParameterValues = (Map<String, Object>) innerSubCondition.get("parameterValues");
                                    if (innerParameterValues != null && innerParameterValues.containsKey("path")) {
                                        sourceEventPaths.add((String) innerParameterValues.get("path"));
                                    }
                                });
                            }
                        });
            }
        }
        return sourceEventPaths;
    }

    /**
     * Maps each prefill's profile property to the field it fills, e.g. dataKey {"itemId":"email"}
     * under field node "userEmail" gives "email" -> "userEmail"; if two prefills share an itemId,
     * the last one found wins.
     */
    private Map<String, String> calculateMappedFields(JCRNodeWrapper form) throws RepositoryException, JSONException {
        Map<String, String> mappedFields = new HashMap<>();
        NodeIterator prefills = JCRContentUtils.getDescendantNodes(form, "fcnt:mfffPrefill");
        while (prefills.hasNext()) {
            JCRNodeWrapper prefill = (JCRNodeWrapper) prefills.next();
            JSONObject dataKey = new JSONObject(prefill.getProperty("dataKey").getString());
            // The field name comes from the nearest fcmix:definition ancestor, not from the
            // prefill node itself.
            JCRNodeWrapper elNode = JCRContentUtils.getParentOfType(prefill, "fcmix:definition");
            mappedFields.put(dataKey.getString("itemId"), elNode.getName());
        }
        return mappedFields;
    }

    /**
     * Reverses createFormMappingActions: whichever of the three value parameters is present is
     * read, then both prefixes are stripped.
     */
    private Map<String, String> extractMappedFields(Rule mapping) {
        Map<String, String> mappedFields = new HashMap<>();
        if (mapping.getActions() != null) {
            for (Action action : mapping.getActions()) {
                Map<String, Object> sourceEventActionParameters = action.getParameterValues();
                String setPropertyValue;
                if (sourceEventActionParameters.containsKey("setPropertyValueInteger")) {
                    setPropertyValue = (String) sourceEventActionParameters.get("setPropertyValueInteger");
                } else if (sourceEventActionParameters.containsKey("setPropertyValueBoolean")) {
                    setPropertyValue = (String) sourceEventActionParameters.get("setPropertyValueBoolean");
                } else {
                    setPropertyValue = (String) sourceEventActionParameters.get("setPropertyValue");
                }
                // E.g. "properties(email)" gives "email", and
                // "eventProperty::flattenedProperties(fields)(userEmail)" gives "userEmail" on the
                // next line, since substringBetween stops at the first ")" after the prefix.
                String key = StringUtils.substringBetween((String) sourceEventActionParameters.get("setPropertyName"), SET_PROPERTY_NAME_PREFIX, ")");
                String value = StringUtils.substringBetween(setPropertyValue, SET_PROPERTY_VALUE_PREFIX, ")");
                mappedFields.put(key, value);
            }
        }
        return mappedFields;
    }

    /**
     * Returns the valueTypeId of the profile property with a matching itemId, falling back to
     * "string" when the list is null, empty or has no match.
     */
    private String resolvePropertyType(String propertyName, PropertyType[] propertyTypes) {
        String resolvedPropertyType = "string";
        if (propertyTypes != null && propertyTypes.length > 0) {
            resolvedPropertyType = Arrays.stream(propertyTypes).filter(propertyType -> Objects.equals(propertyType.getItemId(), propertyName)).findFirst().map(PropertyType::getValueTypeId).orElse(resolvedPropertyType);
        }
        return resolvedPropertyType;
    }

    private Rule createFormMapping(String formMappingId, String formDisplayableName, String siteKey) {
        Rule mapping = new Rule();
        Metadata metadata = new Metadata();
        metadata.setId(formMappingId);
        metadata.setScope(siteKey);
        metadata.setName(formDisplayableName);
        metadata.setDescription("Form Factory auto mapping");
        metadata.setSystemTags(Collections.singleton("formMappingRule"));
        mapping.setMetadata(metadata);
        mapping.setPriority(-1);
        return mapping;
    }

    /**
     * Builds and(formEventCondition on formId, or(one sourceEventPropertyCondition per path));
     * extractSourceEventPaths depends on this shape to read the paths back.
     */
    private Condition createFormMappingCondition(String formId, Set<String> sourceEventPaths) {
        Condition formIdCondition = new Condition();
        formIdCondition.setConditionTypeId("formEventCondition");
        formIdCondition.setParameter("formId", formId);
        Condition multipleSourceEventsConditions = new Condition();
        multipleSourceEventsConditions.setConditionTypeId("booleanCondition");
        multipleSourceEventsConditions.setParameter("operator", "or");
        multipleSourceEventsConditions.setParameter("subConditions",
                sourceEventPaths.stream()
                        .map(sourceEventPath -> {
                            Condition sourceEventCondition = new Condition();
                            sourceEventCondition.setConditionTypeId("sourceEventPropertyCondition");
                            sourceEventCondition.setParameter("path", sourceEventPath);
                            return sourceEventCondition;
                        })
                        .collect(Collectors.toList())
        );
        Condition mainCondition = new Condition();
        mainCondition.setConditionTypeId("booleanCondition");
        mainCondition.setParameter("operator", "and");
        mainCondition.setParameter("subConditions", Arrays.asList(formIdCondition, multipleSourceEventsConditions));
        return mainCondition;
    }

    /**
     * One setPropertyAction per mapped field with strategy alwaysSet, copying the submitted field
     * value into the profile property named by the key.
     */
    private List<Action> createFormMappingActions(Map<String, String> mappedFields, PropertyType[] profileProperties) {
        List<Action> actions = new ArrayList<>();
        for (Map.Entry<String, String> mappedField : mappedFields.entrySet()) {
            Action action = new Action();
            action.setActionTypeId("setPropertyAction");
            action.setParameter("setPropertyName", SET_PROPERTY_NAME_PREFIX + mappedField.getKey() + ")");
            action.setParameter("setPropertyStrategy", "alwaysSet");
            // "integer" and "boolean" get their own value parameter names; any other type,
            // including the "string" fallback, uses setPropertyValue.
            switch (resolvePropertyType(mappedField.getKey(), profileProperties)) {
                case "integer":
                    action.setParameter("setPropertyValueInteger", SET_PROPERTY_VALUE_PREFIX + mappedField.getValue() + ")");
                    break;
                case "boolean":
                    action.setParameter("setPropertyValueBoolean", SET_PROPERTY_VALUE_PREFIX + mappedField.getValue() + ")");
                    break;
                default:
                    action.setParameter("setPropertyValue", SET_PROPERTY_VALUE_PREFIX + mappedField.getValue() + ")");
                    break;
            }
            actions.add(action);
        }
        return actions;
    }

    /**
     * Starts from the enclosing page's path and, when a closer ancestor has a node type that
     * default content templates apply on, returns that ancestor's path instead.
     */
    private String resolveParentPath(JCRNodeWrapper formDisplay) throws RepositoryException {
        String pagePath = JCRContentUtils.getParentOfType(formDisplay, "jnt:page").getPath();

        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM [jnt:contentTemplate] AS contentTemplate WHERE");
        Set<String> installedModules = formDisplay.getResolveSite().getInstalledModulesWithAllDependencies();
        // Joins one isdescendantnode clause per installed module with OR, e.g. modules a and b
        // give "... WHERE isdescendantnode(contentTemplate, ['/modules/a']) OR
        // isdescendantnode(contentTemplate, ['/modules/b'])".
        boolean isFirst = true;
        for (String module : installedModules) {
            if (!isFirst) {
                query.append(" OR");
            } else {
                isFirst = false;
            }
            query.append(" isdescendantnode(contentTemplate, ['/modules/").append(module).append("'])");
        }

        Query q = formDisplay.getSession().getWorkspace().getQueryManager().createQuery(query.toString(), Query.JCR_SQL2);
        QueryResult queryResult = q.execute();
        NodeIterator contentTemplates = queryResult.getNodes();

        Set<String> applyOn = new HashSet<>();

        while (contentTemplates.hasNext()) {
            JCRNodeWrapper contentTemplate = (JCRNodeWrapper) contentTemplates.nextNode();
            // Only default templates that declare j:applyOn count, and templates whose paths
            // contain site-settings-base or server-settings-base are ignored.
            if (contentTemplate.hasProperty("j:applyOn") && contentTemplate.hasProperty("j:defaultTemplate") &&
                    contentTemplate.getProperty("j:defaultTemplate").getBoolean() &&
                    !contentTemplate.getPath().contains("site-settings-base") &&
                    !contentTemplate.getPath().contains("server-settings-base")) {
                for (JCRValueWrapper value : contentTemplate.getProperty("j:applyOn").getValues()) {
                    applyOn.add(value.getString());
                }
            }
        }
        // The walk starts at the display's parent and stops at the page, so the first matching
        // ancestor below the page wins.
        JCRNodeWrapper parent = formDisplay.getParent();
        while (!parent.getPath().equals(pagePath)) {
            if (JCRContentUtils.isNodeType(parent, applyOn)) {
                pagePath = parent.getPath();
                break;
            }
            parent = parent.getParent();
        }
        // If no ancestor below the page matched, the page path itself is the source event path.
        return pagePath;
    }
}
