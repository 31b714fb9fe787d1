/*
 * Handles requests posted against a list node that carry an event "type" and "data[...]" fields,
 * turning "subscribe" and "unsubscribe" events into changes through SubscriptionService. The node
 * is re-read inside a system session on the "live" workspace, and all writes go through that
 * session rather than the request's. Every handled outcome answers HTTP 200 with a JSON body
 * holding "status" and a localized "msg" from the resources.jmcim bundle. Only a JSONException
 * gives 500. Other node types and other event types return null.
 */
package org.selveno.modules.mailchimp.action;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.mailchimp.service.SubscriptionService;
import org.selveno.modules.mailchimp.service.exceptions.MailChimpSubscriptionException;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.Messages;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WebhookAction extends Action {
    /**
     * Base name of the message bundle used for every "msg" value.
     */
    private static final String BUNDLE = "resources.jmcim";
    private static final Logger logger = LoggerFactory.getLogger(WebhookAction.class);


    /**
     * Injected by Spring and must be present before doExecute runs.
     */
    @Autowired
    private SubscriptionService subscriptionService;

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource, JCRSessionWrapper session, final Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {

        // Runs the whole handler with a system session on the "live" workspace; the session passed
        // into doExecute is not used.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", new JCRCallback<ActionResult>() {
            public ActionResult doInJCR(JCRSessionWrapper session) throws RepositoryException {
                try {
                    // Re-reads the node by identifier so that it belongs to the system session and
                    // any writes are made there.
                    JCRNodeWrapper node = session.getNodeByIdentifier(resource.getNode().getIdentifier());
                    // Nodes of any other type fall through to the null result at the end.
                    if (node.isNodeType("jmcim:List")) {
                        String type = getParameter(parameters, "type");
                        String subscribeId = getParameter(parameters, "data[id]");
                        
                        // A request without "type" is answered "ok" with the unsubscribed message,
                        // and nothing is changed.
                        if (null == type) {
                            return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                    .put("status", "ok")
                                    .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg.unsubscribed", renderContext.getMainResourceLocale())));
                        }
                        if("unsubscribe".equals(type)) {
                            try {
                                node.getAbsoluteUrl(req);
                                // Removes the subscription identified by data[id]; a
                                // MailChimpSubscriptionException is logged and answered with
                                // status "err", still as HTTP 200.
                                subscriptionService.unsubscribe(session, node, subscribeId);

                                return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                        .put("status", "ok")
                                        .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg.unsubscribed", renderContext.getMainResourceLocale())));
                            } catch (MailChimpSubscriptionException e) {
                                logger.error("Error", e);
                                return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                        .put("status", "err")
                                        .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg.error_unsubscribe", renderContext.getMainResourceLocale())));
                            }
                        }else if("subscribe".equals(type)) {
                            try {
                                // Duplicate guard: if a subscription for data[id] already exists,
                                // the reply is "ok" with the already-subscribed message and
                                // nothing is created.
                                if(subscriptionService.getSubscription(node, subscribeId) != null) {
                                    return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                            .put("status", "ok")
                                            .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg.already_subscribed", renderContext.getMainResourceLocale())));
                                }
                                // Creates the subscription from data[email], data[id] and
                                // data[web_id], with null as the third argument; a null result is
                                // answered with status "err".
                                JCRNodeWrapper subs = subscriptionService.createSubscription(session,node,
                                        null,
                                        getParameter(parameters,"data[email]"),
                                        subscribeId,
                                        getParameter(parameters,"data[web_id]"));
                                if(null != subs) {
                                    return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                            .put("status", "ok")
                                            .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg.subscribed", renderContext.getMainResourceLocale())));
                                }else {
                                    return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                            .put("status", "err")
                                            .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg.error_subscribe", renderContext.getMainResourceLocale())));
                                }

                            } catch (MailChimpSubscriptionException e) {
                                // Failure status here is "error", not "err". "code" is the
                                // exception status name, and the message key is built from it. For
                                // example, status X reads key jmcim.subscriptions.msg.X and passes
                                // X as the message argument.
                                return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject()
                                        .put("status", "error")
                                        .put("code", e.getStatus().name())
                                        .put("msg", Messages.get(BUNDLE, "jmcim.subscriptions.msg." + e.getStatus(), renderContext.getMainResourceLocale(),e.getStatus().name())));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON building failure is logged and answered with HTTP 500 and no body.
                    logger.error("Error", e);
                    return new ActionResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null, null);
                }
                // Reached for non-list nodes and for any "type" other than "subscribe" or
                // "unsubscribe".
                return null;
            }
        });
    }
}
