/*
 * Decides whether the current user may reach a proxied path under a site by walking an ordered map
 * of rules. Each rule key is an Ant-style path pattern, optionally prefixed by an HTTP method in
 * brackets and optionally holding a profile-id placeholder filled from a request cookie. Each rule
 * value lists permissions, any one of which grants access. The first rule whose pattern matches
 * decides the result, and a request with no current user or no matching rule is denied.
 */
package org.selveno.modules.jexperience.admin.security.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.admin.security.ProxyServletAccessChecker;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

public class ProxyServletAccessCheckerImpl implements ProxyServletAccessChecker {

    private static final Logger logger = LoggerFactory.getLogger(ProxyServletAccessCheckerImpl.class);

    /**
     * Iteration order is evaluation order, because the first matching pattern returns; the setter
     * installs the caller's map as given, so that map's order then applies.
     */
    private Map<String, List<String>> permissionMapping = new LinkedHashMap<>();

    private final PathMatcher matcher = new AntPathMatcher();

    @Override
    public boolean isPermitted(HttpServletRequest request, String siteKey) {

        SelvenoUser currentUser = JCRSessionFactory.getInstance().getCurrentUser();
        // Path is the part after the first occurrence of the site key, e.g. /mysite/profiles/abc
        // with key mysite gives /profiles/abc; if the key does not occur, the path is empty.
        String path = StringUtils.substringAfter(request.getPathInfo(), siteKey);
        String requestMethod = request.getMethod();
        String remoteIp = request.getRemoteAddr();

        if (currentUser == null) {
            logger.warn("JExperience proxy access checker: [ACCESS DENIED:{}:{}:{}] No current user found", remoteIp, requestMethod, path);
            return false;
        }

        // Extract profile id from cookie to later substitute it in the access rule patterns
        Cookie[] cookies = request.getCookies();
        // Stays empty when the cookie is absent, so every rule holding the placeholder is skipped
        // rather than matched.
        String profileId = "";
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("wem-profile-id")) {
                    profileId = cookie.getValue();
                    break;
                }
            }
        }
        // A profile id carrying path or wildcard characters would widen the patterns it is inserted into
        if (StringUtils.containsAny(profileId, "*?{}/")) {
            profileId = "";
        }

        for (Map.Entry<String, List<String>> entry : permissionMapping.entrySet()) {
            String pattern = entry.getKey();
            // If the pattern starts with [ character he comes with an optional http verb restrictions
            if (pattern.startsWith("[")) {
                // A key with [ but no ] gives a null method, which never equals the request
                // method, so the rule is skipped; the comparison is case-sensitive, so [get] never
                // matches GET.
                String method = StringUtils.substringBetween(pattern, "[", "]");
                if (!requestMethod.equals(method)) {
                    continue;
                }
                // Extract effective pattern so only paths will be evaluated with antPathMatcher
                pattern = StringUtils.substringAfter(pattern, "]");
            }
            // Check for template profile id to replace it in patterns if needed
            if (pattern.contains("[context-profile-id]")) {
                if (StringUtils.isEmpty(profileId)) {
                    continue;
                }
                // For example [GET]/profiles/[context-profile-id] with profile abc becomes
                // /profiles/abc.
                pattern = StringUtils.replace(pattern, "[context-profile-id]", profileId);
            }
            if (matcher.match(pattern, path)) {
                // Checks if current user has at least one of the permissions defined for the rule
                boolean hasPermission = entry.getValue().stream().anyMatch(permission -> {
                    String workspace = "live";
                    String permissionToCheck = permission;
                    // Entries take the form workspace#permission, and entries without # use live;
                    // the split limit of 2 keeps any further # inside the permission.
                    if (permission.contains("#")) {
                        String[] splitted = permission.split("#", 2);
                        workspace = splitted[0];
                        permissionToCheck = splitted[1];
                    }
                    try {
                        JCRNodeWrapper site = JCRSessionFactory.getInstance().getCurrentUserSession(workspace).getNode("/sites/" + siteKey);
                        return site.hasPermission(permissionToCheck);
                    } catch (RepositoryException e) {
                        return false;
                    }
                });
                if (!hasPermission) {
                    logger.warn("JExperience proxy access checker: [ACCESS DENIED:{}:{}:{}] for user: {}, on site: {}", remoteIp, requestMethod, path, currentUser.getUsername(), siteKey);
                } else if (logger.isDebugEnabled()) {
                    logger.debug("JExperience proxy access checker: [ACCESS GRANTED:{}:{}:{}] for user: {}, on site: {}", remoteIp, requestMethod, path, currentUser.getUsername(), siteKey);
                }
                // Returning here means later rules are never consulted, even one that would grant
                // access.
                return hasPermission;
            }
        }
        logger.warn("JExperience proxy access checker: [ACCESS DENIED:{}:{}:{}] No access rules found to allow user: {}, on site: {}", remoteIp, requestMethod, path, currentUser.getUsername(), siteKey);
        return false;
    }

    public void setPermissionMapping(Map<String, List<String>> permissionMapping) {
        this.permissionMapping = permissionMapping;
    }
}
