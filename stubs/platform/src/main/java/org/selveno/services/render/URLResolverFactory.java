/* Stand-in of the platform: makes URL resolvers of render paths (/render/{workspace}/{language}{path}...). */
package org.selveno.services.render;

import javax.servlet.http.HttpServletRequest;

public class URLResolverFactory {

    public URLResolver createURLResolver(String pathInfo, String serverName, HttpServletRequest request) {
        return new URLResolver(pathInfo.startsWith("/render/") ? pathInfo.substring("/render".length()) : pathInfo);
    }
}
