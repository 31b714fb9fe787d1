package org.selveno.modules.forms.formserialization.library;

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

import org.selveno.modules.forms.api.impl.builder.FormList;
import org.selveno.modules.forms.formserialization.library.models.Form;
import org.selveno.modules.forms.formserialization.library.models.FormsList;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.workflow.WorkflowDefinition;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.taglibs.workflow.WorkflowFunctions;
import org.joda.time.DateTime;

/**
 * Wrapper around FormList to handle JCR queries and permissions
 */
public class JCRFormsListWrapper {

    private JCRPublicationService publicationService;
    private FormList formListResource;

    private final int startIndex;
    private final int pageLength;
    private final int orderableColumn;
    private final int draw;
    private final String searchValue;
    private final String orderDirection;

    /**
     * Client-side column positions that map to a JCR sort property. Any other column index adds no
     * ORDER BY property.
     */
    private static final int NAME_COLUMN_INDEX = 2;
    private static final int MODIFIED_COLUMN_INDEX = 4;

    /**
     * Every Integer argument is unboxed into an int field, so passing null for any of them throws
     * NullPointerException.
     */
    public JCRFormsListWrapper(FormList formList, JCRPublicationService publicationService, Integer draw, Integer startIndex, Integer pageLength,
                               Integer orderableColumn, String orderDirection, String searchValue) {
        this.publicationService = publicationService;
        this.formListResource = formList;
        this.draw = draw;
        this.startIndex = startIndex;
        this.pageLength = pageLength;
        this.orderableColumn = orderableColumn;
        this.searchValue = searchValue;
        this.orderDirection = orderDirection;
    }

    /**
     * Fill the form list with all information needed on client side.
     * @return a String representing a jsonObject, containing informations about the form list and the form themselves.
     */
    public String addFormsToList(JCRSessionWrapper session, String siteId, String language) throws RepositoryException {
        // siteId is a node identifier. Forms are looked up only under that node's path.
        String sitePath = session.getNodeByIdentifier(siteId).getPath();
        NodeIterator ni = filteredNodes(session, sitePath);

        List<Form> formList = new ArrayList<>();

        // The iterator holds only the requested page. Forms that fail the access check are
        // skipped, so data can hold fewer than pageLength entries while recordsTotal still counts
        // them.
        while (ni.hasNext()) {
            JCRNodeWrapper formNode = (JCRNodeWrapper) ni.next();
            if (!formListResource.checkForFormAccessPermissionOnForm(formNode)) {
                continue;
            }
            Form form = new Form();
            form.setJcrId(formNode.getIdentifier());
            form.setJcrPath(formNode.getPath());

            form.setBuildLanguage(formNode.getProperty("buildingLang").getString());
            setGoodLastModifiedDate(formNode, form);
            form.setFormName(formNode.getDisplayableName());

            if (formNode.hasProperty("jcr:description")) {
                form.setFormDescription(formNode.getProperty("jcr:description").getString());
            }

            // getStatus takes a set of languages. Only the requested language is checked here.
            Set<String> languageSet = new HashSet<String>();
            languageSet.add(language);

            int publicationStatus = publicationService.getStatus(formNode, formNode.getSession(), languageSet);
            // status 4: never published
            form.setPublished(publicationStatus != 4);

            form.setHasPublishPermission(formNode.hasPermission("publish"));
            form.setHasAllDefaultPermission(formNode.hasPermission("jcr:all_default"));
            form.setMarkedForRemoval(formNode.isNodeType("jmix:markedForDeletion"));
            form.setCanDuplicateAsTemplate(actionExistsForLocale(formNode, language));
            form.setHasPublicationWorkflow(WorkflowFunctions.hasActivePublicationWorkflow(formNode));

            // Always false in this listing. The client gets the raw status below instead.
            form.setNeedPublication(false);
            form.setPublicationStatus(publicationStatus);

            List<Locale> existingFormLocales = formNode.getExistingLocales();
            List<String> existingLocales = new ArrayList<>();

            for (Locale locale : existingFormLocales) {
                existingLocales.add(locale.toString());
            }
            form.setExistingLanguages(existingLocales);

            formList.add(form);
        }

        FormsList list = new FormsList();
        list.setDraw(draw);
        // Counted by a separate query with the same search filter but no paging or permission
        // check. recordsFiltered therefore always equals recordsTotal.
        int totalRecords = datasetSize(session, sitePath);
        list.setRecordsTotal(totalRecords);
        list.setRecordsFiltered(totalRecords);
        list.setData(formList);

        return list.getJson();
    }

    /**
     * jcr:lastModified is read as a string and reparsed by Joda, so the output is an ISO-8601
     * timestamp with an offset.
     */
    private void setGoodLastModifiedDate(JCRNodeWrapper formNode, Form form) throws RepositoryException {
        DateTime formModificationDate = new DateTime(formNode.getProperty("jcr:lastModified").getString());
        form.setModified(formModificationDate.toString());
    }

    /**
     * Get the workflow associated to the form.
     *
     * @param form            the form to check workflows for
     * @param language        the current language in use
     * @param workflowService the service to get the workflow
     * @return the list of workflows to display as a list of string
     */
    public static List<String> getAvailableWorkflows(JCRNodeWrapper form, String language, WorkflowService workflowService) throws RepositoryException {
        List<String> workflows = new ArrayList<>();
        // Only the workflow for the "publish" action is looked up, so the list has zero or one
        // entry.
        WorkflowDefinition workflowForAction = workflowService.getPossibleWorkflowForType(form, true, "publish", new Locale(language));
        if (workflowForAction != null) {
            workflows.add(workflowForAction.getDisplayName());
        }
        return workflows;
    }


    /**
     * Get if a step of the form exists for the given locale.
     */
    private boolean actionExistsForLocale(JCRNodeWrapper form, String language) throws RepositoryException {
        Locale locale = new Locale(language);
        // Returns true as soon as one fcnt:step child has a translation for the locale. A form
        // with no steps gives false.
        List<JCRNodeWrapper> availableSteps = JCRContentUtils.getChildrenOfType(form, "fcnt:step");

        for (JCRNodeWrapper act : availableSteps) {
            if (act.hasI18N(locale)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the number of available forms.
     *
     * @param session the current session
     * @param sitePath to site nodes
     * @return the number of results
     */
    private int datasetSize(JCRSessionWrapper session, String sitePath) throws RepositoryException {
        StringBuilder query = new StringBuilder("SELECT");
        query.append(" count AS [rep:count(skipChecks=1)]");
        // ISCHILDNODE matches direct children only. For example, <site>/formFactory/forms/contact
        // matches, but nodes nested one level deeper do not.
        query.append(" FROM [fcnt:form] AS result WHERE ISCHILDNODE(result, '");
        query.append(sitePath);
        query.append("/formFactory/forms')");
        // Uses the same filter as filteredNodes, so the count and the page describe the same
        // result set.
        addSearch(query);

        QueryManager qm = session.getWorkspace().getQueryManager();
        Query q = qm.createQuery(query.toString(), Query.JCR_SQL2);

        QueryResult result = q.execute();
        // The single result row carries the count as a long, narrowed here to int.
        return Long.valueOf(result.getRows().nextRow().getValue("count").getLong()).intValue();
    }

    /**
     * Handle the requests parameters to get a filtered list of JcrNode.
     *
     * @param session the current session
     * @param sitePath to site nodes
     * @return the NodeIterator that will be used to get the list of forms
     */
    private NodeIterator filteredNodes(JCRSessionWrapper session, String sitePath) throws RepositoryException {
        StringBuilder query = new StringBuilder("SELECT");
        query.append(" * FROM [fcnt:form] AS result WHERE ISCHILDNODE(result, '");
        query.append(sitePath);
        query.append("/formFactory/forms')");
        addSearch(query);

        if (orderableColumn == NAME_COLUMN_INDEX) {
            query.append(" ORDER BY [jcr:title]");
        } else if (orderableColumn == MODIFIED_COLUMN_INDEX) {
            query.append(" ORDER BY [jcr:lastModified]");
        }
        if (orderableColumn == NAME_COLUMN_INDEX || orderableColumn == MODIFIED_COLUMN_INDEX) {
            query.append(" " + ("desc".equalsIgnoreCase(orderDirection) ? "DESC" : "ASC"));
        }

        QueryManager qm = session.getWorkspace().getQueryManager();
        Query q = qm.createQuery(query.toString(), Query.JCR_SQL2);

        // With startIndex 20 and pageLength 10, rows 21 to 30 are returned.
        q.setLimit(pageLength);
        q.setOffset(startIndex);

        QueryResult result = q.execute();
        return result.getNodes();
    }

    /**
     * Add the searchValue (if there is one) to the query passed in parameter.
     *
     * @param query that will be edited
     */
    private void addSearch(StringBuilder query) {
        // An empty string means no filter is applied.
        if (!"".equals(searchValue)) {
            // double quotes are escaped by doubling them inside the string literal
            String escapedSearch = searchValue.toLowerCase().replace("\"", "\"\"");
            // A match on either the title or the description, anywhere in the text, is enough.
            query.append(" AND (LOWER([jcr:title]) LIKE \"%" + escapedSearch + "%\"" +
                    " OR LOWER([jcr:description]) LIKE \"%" + escapedSearch + "%\")");
        }
    }
}
