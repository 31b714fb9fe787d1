package org.selveno.modules.formfactory.api.impl.builder;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Transliterator;

import java.io.IOException;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.formfactory.formserialization.NodeToFormUtils;
import org.selveno.modules.formfactory.formserialization.models.Form;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for form creation.
 */
public class CreateForm extends AbstractFormWriterResource {

    private final static Logger logger = LoggerFactory.getLogger(CreateForm.class);

    public CreateForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * Check if the expectedFormName is already taken performing a search query.
     * A JSONObject with 2 properties:
     * - available: a boolean to know if the form name is already taken
     * - expectedFormName: the node name computed from the given form name
     *
     * @param language            The language in which the form is built (and not necessarily language chosen for the site)
     * @param data                from the request, is awaited: {
     *                            siteIdentifier: <form's site identifier>,
     *                            formName: <expected form name>
     *                            }
     * @return a JSONObject with 2 properties: "available" and "expectedFormName"
     */
    public JSONObject checkIfFormNameExists(String language, String data) throws RepositoryException, JSONException {
        JSONObject jsonObject = new JSONObject(data);
        JSONObject jsonAnswer = new JSONObject();

        if (!jsonObject.has("formName") || !jsonObject.has("siteIdentifier")) {
            throw new JSONException("JSON is missing either formName and/or siteIdentifier");
        }
        // formIdentifier is optional; when set, the form being edited may keep its own name.
        String currentFormIdentifier = null;
        if (jsonObject.has("formIdentifier")) {
            currentFormIdentifier = jsonObject.getString("formIdentifier");
        }

        // getting form name
        String sourceName = jsonObject.get("formName").toString();
        String formName = JCRContentUtils.generateNodeName(sourceName);
        if (formName.equals("untitled")) {
            // When generateNodeName gives "untitled", the source is transliterated to Latin using
            // the Unicode block of its first code point and converted again.
            try {
                formName = JCRContentUtils.generateNodeName(Transliterator.getInstance(
                        UCharacter.UnicodeBlock.of(sourceName.codePointAt(0)) + "-Latin")
                        .transliterate(sourceName));
            } catch (Exception e) {
                formName = "untitled";
            }
        }
        String siteIdentifier = jsonObject.get("siteIdentifier").toString();
        // Permission is checked on the site before any of its nodes are read.
        hasEditorPermission(language, siteIdentifier);
        // getting jcr session and current site
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper siteNode = session.getNodeByIdentifier(siteIdentifier);

        // formName will be considered available by default
        boolean nameAvailable = true;

        // an untitled name is always considered available
        // other names are checked for availability
        if (!formName.equals("untitled")) {
            // query creation to get all forms nodes of currentSite
            String query = "SELECT * FROM [fcnt:form] AS result WHERE ISDESCENDANTNODE(result, '/sites/" + siteNode.getName() + "/formFactory/forms')";
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query q = qm.createQuery(query, Query.JCR_SQL2);
            QueryResult result = q.execute();
            NodeIterator ni = result.getNodes();
            // go through each form nodes of the site to check if formName is taken
            while (ni.hasNext()) {
                JCRNodeWrapper currentNode = (JCRNodeWrapper) ni.next();
                // Names are compared as generated node names, e.g. two titles that map to the same
                // node name count as a clash.
                if (currentNode.getName().equals(formName)) {
                    if (StringUtils.isNotEmpty(currentFormIdentifier)) {
                        if (!currentNode.getIdentifier().equals(currentFormIdentifier)) {
                            //the node Name is already taken by another form, it can't be used
                            nameAvailable = false;
                            break;
                        }
                    } else {
                        nameAvailable = false;
                        break;
                    }
                }
            }
        } else {
            formName = JCRContentUtils.findAvailableNodeName(siteNode.getNode("formFactory").getNode("forms"), "formfactoryform");
            nameAvailable = true;
        }

        // The answer always carries the computed name, so the caller sees what node name would be
        // used.
        jsonAnswer.put("available", nameAvailable);
        jsonAnswer.put("expectedFormName", formName);
        return jsonAnswer;
    }

    /**
     * Creates a new Form.
     *
     * @param language:       The language in which the form is built (and not the language chosen for the site)
     * @param siteIdentifier: site in which the form is built
     * @param serializedForm: serialized form model, a String sent from the front end
     * @return the newly persisted form
     */
    public Form performCreation(String language,
                                String siteIdentifier,
                                String serializedForm) throws RepositoryException, IOException {

        if(logger.isDebugEnabled()){
            logger.debug("Form creation started");
        }
        // Permission is checked before the JSON is parsed or the site is read.
        hasEditorPermission(language, siteIdentifier);
        JCRSessionWrapper defaultSession = getDefaultSession(language);
        // de-serialize form from JSON representation
        Form newForm = extractFormFromJSON(serializedForm);
        JCRSiteNode siteNode = (JCRSiteNode) defaultSession.getNodeByIdentifier(siteIdentifier);
        // The formFactory node must have a "forms" child, otherwise getNode throws
        // PathNotFoundException.
        JCRNodeWrapper formJCRNode = writeFormToJCRNode(newForm, defaultSession,
                getFormFactoryNode(defaultSession, siteNode).getNode("forms"));

        // serialized form that will be returned as a Response
        return NodeToFormUtils.getForm(formJCRNode, siteNode);
    }


}
