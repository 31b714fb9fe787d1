/*
 * Process-wide holder of service references, reached through one eagerly created instance. Code
 * outside this class stores each service through its setter, and callers later read it with the
 * matching getter. Nothing here creates, checks or waits for a service, so a getter returns null
 * until its setter has run and afterwards whatever was stored last. Each getter returns the stored
 * reference itself.
 */
package org.selveno.modules.forms.api;

import java.util.List;

import javax.jcr.Repository;

import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.forms.bundle.DefinitionService;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.settings.SettingsBean;

public final class SpringBeansAccess {
    /**
     * Created when the class initialises, so getInstance never returns null and every caller
     * shares the same fields.
     */
    private final static SpringBeansAccess INSTANCE = new SpringBeansAccess();

    /**
     * All fields start null and change only through their setters; none is final, so a later
     * setter call replaces the reference every caller sees.
     */
    private Repository repository;
    private RenderService renderService;
    private DefinitionService definitionService;
    private List<ResultsProviderService> resultsProviderServices;
    private SelvenoTemplateManagerService templateManagerService;
    private JCRTemplate jcrTemplate;
    private URLResolverFactory urlResolverFactory;
    private JCRPublicationService publicationService;
    private ImportExportService importExportService;
    private WorkflowService workflowService;
    private PublicationHelper publicationHelper;
    private SchedulerService schedulerService;
    private SelvenoUserManagerService userManagerService;
    private SelvenoGroupManagerService groupManagerService;
    private SettingsBean settingsBean;

    /**
     * Private, and the class is final, so INSTANCE is the only object of this type.
     */
    private SpringBeansAccess() {
    }

    public static SpringBeansAccess getInstance() {
        return INSTANCE;
    }

    /**
     * Neither the repository nor the definition service is among the services bound by
     * FFApiApplication.
     */
    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * Returns the same list object given to setResultsProviderServices, so later changes to that
     * list by its owner show here.
     */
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

    public SelvenoUserManagerService getUserManagerService() {
        return userManagerService;
    }

    public void setUserManagerService(SelvenoUserManagerService userManagerService){
        this.userManagerService = userManagerService;
    }

    public SelvenoGroupManagerService getGroupManagerService() {
        return groupManagerService;
    }

    public void setGroupManagerService(SelvenoGroupManagerService groupManagerService){
        this.groupManagerService = groupManagerService;
    }

    public SettingsBean getSettingsBean() {
        return settingsBean;
    }

    /**
     * As with every setter here, passing null simply clears the stored reference.
     */
    public void setSettingsBean(SettingsBean settingsBean) {
        this.settingsBean = settingsBean;
    }
}
