/*
 * Contract for deciding whether a request's device class is excluded by the given context server
 * settings.
 */
package org.selveno.modules.jexperience.admin;

import javax.servlet.http.HttpServletRequest;

public interface UserAgentAnalyzerService {
    boolean deviceClassIsUnauthorized(HttpServletRequest request, ContextServerSettings contextServerSettings);
}
