/*
 * Keeps a single shared holder of platform service references: a repository, rendering,
 * definitions, templates, URL resolution, publication, import/export, workflow, scheduling and the
 * result providers. Code elsewhere stores each reference through a setter and reads it back from
 * the same instance via getInstance. Each getter returns the last value stored by its setter, or
 * null if that setter has not been called. No getter looks anything up or creates anything.
 */
package org.selveno.modules.formfactory.api;

import java.util.List;

import javax.jcr.Repository;

import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.formfactory.bundle.DefinitionService;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.workflow.WorkflowService;

/**
 * Centralize direct access to spring beans
 */
public final class SpringBeansAccess {
    /**
     * Created eagerly when the class is initialized, so getInstance always returns this same
     * object.
     */
    private static final SpringBeansAccess INSTANCE = new SpringBeansAccess();

    /**
     * A private constructor keeps other code from creating a second holder with its own, possibly
     * empty, set of references.
     */
    private SpringBeansAccess() {
    }

    public static SpringBeansAccess getInstance() {
        return INSTANCE;
    }

    private Repository repository;
    private RenderService renderService;
    private DefinitionService definitionService;

    /**
     * Stores the list reference exactly as passed to the setter; the getter returns that same list
     * object.
     */
    private List<ResultsProviderService> resultsProviderServices;
    private SelvenoTemplateManagerService templateManagerService;
    private JCRTemplate jcrTemplate;
    private URLResolverFactory urlResolverFactory;
    private JCRPublicationService publicationService;
    private ImportExportService importExportService;
    private WorkflowService workflowService;

    private PublicationHelper publicationHelper;
    private SchedulerService schedulerService;

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public List<ResultsProviderService> getResultsProviderServices() {
        return resultsProviderServices;
    }

    public void setResultsProviderServices(List<ResultsProviderService> resultsProviderServices) {
        this.resultsProviderServices = resultsProviderServices;
    }

    public RenderService getRenderService() {
        return renderService;
    }

    public void setRenderService(RenderService renderService) {
        this.renderService = renderService;
    }

    public SelvenoTemplateManagerService getTemplateManagerService() {
        return templateManagerService;
    }

    public void setTemplateManagerService(SelvenoTemplateManagerService templateManagerService) {
        this.templateManagerService = templateManagerService;
    }

    public JCRTemplate getJcrTemplate() {
        return jcrTemplate;
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public DefinitionService getDefinitionService() {
        return definitionService;
    }

    public void setDefinitionService(DefinitionService definitionService) {
        this.definitionService = definitionService;
    }

    public URLResolverFactory getUrlResolverFactory() {
        return urlResolverFactory;
    }

    public void setUrlResolverFactory(URLResolverFactory urlResolverFactory) {
        this.urlResolverFactory = urlResolverFactory;
    }

    public JCRPublicationService getPublicationService() {
        return publicationService;
    }

    public void setPublicationService(JCRPublicationService publicationService) {
        this.publicationService = publicationService;
    }

    public ImportExportService getImportExportService() {
        return importExportService;
    }

    public void setImportExportService(ImportExportService importExportService) {
        this.importExportService = importExportService;
    }

    public WorkflowService getWorkflowService() {
        return workflowService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public PublicationHelper getPublicationHelper() {
        return publicationHelper;
    }

    public void setPublicationHelper(PublicationHelper publicationHelper) {
        this.publicationHelper = publicationHelper;
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }
}
