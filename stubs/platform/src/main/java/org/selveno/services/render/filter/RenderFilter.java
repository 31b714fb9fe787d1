/* Stand-in of the platform: a render filter as an OSGi service; the host adds these services to the render chain. */
package org.selveno.services.render.filter;

public interface RenderFilter {
}
