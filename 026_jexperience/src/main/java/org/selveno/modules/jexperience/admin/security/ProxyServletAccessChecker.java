package org.selveno.modules.jexperience.admin.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Service to check if current http access to the Apache Unomi proxy endpoint is permitted or not.
 */
public interface ProxyServletAccessChecker {

    /**
     * Returns true only when the current user may call the requested proxy path on the given site.
     */
    boolean isPermitted(HttpServletRequest request, String siteKey);

}
