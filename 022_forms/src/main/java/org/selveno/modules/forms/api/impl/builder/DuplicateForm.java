/*
 * Copies an existing form node into a site's forms folder under a new name and returns the copy as
 * builder JSON. Editor permission is checked on both the source form and the target site, and the
 * request body must name that site and the new title. The form node is created fresh with a few
 * chosen properties and the source's mixins, then saved. Only after that save are its child
 * subtrees copied through the workspace. Title and description are then written for each other
 * language the source has translation nodes for, each through a session bound to that locale.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.ws.rs.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.formserialization.NodeToFormUtils;
import org.selveno.modules.forms.formserialization.models.Form;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRWorkspaceWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.utils.LanguageCodeConverters;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateForm extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(DuplicateForm.class);

    public DuplicateForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate,logger);
    }

    /**
     * Method to duplicate an existing form
     *
     * @param formIdentifier
     * @param language
     * @param data
     * @return the json of the newly created form
     * @throws JSONException
     * @throws RepositoryException
     */
    public String performFormDuplication(String formIdentifier, String language, String data) throws JSONException, RepositoryException {
        // Editor permission is checked here on the source form and again below on the target site,
        // both before any node is created.
        hasEditorPermission(language, formIdentifier);
        JSONObject jsonObject = new JSONObject(data);
        // Both keys are required, so a missing key is rejected with a 400 before the repository is
        // touched; for example {"siteIdentifier":"x"} alone fails here.
        if (!jsonObject.has("siteIdentifier") || !jsonObject.has("formName")) {
            throw new BadRequestException();
        }

        // toString then trim means a non-string value such as a number is accepted in its text
        // form, and a value of only spaces becomes empty and is rejected just below.
        String siteIdentifier = jsonObject.get("siteIdentifier").toString().trim();
        if (StringUtils.isEmpty(siteIdentifier)) {
            throw new BadRequestException();
        }
        hasEditorPermission(language, siteIdentifier);

        // The trimmed name becomes the title in every language and, through generateNodeName, the
        // basis of the new node's name.
        String formName = jsonObject.get("formName").toString().trim();
        if (StringUtils.isEmpty(formName)) {
            throw new BadRequestException();
        }

        // This session is bound to the request language; its locale is the one the translation
        // loop skips, because its title and description are set directly below.
        JCRSessionWrapper session = getDefaultSession(language);

        // Get JCR data we need
        JCRSiteNode siteNode = (JCRSiteNode) session.getNodeByIdentifier(siteIdentifier);
        // Child nodes are later copied through this workspace, and a JCR workspace copy works on
        // saved state, which is why the new form is saved before the copy loop.
        JCRWorkspaceWrapper workspaceWrapper = session.getWorkspace();
        // The target folder is found at a fixed relative path under the site node.
        JCRNodeWrapper formsFolderNode = session.getNode(siteNode.getPath() + "/formFactory/forms");
        JCRNodeWrapper nodeToClone = session.getNodeByIdentifier(formIdentifier);

        // Create the new form (without sub-nodes) to the desired location with provided properties
        JCRNodeWrapper newFormNode = formsFolderNode.addNode(JCRContentUtils.generateNodeName(formName), "fcnt:form");
        // The building language is the request language, not the source form's.
        newFormNode.setProperty("buildingLang", language);
        newFormNode.setProperty("jcr:title", formName);
        // Optional properties are copied only when the source has them, read in the request
        // language.
        if (nodeToClone.hasProperty("cssClass")) {
            newFormNode.setProperty("cssClass", nodeToClone.getProperty("cssClass").getString());
        }
        if (nodeToClone.hasProperty("jcr:description")) {
            newFormNode.setProperty("jcr:description", nodeToClone.getProperty("jcr:description").getString());
        }

        // Add same mixin node type to the new form as the one being cloned
        List<ExtendedNodeType> mixinNodeTypes = new LinkedList<>();
        mixinNodeTypes.addAll(Arrays.asList(nodeToClone.getMixinNodeTypes()));
        for (ExtendedNodeType extendedNodeType : nodeToClone.getMixinNodeTypes()) {
            // The mixin is added before its properties are set, since those properties are defined
            // by that mixin.
            newFormNode.addMixin(extendedNodeType.getName());
            for (ExtendedPropertyDefinition pd : extendedNodeType.getPropertyDefinitions()) {
                // duplicate all properties defined by the mixin
                String propertyName = pd.getName();
                // Only properties present on the source are copied; getValue carries the value
                // with its type.
                if (nodeToClone.hasProperty(propertyName)) {
                    newFormNode.setProperty(pd.getName(), nodeToClone.getProperty(pd.getName()).getValue());
                }
            }
        }

        // Save the new Form node to start copying its sub nodes
        session.save();

        // Copy the sub nodes as they are in the source form
        JCRNodeIteratorWrapper niw=nodeToClone.getNodes();
        // Each direct child of the source is copied, with its whole subtree, to a child of the
        // same name under the new form, and saved after each copy.
        while (niw.hasNext()) {
            JCRNodeWrapper subNodeToClone = (JCRNodeWrapper) niw.next();
            workspaceWrapper.copy(subNodeToClone.getPath(), newFormNode.getPath() + "/" + subNodeToClone.getName());
            session.save();
        }

        // Now update properties for all other languages
        NodeIterator ni = nodeToClone.getI18Ns();
        // One node per stored translation; the one whose language matches the session locale is
        // skipped, since it was handled when the node was created.
        while (ni.hasNext()) {
            Node nodeI18n = ni.nextNode();
            // The jcr:language code is turned into a Locale so it can be compared with the
            // session's locale.
            Locale currentLocale = LanguageCodeConverters.languageCodeToLocale(nodeI18n.getProperty("jcr:language").getString());
            if (!currentLocale.equals(session.getLocale())) {

                // Add properties if they exist in their locale objects
                JCRSessionWrapper localeSession = getDefaultSession(currentLocale.toString());
                // Both nodes are reloaded by identifier in the locale session so the title and
                // description are written in that language.
                JCRNodeWrapper nodeToCloneAsLocale = localeSession.getNodeByIdentifier(nodeToClone.getIdentifier());
                JCRNodeWrapper newFormNodeAsLocale = localeSession.getNodeByIdentifier(newFormNode.getIdentifier());
                newFormNodeAsLocale.setProperty("jcr:title", formName);
                if (nodeToCloneAsLocale.hasProperty("jcr:description")) {
                    newFormNodeAsLocale.setProperty("jcr:description", nodeToCloneAsLocale.getProperty("jcr:description").getString());
                }

                // save the change
                localeSession.save();

            }
        }

        // Create a Form object with the new node
        JCRNodeWrapper formJCRNode = session.getNodeByIdentifier(newFormNode.getIdentifier());

        // The new node is reread by identifier and its nearest jnt:virtualsite ancestor found to
        // build the Form model.
        final Form newForm = NodeToFormUtils.getFormForBuilder(formJCRNode,
                (JCRSiteNode) JCRContentUtils.getParentOfType(formJCRNode, "jnt:virtualsite"));

        // Return the json object
        return newForm.getJson();

    }

}
