package org.selveno.modules.forms.api.impl;

import javax.jcr.RepositoryException;
import javax.jcr.security.AccessControlException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Render;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;

/**
 * Abstract class holding various utility methods for all resources.
 */
public abstract class AbstractResource {

    /**
     * Permission constants
     */
    public static final String FORM_FACTORY_RESULTS = "formFactoryResults";
    public static final String FORM_FACTORY_RESULTS_ADMIN = "formFactoryResultsAdmin";
    /**
     * Messages
     */
    private static final String NOT_RIGHT_PERMISSIONS_MESSAGE =
            "You do not have the right permission to access this resource.";
    protected Logger logger;
    protected JCRTemplate jcrTemplate;

    protected AbstractResource(JCRTemplate jcrTemplate, Logger logger) {
        this.jcrTemplate = jcrTemplate;
        this.logger = logger;
    }

    /**
     * Creates {@link RenderContext} object.
     * @param request
     * @param response
     * @param session
     * @param node
     * @return {@link RenderContext}
     */
    protected RenderContext createRenderContext(HttpServletRequest request, HttpServletResponse response,
                                                JCRSessionWrapper session, JCRNodeWrapper node) {
        // The context is built for the current session's user, with the node rendered as an "html"
        // page resource.
        final RenderContext renderContext = new RenderContext(request, response, session.getUser());
        final Resource mainResource = new Resource(node, "html", null, "page");
        renderContext.setMainResource(mainResource);
        renderContext.setServletPath(Render.getRenderServletPath());
        // Site resolution failure yields null instead of an exception, so every caller must check
        // for a null context.
        try {
            renderContext.setSite(node.getResolveSite());
        } catch (RepositoryException e) {
            // Only the exception message is logged, not the stack trace.
            logger.error("Unable to resolve site. " + e.getMessage());
            return null;
        }
        return renderContext;
    }

    /**
     *
     * @param language
     * @return {@link JCRSessionWrapper} of the live workspace
     * @throws RepositoryException
     */
    protected JCRSessionWrapper getLiveSession(String language) throws RepositoryException {
        // Same user session as the default-workspace variant, but reading published content from
        // the live workspace.
        return jcrTemplate.getSessionFactory().getCurrentUserSession("live", LanguageCodeConverters.getLocaleFromCode(language));
    }

    /**
     * Provides the {@link JCRSessionWrapper} of default workspace.
     * @param language
     * @return
     * @throws RepositoryException
     */
    protected JCRSessionWrapper getDefaultSession(String language) throws RepositoryException {
        return jcrTemplate.getSessionFactory().getCurrentUserSession("default", LanguageCodeConverters.getLocaleFromCode(language));
    }

    /**
     * Provides the {@link JCRSessionWrapper} of default workspace with fallback on 'EN' language.
     * @param language
     * @return
     * @throws RepositoryException
     */
    protected JCRSessionWrapper getDefaultSessionWithFallback(String language) throws RepositoryException {
        // Content missing in the requested language is read in English instead.
        return jcrTemplate.getSessionFactory().getCurrentUserSession("default", LanguageCodeConverters.getLocaleFromCode(language), LanguageCodeConverters.getLocaleFromCode("en"));
    }

    /**
     * Provides the {@link JCRSessionWrapper} of the system on default workspace.
     * @param language
     * @return
     * @throws RepositoryException
     */
    protected JCRSessionWrapper getSystemSession(String language) throws RepositoryException {
        // This session runs as the system, not the current user, so it sees nodes regardless of
        // the user's rights. The requested locale is also passed as its own fallback.
        return jcrTemplate.getSessionFactory().getCurrentSystemSession("default", LanguageCodeConverters.getLocaleFromCode(language), LanguageCodeConverters.getLocaleFromCode(language));
    }

    /**
     * Provides the {@link JCRSessionWrapper} of default workspace
     * @return
     * @throws RepositoryException
     */
    protected JCRSessionWrapper getDefaultSession() throws RepositoryException {
        // No locale is given, so internationalized properties are not resolved for a particular
        // language.
        return jcrTemplate.getSessionFactory().getCurrentUserSession("default");
    }

    /**
     * Checks if the user has edition permissions on form factory. Throws an {@link AccessControlException} if permission is not right.
     * @param language
     * @param id
     * @throws RepositoryException
     */
    protected void hasEditorPermission(String language, String id) throws RepositoryException {
        // An unknown id fails here with a repository exception before any permission is evaluated.
        // AccessControlException is itself a RepositoryException, so callers catching that type
        // also catch denials.
        JCRSessionWrapper currentUserSession = getDefaultSession(language);
        JCRNodeWrapper node = currentUserSession.getNodeByIdentifier(id);
        if (!node.hasPermission("formFactoryEditor")) {
            throw new AccessControlException(NOT_RIGHT_PERMISSIONS_MESSAGE);
        }
    }

    /**
     * Verifies if a form can be accessed by a user.
     *
     * @param formNode
     * @return true if form may be accessed
     */
    protected boolean checkForFormAccessPermissionOnForm(JCRNodeWrapper formNode) {
        // Either permission is enough; the node must already be readable by the session that
        // loaded it.
        return (formNode.hasPermission("formFactoryEditor") || formNode.hasPermission("singleFormAccess"));
    }

    /**
     * Checks if the user has settings permissions on form factory. Throws an {@link AccessControlException} if permission is not right.
     * @param language
     * @param id
     * @throws RepositoryException
     */
    protected void hasSettingsPermission(String language, String id) throws RepositoryException {
        JCRSessionWrapper currentUserSession = getDefaultSession(language);
        JCRNodeWrapper node = currentUserSession.getNodeByIdentifier(id);
        if (!node.hasPermission("formFactorySettings")) {
            throw new AccessControlException(NOT_RIGHT_PERMISSIONS_MESSAGE);
        }
    }

    /**
     * Checks if the user has edition permissions on form factory or results. Throws an {@link AccessControlException} if permission is not right.
     * @param language
     * @param id
     * @throws RepositoryException
     */
    protected void hasEditorOrResultsPermission(String language, String id) throws RepositoryException {
        JCRSessionWrapper currentUserSession = getDefaultSession(language);
        JCRNodeWrapper node = currentUserSession.getNodeByIdentifier(id);
        // Access is refused only when the user holds neither the editor nor the results
        // permission.
        if (!node.hasPermission("formFactoryEditor") && !node.hasPermission("formFactoryResults")) {
            throw new AccessControlException(NOT_RIGHT_PERMISSIONS_MESSAGE);
        }
    }

    /**
     * Repeated calls return the same child. A newly added node is not saved here; the caller's
     * session save persists it.
     */
    protected JCRNodeWrapper getOrCreateNode(JCRNodeWrapper parentNode, String name, String nodeType) throws RepositoryException {
        JCRNodeWrapper node;
        if (!parentNode.hasNode(name)) {
            node = parentNode.addNode(name, nodeType);
        } else {
            node = parentNode.getNode(name);
        }
        return node;
    }
}
