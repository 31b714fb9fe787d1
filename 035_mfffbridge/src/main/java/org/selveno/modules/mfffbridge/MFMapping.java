package org.selveno.modules.mfffbridge;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.selveno.modules.marketingfactory.admin.ContextServerFormMappingService;
import org.selveno.modules.marketingfactory.admin.ContextServerService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MFMapping {

    private static Logger logger = LoggerFactory.getLogger(MFMapping.class);

    private ContextServerService contextServerService;
    private ContextServerFormMappingService contextServerFormMappingService;


    private static MFMapping instance = null;


    /**
     * Each construction replaces the static instance. getInstance returns the last one built, or
     * null before any.
     */
    public MFMapping() {
        instance = this;
    }

    /**
     * Event qui est déclenché après la publication d'un formDisplay
     * Ici on tente de sauvegarder le mapping de la page
     *
     * @param formDisplay le node formDisplay
     */
    public void mapFormToMFOnDisplayPublication(JCRNodeWrapper formDisplay) throws RepositoryException, JSONException, IOException {
        String siteKey = formDisplay.getResolveSite().getSiteKey();

        // on vérifie d'abord que le "service" MF est dispo
        if (contextServerService.isAvailable(siteKey)) {
            // on récupére le node de formulaire associé au module complexe
            JCRNodeWrapper referenceForm = (JCRNodeWrapper) formDisplay.getProperty("referenceForm").getNode();

            // on récupére les "node" type mfffPrefill du formulaire
            NodeIterator prefills = JCRContentUtils.getDescendantNodes(referenceForm, "fcnt:mfffPrefill");

            // si au moins un prefill est défini on va créer un mapping
            if (prefills.hasNext()) {
                // on forge l'id du mapping
                String formName = referenceForm.getName();
                // The mapping id depends only on the site and the form name, so every display of
                // the same form shares one mapping.
                String formMappingId = getFormMappingId(siteKey, formName);

                // on essai de récupérer le mapping existant
                String map = contextServerFormMappingService.getFormMapping(siteKey, formMappingId);
                JSONObject m = null;
                if (map != null) {
                    m = new JSONObject(map);
                }

                // on "force" la récupération du "parentPath" du site pour le template associé au node formDisplay
                String pagePath = resolveParentPath(formDisplay);

                JSONObject mapping;
                // si le mapping n'éxiste pas on le cré de toutes pièces
                if (m != null) {
                    // Adds this display's page path to the existing "or" conditions when it is not
                    // already there.
                    mapping = updateMapping(m, pagePath);
                } else {
                    // on commence à forger l'objet json correspondant au mapping
                    mapping = getMappingObject(formMappingId, referenceForm.getDisplayableName(), siteKey, pagePath, getFormHtmlName(formName));
                }

                // on ajoute les actions au mapping
                addActionToMapping(prefills, mapping);

                // on sauvegarde le mapping
                if (contextServerFormMappingService.saveFormMapping(siteKey, mapping.toString())) {
                    logger.debug("FORM MAPPING SAVE");
                } else {
                    logger.debug("FORM MAPPING NOT SAVE");
                }

                logger.debug(mapping.toString());
            }
        }
    }

    /**
     * Event déclenché lors de la suppression d'un formDisplay.
     * On met à jour ou on supprime le mapping
     */
    public void removeMFMappingOnDisplayDeletion(JCRNodeWrapper formDisplay) throws RepositoryException, IOException, JSONException {
        String siteKey = formDisplay.getResolveSite().getSiteKey();

        // on vérifie d'abord que le "service" MF est dispo
        if (contextServerService.isAvailable(siteKey)) {
            // on récupére le node de formulaire associé au module complexe
            JCRNodeWrapper referenceForm = (JCRNodeWrapper) formDisplay.getProperty("referenceForm").getNode();

            // on forge l'Id du mapping
            String formName = referenceForm.getName();
            String formMappingId = getFormMappingId(siteKey, formName);

            // on essai de récupérer le mapping existant
            JSONObject m = null;
            JSONObject updated = null;

            String map = contextServerFormMappingService.getFormMapping(siteKey, formMappingId);
            if (map != null) {
                m = new JSONObject(map);
            }

            // si le mapping existe on va le modifier
            if (m != null) {
                // The display's resolved page path is removed from the mapping. If it was the last
                // path, updated stays null and the mapping is deleted below.
                updated = updateMappingOnDelete(m, resolveParentPath(formDisplay));
                logger.debug("UPDATED MAPPING");
                if (updated != null) {
                    logger.debug(updated.toString());
                }
            }

            // en fonction de la mise à jour on sauvegarde ou on supprime le mapping
            if (updated != null) {
                if (contextServerFormMappingService.saveFormMapping(siteKey, updated.toString())) {
                    logger.debug("MAPPING UPDATED ON DELETE");
                } else {
                    logger.debug("MAPPING NOT UPDATED ON DELETED");
                }
                logger.debug(updated.toString());
            } else {
                // This is also reached when no mapping was found, so a delete is requested for an
                // id that may not exist.
                if (contextServerFormMappingService.deleteFormMapping(siteKey, formMappingId)) {
                    logger.debug("MAPPING DELETED");
                } else {
                    logger.debug("MAPPING NOT DELETED");
                }
            }
        }
    }

    /**
     * Ajoute un mapping à un formulaire déjà publié
     * @param form le node du formulaire
     */
    public void mapFormMFOnFormPublication(JCRNodeWrapper form) throws RepositoryException, JSONException, IOException {
        String siteKey = form.getResolveSite().getSiteKey();

        // on vérifie d'abord que le "service" MF est dispo
        if (contextServerService.isAvailable(siteKey)) {
            // on cré l'id du mapping
            String formName = form.getName();
            String formMappingId = getFormMappingId(siteKey, formName);

            // on va vérifier si la map existe déjà
            JSONObject m = null;
            String map = contextServerFormMappingService.getFormMapping(siteKey, formMappingId);
            if (map != null) {
                m = new JSONObject(map);
            }

            // on va chercher les display
            String query = "SELECT formDisplay.* FROM ['fcnt:formDisplay'] as formDisplay where isdescendantnode(formDisplay, ['/sites/" + siteKey + "']) and formDisplay.['referenceForm'] = '" + form.getIdentifier() + "'";
            Query q = form.getSession().getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
            QueryResult queryResult = q.execute();
            NodeIterator nodes = queryResult.getNodes();
            while (nodes.hasNext()) {
                JCRNodeWrapper formDisplay = (JCRNodeWrapper) nodes.next();

                // on récupére les "node" type mfffPrefill du node
                NodeIterator prefills = JCRContentUtils.getDescendantNodes(form, "fcnt:mfffPrefill");

                // si au moins un prefill est défini on va créer un mapping
                if (prefills.hasNext()) {
                    // on "force" la récupération du "parentPath" du site pour le template associé au node formDisplay
                    String pagePath = resolveParentPath(formDisplay);

                    // The mapping is saved once per display, each time with the paths gathered so
                    // far.
                    JSONObject mapping;
                    // si le mapping n'éxiste pas on le cré de toutes pièces
                    if (m != null) {
                        mapping = updateMapping(m, pagePath);
                    } else {
                        // on commence à forger l'objet json correspondant au mapping
                        mapping = getMappingObject(formMappingId, form.getDisplayableName(), siteKey, pagePath, getFormHtmlName(formName));
                        // les display suivants complètent ce mapping
                        m = mapping;
                    }

                    // on ajoute les actions au mapping
                    addActionToMapping(prefills, mapping);

                    // on sauvegarde le mapping
                    if (contextServerFormMappingService.saveFormMapping(siteKey, mapping.toString())) {
                        logger.debug("FORM MAPPING SAVED");
                    } else {
                        logger.debug("FORM MAPPING NOT SAVED");
                    }

                    logger.debug(mapping.toString());
                }
            }
        }
    }

    public void removeMFMappingOnFormDeletion(JCRNodeWrapper form) throws RepositoryException, IOException, JSONException {
        String siteKey = form.getResolveSite().getSiteKey();

        // on vérifie d'abord que le "service" MF est dispo
        if (contextServerService.isAvailable(siteKey)) {
            // on cré l'id du mapping
            String formName = form.getName();
            String formMappingId = getFormMappingId(siteKey, formName);

            // on va vérifier si la map existe déjà
            JSONObject m = null;
            JSONObject updated = null;
            String map = contextServerFormMappingService.getFormMapping(siteKey, formMappingId);
            if (map != null) {
                m = new JSONObject(map);
            }

            // The mapping is deleted before the displays are scanned. It is only saved again below
            // if at least one display path remains in it.
            if (contextServerFormMappingService.deleteFormMapping(siteKey, formMappingId)) {
                logger.debug("MAPPING DELETED");
            } else {
                logger.debug("MAPPING NOT DELETED");
            }

            // on va chercher les display
            String query = "SELECT formDisplay.* FROM ['fcnt:formDisplay'] as formDisplay where isdescendantnode(formDisplay, ['/sites/" + siteKey + "']) and formDisplay.['referenceForm'] = '" + form.getIdentifier() + "'";
            Query q = form.getSession().getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
            QueryResult queryResult = q.execute();
            NodeIterator nodes = queryResult.getNodes();
            while (nodes.hasNext()) {
                JCRNodeWrapper display = (JCRNodeWrapper) nodes.next();

                // on "force" la récupération du "parentPath" du site pour le template associé au node formDisplay
                String pagePath = resolveParentPath(display);

                // updated is overwritten on each pass. If the query returns no display, it stays
                // null and the mapping stays deleted.
                updated = updateMappingOnDelete(m, pagePath);
                m = updated;
            }

            // en fonction de la mise à jour on sauvegarde.
            // On ne supprime pas le node de cette façon si le mapping est !=null c'est qu'on a au moins 1 "formDisplay" associé
            // donc on le conserve et on met à jour.
            if (updated != null) {
                if (contextServerFormMappingService.saveFormMapping(siteKey, updated.toString())) {
                    logger.debug("MAPPING UPDATED ON DELETE");
                } else {
                    logger.debug("MAPPING NOT UPDATED ON DELETED");
                }
                logger.debug(updated.toString());
            }
        }
    }


    /**
     * Example: siteKey "mysite" and formName "contact" give "FF-form-mapping_mysite_contact". The
     * same id is used for lookup, save and delete, so all four events must build it identically.
     */
    private String getFormMappingId(String siteKey, String formName) {
        return "FF-form-mapping_" + siteKey + "_" + formName;
    }

    /**
     * Example: "my-contact-form" becomes "ffmycontactform". Only hyphens are removed.
     */
    private String getFormHtmlName(String formName) {
        return "ff" + formName.replaceAll("-", "");
    }

    private JSONObject buildSourceEventCondition(String path) throws JSONException {
        return new JSONObject("{\"parameterValues\":{\"path\":\"" + path + "\"},\"type\":\"sourceEventPropertyCondition\"}");
    }

    /**
     * @param prefills les prefill du form
     * @param mapping  mapping en cours de création
     */
    private void addActionToMapping(NodeIterator prefills, JSONObject mapping) throws JSONException, RepositoryException {
        // The actions array is replaced, not appended to, so an updated mapping holds only the
        // current prefills.
        mapping.put("actions", new JSONArray());
        while (prefills.hasNext()) {
            JCRNodeWrapper prefill = (JCRNodeWrapper) prefills.next();
            // dataKey holds a JSON object, and its "itemId" gives the MF model field. The form
            // field name is the name of the nearest fcmix:definition ancestor.
            JSONObject dataKey = new JSONObject(prefill.getProperty("dataKey").getString());

            JCRNodeWrapper elNode = JCRContentUtils.getParentOfType(prefill, "fcmix:definition");
            JSONObject action = getAction(dataKey.getString("itemId"), elNode.getName());
            mapping.getJSONArray("actions").put(action);
        }
    }

    /**
     * @param mfFieldName   nom du champ dans le modele MF
     * @param formFieldName nom du champ dans le formulaire
     * @return l'object JSONObject contenant l'action
     */
    private JSONObject getAction(String mfFieldName, String formFieldName) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "setPropertyAction");

        JSONObject obj2 = new JSONObject();
        obj2.put("setPropertyName", "properties(" + mfFieldName + ")");
        obj2.put("setPropertyStrategy", "alwaysSet");
        obj2.put("setPropertyValue", "eventProperty::properties(" + formFieldName + ")");

        obj.put("parameterValues", obj2);

        return obj;
    }

    /**
     * @param formMappingId     Id du mapping
     * @param formDisplayableName nom à afficher du mapping
     * @param siteKey           id du site
     * @param pagePath          path du template
     * @param formHtmlName      nom du formulaire dans le formbuilder
     * @return l'objet JSON contenant le mapping
     */
    private JSONObject getMappingObject(String formMappingId, String formDisplayableName, String siteKey, String pagePath, String formHtmlName) throws JSONException {
        JSONObject metadata = new JSONObject();
        metadata.put("id", formMappingId);
        metadata.put("scope", siteKey);
        metadata.put("name", formDisplayableName);
        metadata.put("description", "Form Factory auto mapping");
        metadata.put("systemTags", new JSONArray(new String[]{"formMappingRule"}));

        // The condition needs the form event AND one of the page paths. The "or" list starts with
        // this single path and is grown by updateMapping.
        JSONObject condition = new JSONObject("{\"type\":\"booleanCondition\",\"parameterValues\":{\"operator\":\"and\",\"subConditions\":[{\"parameterValues\":{\"formId\":\"" + formHtmlName + "\"},\"type\":\"formEventCondition\"},{\"parameterValues\":{\"operator\":\"or\",\"subConditions\":[{\"parameterValues\":{\"path\":\"" + pagePath + "\"},\"type\":\"sourceEventPropertyCondition\"}]},\"type\":\"booleanCondition\"}]}}");

        JSONArray actions = new JSONArray();

        JSONObject obj = new JSONObject();
        obj.put("metadata", metadata);
        // All mappings built here get priority -1.
        obj.put("priority", -1);
        obj.put("condition", condition);
        obj.put("actions", actions);

        return obj;
    }

    private JSONObject updateMapping(JSONObject obj, String path) throws JSONException {
        // Index 1 of the outer subConditions is the "or" booleanCondition built by
        // getMappingObject, and index 0 is the formEventCondition. A stored mapping with any other
        // layout throws JSONException here.
        JSONArray a = obj.getJSONObject("condition").getJSONObject("parameterValues").getJSONArray("subConditions").getJSONObject(1).getJSONObject("parameterValues").getJSONArray("subConditions");

        // mise-à-jour du tableau avec les paths utilisé
        boolean exists = false;
        for (int i = 0; i < a.length(); i++) {
            // Duplicates are avoided by comparing exact path strings, so the same page is listed
            // only once.
            if (a.getJSONObject(i).getJSONObject("parameterValues").has("path")) {
                String p = a.getJSONObject(i).getJSONObject("parameterValues").getString("path");
                if (path.equals(p)) {
                    exists = true;
                }
            }
        }

        // on ajoute le path seulement s'il n'existe pas
        if (!exists) {
            a.put(buildSourceEventCondition(path));
        }

        return obj;
    }

    /**
     * Returns null when obj is null or when no path other than the given one remains. Callers
     * treat null as "delete the mapping". Otherwise obj itself is changed in place and returned.
     */
    private JSONObject updateMappingOnDelete(JSONObject obj, String path) throws JSONException {
        if (obj == null) {
            return null;
        }

        JSONObject subHolder = obj.getJSONObject("condition").getJSONObject("parameterValues").getJSONArray("subConditions").getJSONObject(1).getJSONObject("parameterValues");
        JSONArray a = subHolder.getJSONArray("subConditions");

        // mise-à-jour du tableau avec les paths utilisé en ignorant le node
        // à supprimer
        JSONArray newArray = new JSONArray();
        // Entries are rebuilt from their path only, so entries without a "path" key are dropped.
        // Path matching is by exact string.
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getJSONObject("parameterValues").has("path")) {
                String p = a.getJSONObject(i).getJSONObject("parameterValues").getString("path");
                if (!path.equals(p)) {
                    newArray.put(buildSourceEventCondition(p));
                }

            }
        }

        // si le nouveau tableau est vide c'est que le node est le seul à utiliser ce mapping.
        // donc on retourne nul pour supprimer le node
        if (newArray.length() == 0) {
            return null;
        }

        // This write changes the caller's object. In removeMFMappingOnFormDeletion, removals
        // therefore add up across displays on the same m.
        subHolder.put("subConditions", newArray);

        return obj;
    }

    public void setContextServerFormMappingService(ContextServerFormMappingService contextServerFormMappingService) {
        this.contextServerFormMappingService = contextServerFormMappingService;
    }

    public void setContextServerService(ContextServerService contextServerService) {
        this.contextServerService = contextServerService;
    }


    public static MFMapping getInstance() {
        return instance;
    }

    /**
     * Starts from the enclosing jnt:page path. It then collects the node types from j:applyOn of
     * default content templates in the site's modules, leaving out the settings templates. It
     * walks up from the display's parent to the first ancestor of one of those types and falls
     * back to the page path if none is found.
     */
    private String resolveParentPath(JCRNodeWrapper formDisplay) throws RepositoryException {
        String pagePath = JCRContentUtils.getParentOfType(formDisplay, "jnt:page").getPath();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM [jnt:contentTemplate] AS contentTemplate WHERE");
        Set<String> installedModules = formDisplay.getResolveSite().getInstalledModulesWithAllDependencies();
        boolean isFirst = true;
        for (String module : installedModules) {
            if (!isFirst) {
                query.append(" OR");
            } else {
                isFirst = false;
            }
            // The first module adds no leading OR, giving for example "WHERE isdescendantnode(...)
            // OR isdescendantnode(...)".
            query.append(" isdescendantnode(contentTemplate, ['/modules/").append(module).append("'])");
        }
        Query q = formDisplay.getSession().getWorkspace().getQueryManager().createQuery(query.toString(), "JCR-SQL2");
        QueryResult queryResult = q.execute();
        NodeIterator contentTemplates = queryResult.getNodes();
        Set<String> applyOn = new HashSet<>();
        while (contentTemplates.hasNext()) {
            JCRNodeWrapper contentTemplate = (JCRNodeWrapper) contentTemplates.nextNode();
            if (contentTemplate.hasProperty("j:applyOn") && contentTemplate.hasProperty("j:defaultTemplate") && contentTemplate.getProperty("j:defaultTemplate").getBoolean() && !contentTemplate.getPath().contains("site-settings-base") && !contentTemplate.getPath().contains("server-settings-base")) {
                for (JCRValueWrapper value : contentTemplate.getProperty("j:applyOn").getValues()) {
                    applyOn.add(value.getString());
                }
            }
        }
        JCRNodeWrapper parent = formDisplay.getParent();
        // The direct parent is always tested. The walk stops on reaching the page, so the page
        // itself is tested only when it is the direct parent.
        do {
            if (JCRContentUtils.isNodeType(parent, applyOn)) {
                pagePath = parent.getPath();
                break;
            }
            parent = parent.getPath().equals(pagePath) ? parent : parent.getParent();
        } while (!parent.getPath().equals(pagePath));
        return pagePath;
    }
}
