/*
 * Builds a JSON listing of the forms stored under a site's formFactory/forms folder, as seen in
 * one language. addFormsToList runs one JCR-SQL2 query for the form nodes and fills one Form per
 * node from its properties, permissions, publication status and workflow. It calls three private
 * helpers: one for the effective modified date, one for the publish workflow name and one to check
 * whether any step is translated. The two services passed to the constructor serve every call,
 * while the session and language come with each call. Each form costs one extra query, for the
 * newest date among its descendants.
 */
package org.selveno.modules.formfactory.formserialization.library;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;

import org.selveno.modules.formfactory.formserialization.library.models.Form;
import org.selveno.modules.formfactory.formserialization.library.models.FormsList;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.workflow.WorkflowDefinition;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.taglibs.jcr.node.JCRTagUtils;
import org.selveno.taglibs.workflow.WorkflowFunctions;
import org.joda.time.DateTime;

public class JCRFormsListWrapper {

    private WorkflowService workflowService;
    private JCRPublicationService publicationService;


    public JCRFormsListWrapper(WorkflowService workflowService, JCRPublicationService publicationService) {
        this.workflowService = workflowService;
        this.publicationService = publicationService;
    }

    /**
     * siteId must be a node identifier readable in this session, and language a locale string such
     * as "en". The result is the JSON of a FormsList holding every form found, in query order,
     * with an empty list when the folder holds no forms.
     */
    public String addFormsToList(JCRSessionWrapper session, String siteId, String language) throws RepositoryException {
        String sitePath = session.getNodeByIdentifier(siteId).getPath();

        StringBuilder query = new StringBuilder(
                "SELECT * FROM [fcnt:form] AS result WHERE ISDESCENDANTNODE(result, '");
        query.append(sitePath);
        query.append("/formFactory/forms')");
        // Descending jcr:lastModified puts the most recently saved form nodes first, though the
        // modified value shown for a form may come from a later descendant.
        query.append(" ORDER BY [jcr:lastModified] DESC");
        final QueryManager qm = session.getWorkspace().getQueryManager();
        final Query q = qm.createQuery(query.toString(), Query.JCR_SQL2);
        final QueryResult result = q.execute();
        final NodeIterator ni = result.getNodes();
        List<Form> formList = new ArrayList<>();

        while (ni.hasNext()) {
            final JCRNodeWrapper formNode = (JCRNodeWrapper) ni.next();
            Form form = new Form();
            form.setJcrId(formNode.getIdentifier());
            form.setJcrPath(formNode.getPath());
            // Unlike jcr:description, buildingLang is read with no hasProperty check, so every
            // form node is expected to carry it.
            form.setBuildLanguage(formNode.getProperty("buildingLang").getString());
            setGoodLastModifiedDate(formNode, form, qm);
            form.setFormName(formNode.getDisplayableName());
            if (formNode.hasProperty("jcr:description")) {
                form.setFormDescription(formNode.getProperty("jcr:description").getString());
            }
            // The publication status is requested for the given language alone, passed as a
            // one-element set.
            Set<String> languageSet = new HashSet<>();
            languageSet.add(language);
            int publicationStatus = publicationService.getStatus(formNode, formNode.getSession(), languageSet);
            // status 4 means the form has never been published
            form.setPublished(publicationStatus != 4);
            form.setHasPublishPermission(formNode.hasPermission("publish"));
            form.setHasAllDefaultPermission(formNode.hasPermission("jcr:all_default"));
            form.setMarkedForRemoval(formNode.isNodeType("jmix:markedForDeletion"));
            // True only when at least one fcnt:step child of the form has i18n content in the
            // requested language.
            form.setCanDuplicateAsTemplate(actionExistsForLocale(formNode, language));
            form.setHasPublicationWorkflow(WorkflowFunctions.hasActivePublicationWorkflow(formNode));
            form.setNeedPublication(JCRTagUtils.needPublication(formNode, language, false, true, true));
            form.setAvailableWorkflows(getAvailableWorkflows(formNode, language));
            form.setPublicationStatus(publicationStatus);
            // Locales are stored as Locale.toString() values, e.g. "en" or "en_US".
            List<Locale> existingFormLocales = formNode.getExistingLocales();
            List<String> existingLocales = new ArrayList<>();

            for (Locale locale : existingFormLocales) {
                existingLocales.add(locale.toString());
            }

            form.setExistingLanguages(existingLocales);
            formList.add(form);
        }

        FormsList list = new FormsList();
        list.setFormlist(formList);
        return list.getJson();
    }

    /**
     * Sets form.modified to the later of the form's own jcr:lastModified and the newest
     * jcr:lastModified among its jnt:content descendants, so edits below the form show on it.
     * Example: form 10:00 and newest descendant 11:30 gives 11:30; form 12:00 and descendant 11:30
     * gives 12:00; with no descendants the form's own date is used.
     */
    private void setGoodLastModifiedDate(JCRNodeWrapper formNode, Form form, QueryManager qm) throws RepositoryException {
        final DateTime formModificationDate = new DateTime(formNode.getProperty("jcr:lastModified").getString());
        DateTime formChildModificationDate = null;
        Query dateQuery = qm.createQuery(new StringBuilder().append("select [").
                append("jcr:lastModified").append("] from [jnt:content] ").append(" where isdescendantnode('").
                append((formNode).getPath()).append("')").append(" order by ").append("[").
                append("jcr:lastModified").append("] desc").
                toString(), Query.JCR_SQL2);
        // With the descending order, a limit of one fetches only the newest descendant date.
        dateQuery.setLimit(1L);
        RowIterator rows = dateQuery.execute().getRows();
        if (rows.hasNext()) {
            formChildModificationDate = new DateTime(rows.nextRow().getValue("jcr:lastModified").getString());
        }
        // On equal dates the descendant's value is taken; both denote the same instant.
        if (formChildModificationDate != null && !formModificationDate.isAfter(formChildModificationDate)) {
            form.setModified(formChildModificationDate.toString());
        } else {
            form.setModified(formModificationDate.toString());
        }
    }

    /**
     * Returns an empty list, or one entry holding the display name of the publish workflow the
     * service offers for this node and locale.
     */
    private List<String> getAvailableWorkflows(JCRNodeWrapper form, String language) throws RepositoryException {
        List<String> workflows = new ArrayList<>();
        WorkflowDefinition workflowForAction = this.workflowService.getPossibleWorkflowForType(form, true, "publish", new Locale(language));

        if (workflowForAction != null) {
            workflows.add(workflowForAction.getDisplayName());
        }
        return workflows;
    }

    /**
     * Returns at the first fcnt:step node that has i18n content in the locale, and returns false
     * when the form has no such steps.
     */
    private boolean actionExistsForLocale(JCRNodeWrapper form, String language) throws RepositoryException {
        Locale locale = new Locale(language);
        List<JCRNodeWrapper> availableSteps = JCRContentUtils.getChildrenOfType(form, "fcnt:step");
        for (JCRNodeWrapper act : availableSteps) {
            if (act.hasI18N(locale)) {
                return true;
            }
        }
        return false;
    }
}
