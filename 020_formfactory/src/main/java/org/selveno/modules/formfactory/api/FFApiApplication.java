/*
 * Configures the Jersey application for the form API. It registers the FFAPI root resource, JSON
 * and multipart support, a response header filter and one HK2 factory class per platform service.
 * An AbstractBinder then maps each factory to its service type, so resources that inject
 * RenderService, JCRTemplate, the list of ResultsProviderService and the other types get them
 * through these factories. The public constructor supplies the default factories, and the
 * package-level constructor accepts any other Factory implementations of the same types.
 */
package org.selveno.modules.formfactory.api;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.google.common.reflect.TypeToken;

import java.util.List;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.formfactory.api.factories.ImportExportServiceFactory;
import org.selveno.modules.formfactory.api.factories.JCRTemplateFactory;
import org.selveno.modules.formfactory.api.factories.SelvenoTemplateManagerServiceFactory;
import org.selveno.modules.formfactory.api.factories.PublicationHelperFactory;
import org.selveno.modules.formfactory.api.factories.PublicationServiceFactory;
import org.selveno.modules.formfactory.api.factories.RenderServiceFactory;
import org.selveno.modules.formfactory.api.factories.ResultsProviderServicesFactory;
import org.selveno.modules.formfactory.api.factories.SchedulerServiceFactory;
import org.selveno.modules.formfactory.api.factories.URLResolverFactoryFactory;
import org.selveno.modules.formfactory.api.factories.WorkflowServiceFactory;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.importexport.ImportExportService;
import org.selveno.services.render.RenderService;
import org.selveno.services.render.URLResolverFactory;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.workflow.WorkflowService;

/**
 * This is where you configure the Form API application.  You can
 * try switching to a different XXXServiceFactory to see how
 * to change the behavior of the application at runtime
 * <p/>
 * ResourceConfig is an implementation of Jersey's Application
 * key things you can do here include adding Service Bindings and
 * registering providers
 */
public class FFApiApplication extends ResourceConfig {

    /**
     * Used by the container; wires the standard factory for each of the ten services, in the order
     * the package-level constructor expects.
     */
    public FFApiApplication() {
        this(RenderServiceFactory.class, ResultsProviderServicesFactory.class, SelvenoTemplateManagerServiceFactory.class,
                JCRTemplateFactory.class,URLResolverFactoryFactory.class,PublicationServiceFactory.class,
                ImportExportServiceFactory.class,WorkflowServiceFactory.class,PublicationHelperFactory.class,SchedulerServiceFactory.class);
    }


    /**
     * Each parameter is typed by the service it produces, so the compiler rejects a factory for
     * the wrong service in any position.
     */
    FFApiApplication(final Class<? extends Factory<RenderService>> renderServiceFactoryClass,
                    final Class<? extends Factory<List<ResultsProviderService>>> resultsProviderServicesFactoryClass,
                    final Class<? extends Factory<SelvenoTemplateManagerService>> selvenoTemplateManagerServiceClass,
                    final Class<? extends Factory<JCRTemplate>> jcrTemplateFactoryClass,
                     final Class<? extends Factory<URLResolverFactory>> urlResolverFactoryFactoryClass,
                     final Class<? extends Factory<JCRPublicationService>> publicationServiceFactoryClass,
                     final Class<? extends Factory<ImportExportService>> importExportServiceFactoryClass,
                     final Class<? extends Factory<WorkflowService>> workflowServiceFactoryClass,
                     final Class<? extends Factory<PublicationHelper>> publicationHelperFactoryClass,
                     final Class<? extends Factory<SchedulerService>> schedulerServiceClass
                     ) {
        // Registers the classes as components. Listing a factory here does not by itself tell HK2
        // which type it provides; the binder below does that.
        super(FFAPI.class,
                renderServiceFactoryClass,
                resultsProviderServicesFactoryClass,
                selvenoTemplateManagerServiceClass,
                jcrTemplateFactoryClass,
                JacksonJaxbJsonProvider.class,
                HeadersResponseFilter.class,
                MultiPartFeature.class,
                urlResolverFactoryFactoryClass,
                publicationServiceFactoryClass,
                importExportServiceFactoryClass,
                workflowServiceFactoryClass,
                publicationHelperFactoryClass,
                schedulerServiceClass
        );
        // Each bindFactory call makes injection points of the target type resolve by calling that
        // factory's provide method.
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bindFactory(renderServiceFactoryClass).to(RenderService.class);
                // An anonymous TypeToken subclass keeps the full generic type
                // List<ResultsProviderService>. A plain List.class would lose the element type and
                // would not match injection points declared with it.
                bindFactory(resultsProviderServicesFactoryClass).to(new TypeToken<List<ResultsProviderService>>() {}.getType());
                bindFactory(selvenoTemplateManagerServiceClass).to(SelvenoTemplateManagerService.class);
                bindFactory(jcrTemplateFactoryClass).to(JCRTemplate.class);
                bindFactory(urlResolverFactoryFactoryClass).to(URLResolverFactory.class);
                bindFactory(publicationServiceFactoryClass).to(JCRPublicationService.class);
                bindFactory(importExportServiceFactoryClass).to(ImportExportService.class);
                bindFactory(workflowServiceFactoryClass).to(WorkflowService.class);
                bindFactory(publicationHelperFactoryClass).to(PublicationHelper.class);
                bindFactory(schedulerServiceClass).to(SchedulerService.class);
            }
        });
    }

}
