/*
 * Root JAX-RS resource mounted at /forms that answers with HAL JSON by default. It serves one
 * fixed test reply itself and hands the results, live, builder and settings paths to sub-resource
 * classes, which the JAX-RS runtime instantiates.
 */
package org.selveno.modules.forms.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.subresources.FormBuilder;
import org.selveno.modules.forms.api.subresources.FormLive;
import org.selveno.modules.forms.api.subresources.FormResults;
import org.selveno.modules.forms.api.subresources.FormSettings;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/forms")
@Produces({"application/hal+json"})
@Component
public class FFAPI {

    private static final Logger logger = LoggerFactory.getLogger(FFAPI.class);

    // Overrides the class-level media type so this reply is served as plain application/json.
    @GET
    @Path("/test")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHello() {

        String hello = "{\"success\":\"Hello from FFAPI, the world's greatest form api!\"}";

        return Response.status(Response.Status.OK).entity(hello).build();
    }

    // Returning a Class rather than an instance lets the runtime create the sub-resource and
    // inject its dependencies.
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
