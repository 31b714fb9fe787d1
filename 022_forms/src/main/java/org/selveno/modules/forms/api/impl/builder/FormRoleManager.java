/*
 * Grants and revokes per-form roles for a list of principals, then mirrors the form's ACL onto its
 * results node. Each public grant or revoke method first runs a permission check. grantRoles or
 * revokeRoles then loads the form by identifier and its site into the currentForm and currentSite
 * fields, changes ACEs in the default session, saves, and calls updateResultsNode. That step finds
 * the fcnt:formResults node in the live workspace and runs updateACLs, which replaces the results
 * node's ACL children with copies of the form's. Every grant or revoke overwrites the two fields,
 * and the later steps of that same call read them.
 */
package org.selveno.modules.forms.api.impl.builder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;

import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.modules.forms.api.impl.live.FormSubmission;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormRoleManager extends AbstractResource {
    private static final Logger logger = LoggerFactory.getLogger(FormRoleManager.class);
    public static final String PRINCIPAL_OBJECT_KEY = "principals";
    /**
     * Roles come in pairs: the editor and results-viewer roles are placed on the site node, and
     * the two accessor roles are placed on the form node itself.
     */
    public static final String SINGLE_FORM_ACCESSOR_ROLE = "single-form-accessor";
    public static final String SINGLE_FORM_RESULTS_ACCESSOR_ROLE = "single-form-results-accessor";
    private static final String SINGLE_FORM_EDITOR_ROLE = "single-form-editor";
    private static final String SINGLE_FORM_RESULTS_VIEWER_ROLE = "single-form-results-viewer";
    private static final String ACCESS_CONTROLLED = "jmix:accessControlled";
    private static final String ACL_NODE = "j:acl";
    private static final String J_ROLES = "j:roles";
    /**
     * Set by assignCurrentNodes. currentSite is the node at /sites/ followed by the site key of
     * the form's path.
     */
    private JCRNodeWrapper currentForm;
    private JCRNodeWrapper currentSite;

    public FormRoleManager(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    /**
     * Grant editor rights to users on a form
     *
     * @param listOfPrincipals A JSON array of principal names
     * @param formId           The jcrId of the form
     * @param language
     * @throws RepositoryException
     * @throws JSONException
     */
    public void grantEditRoles(JSONArray listOfPrincipals, String formId, String language) throws RepositoryException, JSONException {
        hasEditorPermission(language, formId);
        // Each principal gets the editor role on the site and the accessor role on this form.
        grantRoles(listOfPrincipals, formId, language, SINGLE_FORM_EDITOR_ROLE, SINGLE_FORM_ACCESSOR_ROLE);
    }

    /**
     * Grant results viewer rights to users on a form
     *
     * @param listOfPrincipals
     * @param formId
     * @param language
     * @throws RepositoryException
     * @throws JSONException
     */
    public void grantResultsRoles(JSONArray listOfPrincipals, String formId, String language) throws RepositoryException, JSONException {
        hasEditorOrResultsPermission(language, formId);
        grantRoles(listOfPrincipals, formId, language, SINGLE_FORM_RESULTS_VIEWER_ROLE, SINGLE_FORM_RESULTS_ACCESSOR_ROLE);
    }

    /**
     * Revoke editor rights on a form
     *
     * @param listOfPrincipals
     * @param formId
     * @param language
     * @throws RepositoryException
     * @throws JSONException
     */
    public void revokeEditRoles(JSONArray listOfPrincipals, String formId, String language) throws RepositoryException, JSONException {
        hasEditorPermission(language, formId);
        revokeRoles(listOfPrincipals, formId, language, SINGLE_FORM_EDITOR_ROLE, SINGLE_FORM_ACCESSOR_ROLE);
    }

    /**
     * Revoke results viewing rights on a form
     *
     * @param listOfPrincipals
     * @param formId
     * @param language
     * @throws RepositoryException
     * @throws JSONException
     */
    public void revokeResultsRoles(JSONArray listOfPrincipals, String formId, String language) throws RepositoryException, JSONException {
        hasEditorPermission(language, formId);
        revokeRoles(listOfPrincipals, formId, language, SINGLE_FORM_RESULTS_VIEWER_ROLE, SINGLE_FORM_RESULTS_ACCESSOR_ROLE);
    }

    /**
     * Copies each jnt:acl child of originalForm onto formResultsNode, replacing a child with the
     * same name, then saves the given session. The block holds the monitor of
     * FormSubmission.logger, so it runs one at a time with any other code that locks that same
     * object. The mixin is added before any ACL child is created under the node.
     */
    public static void updateACLs(JCRSessionWrapper session, JCRNodeWrapper formResultsNode, JCRNodeWrapper originalForm) throws RepositoryException {
        synchronized (FormSubmission.logger) {
            addAclMixinIfNeedBe(formResultsNode);
            List<JCRNodeWrapper> acls = JCRContentUtils.getChildrenOfType(originalForm, "jnt:acl");
            for (JCRNodeWrapper acl : acls) {
                // remove old acls and copy the newly generated ones
                copy(acl, formResultsNode);
            }
            session.save();
        }
    }

    /**
     * A node that is already of type jmix:accessControlled is left unchanged, so repeated calls
     * add the mixin at most once.
     */
    private static void addAclMixinIfNeedBe(JCRNodeWrapper node) throws RepositoryException {
        if (!JCRContentUtils.isNodeType(node, ACCESS_CONTROLLED)) {
            node.addMixin(ACCESS_CONTROLLED);
        }
    }

    /**
     * Recursively copies a node under copyTo with the same name and primary type, first removing
     * any existing child with that name so the copy replaces it. Only jnt:ace nodes get their
     * properties copied. jcr:primaryType is already set by addNode, and jcr:uuid is skipped so the
     * new node gets its own identifier. Recursion follows jnt:ace children only. Example: a j:acl
     * holding two ACEs becomes a fresh j:acl under copyTo holding those two ACEs with their other
     * properties.
     */
    private static void copy(JCRNodeWrapper copied, JCRNodeWrapper copyTo) throws RepositoryException {
        if (copyTo.hasNode(copied.getName())) {
            copyTo.getNode(copied.getName()).remove();
        }
        JCRNodeWrapper newNode = copyTo.addNode(copied.getName(), copied.getPrimaryNodeType().getName());
        if (copied.getPrimaryNodeType().getName().equals("jnt:ace")) {
            PropertyIterator props = copied.getProperties();
            while (props.hasNext()) {
                Property prop = props.nextProperty();
                if (!prop.getName().equals("jcr:primaryType") && !prop.getName().equals("jcr:uuid")) {
                    // Multi-valued properties are set from a Value array and single-valued ones
                    // from one Value, matching how JCR stores each kind.
                    if (prop.isMultiple()) {
                        newNode.setProperty(prop.getName(), prop.getValues());
                    } else {
                        newNode.setProperty(prop.getName(), prop.getValue());
                    }
                }
            }
        }

        for (JCRNodeWrapper child : JCRContentUtils.getChildrenOfType(copied, "jnt:ace")) {
            copy(child, newNode);
        }
    }

    /**
     * A null role means the matching node is not touched. The form gets the access-control mixin
     * before any grant, and the site node gets no such step. An empty principal array still saves
     * and refreshes the results node's ACL.
     */
    private void grantRoles(JSONArray listOfPrincipals, String formId, String language, String siteRole, String formRole) throws RepositoryException, JSONException {
        JCRSessionWrapper session = getDefaultSession(language);
        assignCurrentNodes(session, formId);
        addAclMixinIfNeedBe(currentForm);
        for (int i = 0; i < listOfPrincipals.length(); i++) {
            if (siteRole != null) {
                currentSite.grantRoles(listOfPrincipals.getString(i), Collections.singleton(siteRole));
            }
            if (formRole != null) {
                currentForm.grantRoles(listOfPrincipals.getString(i), Collections.singleton(formRole));
            }
        }
        // Saving first commits the new ACEs in the default workspace before updateResultsNode
        // copies the form's ACL to the live results node.
        session.save();
        updateResultsNode(formId, language);
    }

    /**
     * Removes formRole from each principal on the form. siteRole is removed from the site only
     * when at most one ACE under the site's forms gives that principal formRole. The count is
     * taken before this form's ACE changes, so it includes this form. Example: a principal with
     * the accessor role on forms A and B gets a count of 2 when revoked on A, keeps the site role,
     * and loses only the role on A.
     */
    private void revokeRoles(JSONArray listOfPrincipals, String formId, String language, String siteRole, String formRole) throws RepositoryException, JSONException {
        JCRSessionWrapper session = getDefaultSession(language);
        assignCurrentNodes(session, formId);
        for (int i = 0; i < listOfPrincipals.length(); i++) {
            // we only revoke the accessor form if the user doesn't have the role in another form
            if (siteRole != null && numberOfFormsAccessibleWithRole(session, listOfPrincipals.getString(i), formRole) <= 1) {
                revokeRole(currentSite, listOfPrincipals.getString(i), siteRole);
            }
            if (formRole != null) {
                revokeRole(currentForm, listOfPrincipals.getString(i), formRole);
            }
        }
        session.save();
        updateResultsNode(formId, language);
    }

    /**
     * Removes role from j:roles on every ACE in the node's j:acl whose j:principal equals
     * principal. A node without j:acl is left alone. An ACE whose list becomes empty is deleted.
     * Example: [single-form-editor, x] minus single-form-editor leaves [x], while
     * [single-form-editor] alone deletes the ACE. A value that cannot be read is logged and
     * dropped from the kept list.
     */
    private void revokeRole(JCRNodeWrapper node, String principal, String role) throws RepositoryException {
        if (!node.hasNode(ACL_NODE)) {
            return;
        }
        JCRNodeWrapper acls = node.getNode(ACL_NODE);
        List<JCRNodeWrapper> aces = JCRContentUtils.getChildrenOfType(acls, "jnt:ace").stream().filter(ace -> principal.equals(ace.getPropertyAsString("j:principal"))).collect(Collectors.toList());
        for (JCRNodeWrapper ace : aces) {
            if (!ace.hasProperty(J_ROLES)) {
                continue;
            }
            Value[] roles = Arrays.stream(ace.getProperty(J_ROLES).getValues()).filter(v -> {
                try {
                    return !role.equals(v.getString());
                } catch (javax.jcr.RepositoryException e) {
                    logger.error("Error reading value from j:roles", e);
                    return false;
                }
            }).toArray(Value[]::new);
            if (roles.length == 0) {
                ace.remove();
                continue;
            }
            ace.setProperty(J_ROLES, roles);
        }
    }

    /**
     * The site node is loaded at /sites/ followed by the key that JCRContentUtils.getSiteKey
     * returns for the form's path.
     */
    private void assignCurrentNodes(JCRSessionWrapper session, String formId) throws RepositoryException {
        currentForm = session.getNodeByIdentifier(formId);
        currentSite = session.getNode("/sites/" + JCRContentUtils.getSiteKey(currentForm.getPath()));
    }

    /**
     * Queries the live session for fcnt:formResults nodes whose parentForm equals formId and
     * updates the ACL of the first match only. If there is no match, nothing happens. The ACL
     * source is currentForm as loaded from the default session, so it includes the changes just
     * saved.
     */
    private void updateResultsNode(String formId, String language) throws RepositoryException {
        JCRSessionWrapper liveSession = getLiveSession(language);
        QueryManagerWrapper queryManager = liveSession.getWorkspace().getQueryManager();
        // single quotes are doubled to keep the form id a literal in JCR-SQL2
        Query q = queryManager.createQuery("SELECT * FROM [fcnt:formResults] AS child WHERE child.[parentForm] = '" + formId.replace("'", "''") + "'", "JCR-SQL2");
        NodeIterator ni = q.execute().getNodes();
        if (ni.hasNext()) {
            JCRNodeWrapper resultsForm = (JCRNodeWrapper) ni.nextNode();
            updateACLs(liveSession, resultsForm, currentForm);
        }
    }

    /**
     * Counts ACEs below the site's formFactory/forms folder whose principal matches and whose
     * j:roles include role. It counts ACEs, not forms, so two matching ACEs on one form add two. A
     * role value that cannot be read counts as no match.
     */
    private int numberOfFormsAccessibleWithRole(JCRSessionWrapper session, String principal, String role) throws RepositoryException {
        QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
        // single quotes are doubled to keep the principal a literal in JCR-SQL2
        Query q = queryManager.createQuery("SELECT * FROM [jnt:ace] as ace WHERE ISDESCENDANTNODE(ace, '" + currentSite.getPath() + "/formFactory/forms') AND ace.[j:principal] = '" + principal.replace("'", "''") + "'", "JCR-SQL2");
        NodeIterator ni = q.execute().getNodes();
        int count = 0;
        while (ni.hasNext()) {
            JCRNodeWrapper node = (JCRNodeWrapper) ni.nextNode();
            if (Arrays.stream(node.getProperty(J_ROLES).getValues()).anyMatch(v -> {
                try {
                    return role.equals(v.getString());
                } catch (javax.jcr.RepositoryException e) {
                    logger.error("Error reading value from j:roles", e);
                    return false;
                }
            })) {
                count++;
            }
        }
        return count;
    }
}
