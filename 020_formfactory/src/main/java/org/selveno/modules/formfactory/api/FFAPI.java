/*
 * Serves as the JAX-RS root resource at /formfactory, producing HAL+JSON by default. It offers a
 * fixed test reply and hands the results, live, builder and settings paths to sub-resource
 * classes.
 */
package org.selveno.modules.formfactory.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.selveno.modules.formfactory.api.subresources.FormBuilder;
import org.selveno.modules.formfactory.api.subresources.FormLive;
import org.selveno.modules.formfactory.api.subresources.FormResults;
import org.selveno.modules.formfactory.api.subresources.FormSettings;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The FormFactory REST API
 */
@Path("/formfactory")
@Produces("application/hal+json")
@Component
public class FFAPI {
    private static final Logger logger = LoggerFactory.getLogger(FFAPI.class);

    @GET
    @Path("/test")
    @Produces("application/json")
    public Response getHello() {
        // Overrides the class-level HAL media type with plain JSON and returns a constant body.
        return Response.status(Response.Status.OK).entity("{\"success\":\"Hello from FFAPI, the world's greatest form api!\"}").build();
    }

    /**
     * As a sub-resource locator returning a Class, it leaves the runtime to instantiate and inject
     * FormResults for each matching request.
     */
    @Path("results")
    public Class<FormResults> getSaveToJCRSubResource() {
        return FormResults.class;
    }

    @Path("live")
    public Class<FormLive> getFormLiveSubResource() {
        return FormLive.class;
    }

    @Path("builder")
    public Class<FormBuilder> getFormBuilderSubResource() {
        return FormBuilder.class;
    }

    @Path("settings")
    public Class<FormSettings> getFormSettingsSubResource() {
        return FormSettings.class;
    }
}
