/*
 * Runs on the API's responses after the resource method and, since putSingle replaces any value
 * already there, leaves exactly these caching headers, which forbid storing or reusing the answer.
 */
package org.selveno.modules.forms.api;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Adds the API's response headers: answers are never cached.
 */
public class HeadersResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        responseContext.getHeaders().putSingle("Cache-Control", "no-cache, no-store, must-revalidate");
        responseContext.getHeaders().putSingle("Pragma", "no-cache");
    }
}
