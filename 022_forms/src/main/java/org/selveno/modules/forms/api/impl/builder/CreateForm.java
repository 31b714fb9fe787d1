package org.selveno.modules.forms.api.impl.builder;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Transliterator;

import java.io.IOException;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.forms.formserialization.NodeToFormUtils;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.settings.SettingsBean;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateForm extends AbstractFormWriterResource {

    private static final Logger logger = LoggerFactory.getLogger(CreateForm.class);

    public CreateForm(JCRTemplate jcrTemplate, SettingsBean settingsBean) {
        super(jcrTemplate, settingsBean, logger);
    }

    /**
     * Checks whether the requested form name is available in the site's forms folder.
     *
     * @param language
     * @param data
     * @return
     * @throws RepositoryException
     * @throws JSONException
     */
    public JSONObject checkIfFormNameExists(String language, String data) throws RepositoryException, JSONException {
        JSONObject jsonObject = new JSONObject(data);
        JSONObject jsonAnswer = new JSONObject();

        // Both keys are mandatory; formIdentifier is optional and switches the check to edit mode.
        if (!jsonObject.has("formName") || !jsonObject.has("siteIdentifier")) {
            throw new JSONException("JSON is missing either formName and/or siteIdentifier");
        }
        String currentFormIdentifier = null;
        // In form edition we should consider the current title available since it's the one of the edited form.
        // Concerned form is identified with it's identifier.
        if (jsonObject.has("formIdentifier")) {
            currentFormIdentifier = jsonObject.getString("formIdentifier");
        }
        String sourceName = jsonObject.get("formName").toString();
        String formName = JCRContentUtils.generateNodeName(sourceName);

        // Check generated name for non latin characters (managed by selveno).
        // If we have an untitled form, we also need to manually generate one.
        if(formName.equals("untitled")) {
            try {
                // The transliterator id is derived from the Unicode block of the first code point,
                // so mixed-script titles follow the first character's script. An empty title makes
                // codePointAt throw, which also ends in "untitled".
                formName = JCRContentUtils.generateNodeName(Transliterator.getInstance((UCharacter.UnicodeBlock.of(sourceName.codePointAt(0))) + "-Latin").transliterate(sourceName));
            } catch (Exception e) {
                formName = "untitled";
            }

        }
        String siteIdentifier = jsonObject.get("siteIdentifier").toString();

        // The JSON is parsed before this check, so malformed input is rejected before permissions
        // are evaluated.
        hasEditorPermission(language, siteIdentifier);
        JCRSessionWrapper session = getDefaultSession(language);
        JCRNodeWrapper siteNode = session.getNodeByIdentifier(siteIdentifier);

        boolean nameAvailable = true;
        // Untitled forms skip the duplicate search and are always reported available.
        if(!formName.equals("untitled")) {
            // Every form under the site's forms folder is returned; names are compared in Java
            // below, not in the query.
            String query = "SELECT * FROM [fcnt:form] AS result WHERE ISDESCENDANTNODE(result, '/sites/" + siteNode.getName() + "/formFactory/forms')";
            QueryManager qm = session.getWorkspace().getQueryManager();
            Query q = qm.createQuery(query, Query.JCR_SQL2);
            QueryResult result = q.execute();
            NodeIterator ni = result.getNodes();

            while (ni.hasNext()) {
                JCRNodeWrapper currentNode = (JCRNodeWrapper) ni.next();
                // A match only blocks the name when it is a different node from the form being
                // edited.
                if (currentNode.getName().equals(formName)) {
                    // We are in edit mode.
                    if (StringUtils.isNotEmpty(currentFormIdentifier)) {
                        //We have another node with the same name but it's not the one we are managing.
                        if (!currentNode.getIdentifier().equals(currentFormIdentifier)) {
                            nameAvailable = false;
                            break;
                        }
                    }
                    // We are in creation mode.
                    else {
                        nameAvailable = false;
                        break;
                    }
                }
            }
        } else {
            //generates untitled name if needed
            formName = JCRContentUtils.findAvailableNodeName(siteNode.getNode("formFactory").getNode("forms"), "formfactoryform");
            nameAvailable = true;
        }
        jsonAnswer.put("available", nameAvailable);
        // The expected name is the generated node name, not the raw title sent by the client.
        jsonAnswer.put("expectedFormName", formName);

        return jsonAnswer;
    }

    public Form performCreation(String language, String siteIdentifier, String data) throws RepositoryException, IOException {
        if(logger.isDebugEnabled()) {
            logger.debug("Form creation started");
        }

        hasEditorPermission(language, siteIdentifier);
        JCRSessionWrapper defaultSession = getDefaultSession(language);
        Form newForm = extractFormFromJSON(data);
        // The cast requires siteIdentifier to identify a site node.
        JCRSiteNode siteNode = (JCRSiteNode) defaultSession.getNodeByIdentifier(siteIdentifier);

        JCRNodeWrapper formJCRNode = writeFormToJCRNode(newForm, defaultSession, getFormFactoryNode(defaultSession,siteNode).getNode("forms"));

        return NodeToFormUtils.getFormForBuilder(formJCRNode, siteNode);

    }

}
