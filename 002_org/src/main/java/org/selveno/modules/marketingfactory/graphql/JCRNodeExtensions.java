/*
 * Adds a marketingFactory field to every GqlJcrNode in the GraphQL schema. The field wraps the
 * incoming servlet request so that profile and session ids given as arguments take precedence over
 * the request's own attributes. It returns a PersonalizedResult whose fields pass that wrapped
 * request to WemFunctions to get ids and variant node identifiers. Each identifier is looked up
 * through the node's JCR session and converted back to a GraphQL node by SpecializedTypesHandler.
 * The request wrapper drops attribute writes and lazily wraps the HTTP session, which keeps its
 * own copy of the two id attributes.
 */
package org.selveno.modules.marketingfactory.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;
import graphql.schema.DataFetchingEnvironment;
import graphql.servlet.GraphQLContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedTypesHandler;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.content.JCRNodeWrapper;

@GraphQLTypeExtension(GqlJcrNode.class)
public class JCRNodeExtensions {

    private GqlJcrNode node;

    public JCRNodeExtensions(GqlJcrNode node) {
        this.node = node;
    }

    @GraphQLField
    public PersonalizedResult getMarketingFactory(@GraphQLName("profileId") @GraphQLDescription("Unomi profile id") String profileId,
                                                  @GraphQLName("sessionId") @GraphQLDescription("Unomi session id") String sessionId,
                                                  DataFetchingEnvironment env) {
        // When the GraphQL context has no servlet request, the whole field resolves to null and
        // none of the PersonalizedResult fields run.
        Optional<HttpServletRequest> requestOpt = ((GraphQLContext) env.getContext()).getRequest();
        if (requestOpt.isPresent()) {
            // A new wrapper is built on every call, so ids passed in one query affect only the
            // result built here.
            return new PersonalizedResult(node, new MyHttpServletRequestWrapper(requestOpt.get(), profileId, sessionId));
        } else {
            return null;
        }
    }

    /**
     * Holds the node together with the wrapped request; every field below reads ids or variants
     * through that request.
     */
    public static class PersonalizedResult {

        private final GqlJcrNode node;
        private HttpServletRequest httpServletRequest;

        public PersonalizedResult(GqlJcrNode node, HttpServletRequest httpServletRequest) {
            this.node = node;
            this.httpServletRequest = httpServletRequest;
        }

        @GraphQLField
        public String getSessionId() {
            return WemFunctions.getSessionId(httpServletRequest);
        }

        @GraphQLField
        public String getProfileId() {
            try {
                // The site key comes from the site the node resolves to; a RepositoryException is
                // rethrown unchecked, so the field fails instead of returning null.
                return WemFunctions.getProfileId(httpServletRequest, node.getNode().getResolveSite().getSiteKey());
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        }

        @GraphQLField
        public GqlJcrNode getPersonalizedVariant() {
            try {
                // Only personalized content or pages are resolved; any other node type, or a null
                // request, yields null.
                if (httpServletRequest != null &&
                        (node.getNode().isNodeType("wemnt:personalizedContent") || node.getNode().isNodeType("wemmix:personalizedPage"))) {
                    JCRNodeWrapper nodeRoot = node.getNode();
                    String siteKey = nodeRoot.getResolveSite().getSiteKey();

                    // A null id means no variant was selected for this visitor, and the field
                    // resolves to null.
                    String id = WemFunctions.getWemPersonalizedContent(httpServletRequest, siteKey, nodeRoot, null);
                    if (id == null)
                        return null;
                    // The variant is looked up by identifier through the same JCR session that
                    // loaded the root node.
                    JCRNodeWrapper jcrNode = nodeRoot.getSession().getNodeByIdentifier(id);

                    return SpecializedTypesHandler.getNode(jcrNode);
                } else {
                    return null;
                }
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        }

        @GraphQLField
        public List<GqlJcrNode> getPersonalizedVariants() {
            // For nodes that are not optimization tests this stays empty, so the field returns an
            // empty list, never null, unlike getPersonalizedVariant.
            List<GqlJcrNode> persos = new ArrayList<>();
            try {
                if (httpServletRequest != null &&
                        (node.getNode().isNodeType("wemnt:optimizationTest") || node.getNode().isNodeType("wemmix:optimizationTestPage"))
                ) {
                    JCRNodeWrapper nodeRoot = node.getNode();
                    String siteKey = nodeRoot.getResolveSite().getSiteKey();
                    // Ids are resolved in the order WemFunctions returns them, and the result list
                    // keeps that order.
                    List<String> list = WemFunctions.getWemPersonalizedContents(httpServletRequest, siteKey, nodeRoot, null);
                    for (String id : list) {
                        JCRNodeWrapper jcrNode = nodeRoot.getSession().getNodeByIdentifier(id);
                        GqlJcrNode gqlNode = SpecializedTypesHandler.getNode(jcrNode);
                        persos.add(gqlNode);
                    }
                }

                return persos;
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        }

        @GraphQLField
        public GqlJcrNode getOptimizationTestVariant() {
            // Unlike the two methods above, there is no node-type check here; any node is passed
            // to WemFunctions, and only a null id leads to null.
            if (httpServletRequest != null) {
                JCRNodeWrapper nodeRoot = node.getNode();
                try {
                    String siteKey = nodeRoot.getResolveSite().getSiteKey();
                    String optimizationId = WemFunctions.getWemOptimisationTest(httpServletRequest, siteKey, nodeRoot, null);
                    if (optimizationId == null)
                        return null;
                    JCRNodeWrapper mNode = nodeRoot.getSession().getNodeByIdentifier(optimizationId);
                    return SpecializedTypesHandler.getNode(mNode);
                } catch (RepositoryException e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        }
    }

    /**
     * Request view used for personalization: it overrides the two id attributes, drops attribute
     * writes and returns a session wrapper.
     */
    private static class MyHttpServletRequestWrapper extends HttpServletRequestWrapper {
        private final String profileId;
        private final String sessionId;
        private HttpSession session;

        public MyHttpServletRequestWrapper(HttpServletRequest servletRequest, String profileId, String sessionId) {
            super(servletRequest);
            this.profileId = profileId;
            this.sessionId = sessionId;
        }

        @Override
        public Object getAttribute(String name) {
            // A non-null argument wins; a null one falls through. For example, with profileId "p1"
            // and sessionId null, "wemProfileId" gives "p1", while "wemSessionId" gives the real
            // request's attribute.
            if (profileId != null && name.equals("wemProfileId")) {
                return profileId;
            } else if (sessionId != null && name.equals("wemSessionId")) {
                return sessionId;
            }
            return super.getAttribute(name);
        }

        /**
         * All writes are discarded, so values set while resolving never reach the real request and
         * cannot be read back through getAttribute.
         */
        @Override
        public void setAttribute(String s, Object o) {
        }

        @Override
        public HttpSession getSession() {
            // The wrapper is created once and reused, so ids stored on the session earlier stay
            // visible on later getSession calls. Per the servlet contract, super.getSession()
            // creates a real session if none exists.
            if (session == null) {
                session = new HttpSessionWrapper(super.getSession());
            }

            return session;
        }

        @Override
        public Cookie[] getCookies() {
            return super.getCookies();
        }
    }

    /**
     * Delegates every call to the wrapped session, except the reads and writes of wemProfileId and
     * wemSessionId, which are also held in local fields.
     */
    public static class HttpSessionWrapper implements HttpSession {

        private String profileId;
        private String sessionId;
        private HttpSession session;

        public HttpSessionWrapper(HttpSession session) {
            this.session = session;
        }

        @Override
        public long getCreationTime() {
            return session.getCreationTime();
        }

        @Override
        public String getId() {
            return session.getId();
        }

        @Override
        public long getLastAccessedTime() {
            return session.getLastAccessedTime();
        }

        @Override
        public ServletContext getServletContext() {
            return session.getServletContext();
        }

        @Override
        public void setMaxInactiveInterval(int i) {
            session.setMaxInactiveInterval(i);
        }

        @Override
        public int getMaxInactiveInterval() {
            return session.getMaxInactiveInterval();
        }

        @Override
        public HttpSessionContext getSessionContext() {
            return session.getSessionContext();
        }

        @Override
        public Object getAttribute(String name) {
            // These two names are always answered from the local fields, never from the wrapped
            // session, so they read null until setAttribute has stored them through this wrapper.
            if (name.equals("wemProfileId")) {
                return profileId;
            } else if (name.equals("wemSessionId")) {
                return sessionId;
            } else {
                return session.getAttribute(name);
            }
        }

        @Override
        public Object getValue(String s) {
            return session.getValue(s);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            return session.getAttributeNames();
        }

        @Override
        public String[] getValueNames() {
            return session.getValueNames();
        }

        @Override
        public void setAttribute(String name, Object value) {
            if (name.equals("wemProfileId")) {
                // The value is stored as its toString form, so a null value throws a
                // NullPointerException before anything is forwarded.
                profileId = value.toString();
            }
            if (name.equals("wemSessionId")) {
                sessionId = value.toString();
            }
            // The value is also forwarded, so the real session keeps the original object while the
            // local field holds its string.
            session.setAttribute(name, value);
        }

        @Override
        public void putValue(String s, Object o) {
            // putValue, like removeAttribute and removeValue below, goes straight to the wrapped
            // session and leaves the locally held ids unchanged.
            session.putValue(s, o);
        }

        @Override
        public void removeAttribute(String s) {
            session.removeAttribute(s);
        }

        @Override
        public void removeValue(String s) {
            session.removeValue(s);
        }

        @Override
        public void invalidate() {
            session.invalidate();
        }

        @Override
        public boolean isNew() {
            return session.isNew();
        }
    }

}
