/*
 * Jersey application configuration for the forms API. It registers the FFAPI root resource, a
 * Jackson JSON provider, HeadersResponseFilter, multipart support and thirteen HK2 factory
 * classes, then binds each factory to the service type it produces so resources can have those
 * services injected. The public constructor supplies the default factories; the package-private
 * one accepts any factory classes with matching product types, letting code in this package swap
 * individual factories. Each factory class is passed both to super and to the binder.
 */
package org.selveno.modules.forms.api;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.google.common.reflect.TypeToken;

import java.util.List;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.forms.api.factories.ImportExportServiceFactory;
import org.selveno.modules.forms.api.factories.JCRTemplateFactory;
import org.selveno.modules.forms.api.factories.SelvenoGroupManagerServiceFactory;
import org.selveno.modules.forms.api.factories.SelvenoTemplateManagerServiceFactory;
import org.selveno.modules.forms.api.factories.SelvenoUserManagerServiceFactory;
import org.selveno.modules.forms.api.factories.PublicationHelperFactory;
import org.selveno.modules.forms.api.factories.PublicationServiceFactory;
import org.selveno.modules.forms.api.factories.RenderServiceFactory;
import org.selveno.modules.forms.api.factories.ResultsProviderServicesFactory;
import org.selveno.modules.forms.api.factories.SchedulerServiceFactory;
import org.selveno.modules.forms.api.factories.SettingsBeanFactory;
import org.selveno.modules.forms.api.factories.URLResolverFactoryFactory;
import org.selveno.modules.forms.api.factories.WorkflowServiceFactory;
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

/**
 * Extends ResourceConfig so it can be handed to Jersey as the application; all setup happens in
 * the constructors.
 */
public class FFApiApplication extends ResourceConfig {

    public FFApiApplication() {
        // The order must follow the parameters of the constructor below; the generic bounds make
        // the compiler reject a factory of the wrong product type in any position.
        this(RenderServiceFactory.class, ResultsProviderServicesFactory.class, SelvenoTemplateManagerServiceFactory.class
                , JCRTemplateFactory.class, URLResolverFactoryFactory.class, PublicationServiceFactory.class
                , ImportExportServiceFactory.class, WorkflowServiceFactory.class, PublicationHelperFactory.class
                , SchedulerServiceFactory.class, SelvenoUserManagerServiceFactory.class
                , SelvenoGroupManagerServiceFactory.class, SettingsBeanFactory.class);
    }

    /**
     * Each parameter is bounded to a Factory of one product type, so every binding below produces
     * exactly the type it is bound to.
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
                     final Class<? extends Factory<SchedulerService>> schedulerServiceClass,
                     final Class<? extends Factory<SelvenoUserManagerService>> selvenoUserManagerServiceClass,
                     final Class<? extends Factory<SelvenoGroupManagerService>> selvenoGroupManagerServiceClass,
                     final Class<? extends Factory<SettingsBean>> settingsBeanClass) {
        // Registers resource, provider, filter, feature and all factory classes in one call;
        // JacksonJaxbJsonProvider handles JSON entities and MultiPartFeature enables multipart
        // request bodies.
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
                schedulerServiceClass,
                selvenoUserManagerServiceClass,
                selvenoGroupManagerServiceClass,
                settingsBeanClass);

        // Maps each factory to its contract, so an injection point asking for, say, RenderService
        // is satisfied by the render service factory.
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bindFactory(renderServiceFactoryClass).to(RenderService.class);
                // List<ResultsProviderService> has no class literal because generics are erased,
                // so a Guava TypeToken subclass captures the full parameterised type; injection
                // points must ask for exactly that list type.
                bindFactory(resultsProviderServicesFactoryClass)
                        .to(new TypeToken<List<ResultsProviderService>>() {
                        }.getType());
                bindFactory(selvenoTemplateManagerServiceClass).to(SelvenoTemplateManagerService.class);
                bindFactory(jcrTemplateFactoryClass).to(JCRTemplate.class);
                bindFactory(urlResolverFactoryFactoryClass).to(URLResolverFactory.class);
                bindFactory(publicationServiceFactoryClass).to(JCRPublicationService.class);
                bindFactory(importExportServiceFactoryClass).to(ImportExportService.class);
                bindFactory(workflowServiceFactoryClass).to(WorkflowService.class);
                bindFactory(publicationHelperFactoryClass).to(PublicationHelper.class);
                bindFactory(schedulerServiceClass).to(SchedulerService.class);
                bindFactory(selvenoUserManagerServiceClass).to(SelvenoUserManagerService.class);
                bindFactory(selvenoGroupManagerServiceClass).to(SelvenoGroupManagerService.class);
                bindFactory(settingsBeanClass).to(SettingsBean.class);

            }
        });
    }
}
