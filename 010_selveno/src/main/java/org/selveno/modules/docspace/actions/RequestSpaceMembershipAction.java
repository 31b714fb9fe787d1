/*
 * Emails the owners of requested spaces when a user asks to join them. For each identifier in
 * "requestedSpaces", a query finds the access entries under that space that carry the
 * docspace-owner role. Each user principal among them is looked up to get an email address. Every
 * owner with an address gets a templated message whose bindings include the requesting user, the
 * space and a server URL built from the configured or request port. The response is 202, with a
 * redirect taken from "redirectToUser".
 */
package org.selveno.modules.docspace.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.bin.Selveno;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.mail.MailService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.settings.SettingsBean;

/**
 * Action for sending space access request e-mail notification to the owner(s) of the space.  
 */
public class RequestSpaceMembershipAction extends Action {
    private static transient Logger logger = Logger.getLogger(RequestSpaceMembershipAction.class);
    private SelvenoUserManagerService userManagerService;
    private MailService mailService;
    /**
     * Path of the mail template used for every notification.
     */
    private String templatePath;
    private JCRTemplate jcrTemplate;
    /**
     * Path of a node read in the callback's session; its identifier is passed to the template as
     * wsfaccessId.
     */
    private String wiseAdminPath;

    public void setUserManagerService(SelvenoUserManagerService userManagerService) {
        this.userManagerService = userManagerService;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }
    
    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public void setWiseAdminPath(String wiseAdminPath) {
        this.wiseAdminPath = wiseAdminPath;
    }

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        List<String> requestedSpaces = parameters.get("requestedSpaces");
        // The sender is the current user's j:email only when a "from" parameter is present,
        // whatever its value. Otherwise from stays null and is passed to the mail service as null.
        final String from = parameters.get("from") == null ? null
                : session.getUserNode().getPropertyAsString("j:email");

        // The queries and lookups below use the session handed to this callback, which shadows the
        // request's session. The sender address and the requesting user come from the user's own
        // session.
        jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                // requestedSpaces is iterated without a null check, so the parameter is required.
                for (String requestedSpace : requestedSpaces) {
                    JCRNodeWrapper spaceNode = session.getNodeByIdentifier(requestedSpace);
                    // Matches jnt:ace nodes at any depth under the space whose j:roles equals
                    // docspace-owner, with the space path escaped by sqlEncode.
                    Query query = session.getWorkspace().getQueryManager()
                            .createQuery("select * from [jnt:ace] as ace where isdescendantnode(ace,'"
                                    + JCRContentUtils.sqlEncode(spaceNode.getPath()) + "') and ace.['j:roles'] = 'docspace-owner'",
                                    Query.JCR_SQL2);
                    QueryResult execute = query.execute();
                    NodeIterator nodes = execute.getNodes();
                    while (nodes.hasNext()) {
                        JCRNodeWrapper ace = (JCRNodeWrapper) nodes.nextNode();
                        String principal = ace.getProperty("j:principal").getString();
                        // Only principals prefixed "u:" are handled, and the prefix is stripped to
                        // get the user name; other principals are skipped.
                        if (principal.startsWith("u:")) {
                            JCRUserNode userNode = userManagerService.lookupUser(principal.substring(2));
                            // A user who cannot be found, or who has no email address, is skipped
                            // without notice.
                            String ownerEmail = userNode != null ? userNode.getPropertyAsString("j:email") : null;
                            if (ownerEmail != null) {
                                Map<String, Object> bindings = new HashMap<String, Object>();
                                bindings.put("spaceOwner", userNode);
                                // Taken from the main resource's session, so this is the user who
                                // made the request, not the system session's user.
                                bindings.put("requestingUser", renderContext.getMainResource().getNode().getSession().getUserNode());
                                bindings.put("requestedSpace", spaceNode);
                                bindings.put("contextPath", Selveno.getContextPath());
                                bindings.put("wsfaccessId", session.getNode(wiseAdminPath).getIdentifier());
                                int siteURLPortOverride = SettingsBean.getInstance().getSiteURLPortOverride();
                                if (siteURLPortOverride == 0) {
                                    siteURLPortOverride = renderContext.getRequest().getServerPort();
                                }
                                bindings.put("serverName", "http" + (siteURLPortOverride == 443 ? "s" : "") + "://"
                                        + spaceNode.getResolveSite().getServerName() + (siteURLPortOverride == 0
                                            || siteURLPortOverride == 80
                                            || siteURLPortOverride == 443 ? "" : ":" + siteURLPortOverride));
                                // When mail is disabled, nothing is sent and the action still
                                // reports success.
                                if (mailService.isEnabled()) {
                                    try {
                                        mailService.sendMessageWithTemplate(templatePath, bindings, ownerEmail, from, null, null,
                                                resource.getLocale(), "Workspace Factory");

                                    } catch (ScriptException e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }
                return null;
            }
        });
        
        // Answers 202 with the first "redirectToUser" value as the redirect, so that parameter
        // must be present.
        return new ActionResult(HttpServletResponse.SC_ACCEPTED, parameters.get("redirectToUser").get(0), true, null);
    }

}
