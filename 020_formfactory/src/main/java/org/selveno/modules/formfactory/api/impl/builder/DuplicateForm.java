/*
 * Copies a form into a site's formFactory/forms folder as a new fcnt:form node named from the
 * requested title. After permission checks and JSON validation it works in a fixed order: own
 * properties and mixins, a save, a workspace copy of every child subtree, then per-language titles
 * and descriptions for each translation of the source. The result is reloaded and returned as the
 * form's JSON serialization.
 */
package org.selveno.modules.formfactory.api.impl.builder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.ws.rs.BadRequestException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.formfactory.api.impl.AbstractResource;
import org.selveno.modules.formfactory.formserialization.NodeToFormUtils;
import org.selveno.modules.formfactory.formserialization.models.Form;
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

/**
 * Resource for form duplication.
 */
public class DuplicateForm extends AbstractResource {

    private final static Logger logger = LoggerFactory.getLogger(DuplicateForm.class);

    public DuplicateForm(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * @param formIdentifier:  formIdentifier to be duplicated
     * @param formLanguage    : targeted form language
     * @param serializedParam : Must contain:
     *                        {
     *                        "siteIdentifier":<String>, destination site
     *                        "formName":<String> destination form title
     *                        }
     * @return the JSON representation of the duplicated form
     */
    public String performFormDuplication(String formIdentifier, String formLanguage, String serializedParam) throws JSONException, RepositoryException {
        // Permission is checked on the source form here and on the destination site further down,
        // so both must pass for a copy.
        hasEditorPermission(formLanguage, formIdentifier);
        JSONObject jsonObject = new JSONObject(serializedParam);
        // Both keys are required; blank values after trimming, such as "  ", are rejected the same
        // way below.
        if (!jsonObject.has("siteIdentifier") || !jsonObject.has("formName")) {
            throw new BadRequestException();
        }
        String siteIdentifier = jsonObject.get("siteIdentifier").toString().trim();
        if (StringUtils.isEmpty(siteIdentifier)) {
            throw new BadRequestException();
        }
        hasEditorPermission(formLanguage, siteIdentifier);

        String formName = jsonObject.get("formName").toString().trim();
        if (StringUtils.isEmpty(formName)) {
            throw new BadRequestException();
        }

        JCRSessionWrapper session = getDefaultSession(formLanguage);
        JCRSiteNode siteNode = (JCRSiteNode) session.getNodeByIdentifier(siteIdentifier);
        JCRWorkspaceWrapper workspaceWrapper = session.getWorkspace();
        // The destination site must already contain formFactory/forms; JCR getNode throws
        // PathNotFoundException otherwise.
        JCRNodeWrapper formsFolderNode = session.getNode(siteNode.getPath() + "/formFactory/forms");


        // get the node to be duplicated using its identifier
        JCRNodeWrapper nodeToClone = session.getNodeByIdentifier(formIdentifier);

        //create form node
        JCRNodeWrapper newFormNode = formsFolderNode.addNode(JCRContentUtils.generateNodeName(formName), "fcnt:form");
        newFormNode.setProperty("buildingLang", formLanguage);
        // The title keeps the trimmed formName as given, while the node name above is derived from
        // it by generateNodeName.
        newFormNode.setProperty("jcr:title", formName);


        // add style props
        if (nodeToClone.hasProperty("cssClass")) {
            // Only cssClass and jcr:description are copied from the source's own properties; other
            // properties come across only through the mixin loop below.
            newFormNode.setProperty("cssClass", nodeToClone.getProperty("cssClass").getString());
        }

        // add descriptions
        if (nodeToClone.hasProperty("jcr:description")) {
            newFormNode.setProperty("jcr:description", nodeToClone.getProperty("jcr:description").getString());
        }

        // add metadata version
        newFormNode.setProperty("formFactoryModelVersion", NodeToFormUtils.FORM_FACTORY_MODEL_VERSION);

        // copy mixins and their properties
        List<ExtendedNodeType> mixinNodeTypes = new LinkedList<ExtendedNodeType>();
        mixinNodeTypes.addAll(Arrays.asList(nodeToClone.getMixinNodeTypes()));
        for (ExtendedNodeType extendedNodeType : nodeToClone.getMixinNodeTypes()) {
            // Each mixin is added before its properties are set, and only properties the mixin
            // declares and the source actually has are copied.
            newFormNode.addMixin(extendedNodeType.getName());
            for (ExtendedPropertyDefinition pd : extendedNodeType.getPropertyDefinitions()) {
                String propertyName = pd.getName();
                if (nodeToClone.hasProperty(propertyName)) {
                    newFormNode.setProperty(pd.getName(), nodeToClone.getProperty(pd.getName()).getValue());
                }
            }
        }

        // The new node must be persisted before the loop, because Workspace.copy works on saved
        // workspace state and needs the destination parent to exist there.
        session.save();

        // walk through form subnodes and copy
        JCRNodeIteratorWrapper niw = nodeToClone.getNodes();

        while (niw.hasNext()) {
            JCRNodeWrapper subNodeToClone = (JCRNodeWrapper) niw.next();
            // Each child subtree is copied under the new form with its original name, one at a
            // time with a save after each.
            workspaceWrapper.copy(subNodeToClone.getPath(), newFormNode.getPath() + "/" + subNodeToClone.getName());
            session.save();
        }

        // check if i18n and copy them
        NodeIterator ni = nodeToClone.getI18Ns();

        while (ni.hasNext()) {
            Node nodeI18n = ni.nextNode();

            // The translation node's jcr:language, for example "fr", gives the locale whose
            // session is opened below.
            Locale currentLocale = LanguageCodeConverters.languageCodeToLocale(nodeI18n.getProperty("jcr:language").getString());
            // add title and description for each language
            if (!currentLocale.equals(session.getLocale())) {
                JCRSessionWrapper localeSession = getDefaultSession(currentLocale.toString());
                JCRNodeWrapper nodeToCloneAsLocale = localeSession.getNodeByIdentifier(nodeToClone.getIdentifier());
                JCRNodeWrapper newFormNodeAsLocale = localeSession.getNodeByIdentifier(newFormNode.getIdentifier());
                // Every other language gets the same formName as title rather than the source's
                // translated title; only the description is taken from the source in that
                // language.
                newFormNodeAsLocale.setProperty("jcr:title", formName);
                if (nodeToCloneAsLocale.hasProperty("jcr:description")) {
                    newFormNodeAsLocale.setProperty("jcr:description", nodeToCloneAsLocale.getProperty("jcr:description").getString());
                }
                localeSession.save();
            }
        }

        // return duplicated node json
        JCRNodeWrapper formJCRNode = session.getNodeByIdentifier(newFormNode.getIdentifier());
        // The site is found as the nearest jnt:virtualsite ancestor of the new node rather than
        // reusing siteNode.
        Form newForm = NodeToFormUtils.getForm(formJCRNode, (JCRSiteNode) JCRContentUtils.getParentOfType(formJCRNode, "jnt:virtualsite"));
        return newForm.getJson();
    }
}
