/*
 * Drives FormFlowHandler outside a real web request to submit a live form. It logs in to the live
 * workspace as root, wraps the form node in a Resource and RenderContext, and gives the handler a
 * proxy HttpServletRequest. The handler calls follow the flow's order: initForm, saveValues,
 * goToNextStep, then executeActions, after which the first action result names the stored
 * submission node.
 */
package org.selveno.modules.formfactory;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.selveno.modules.formfactory.webflow.FormFlowHandler;
import org.selveno.modules.formfactory.webflow.model.Form;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.usermanager.SelvenoUser;

/** The legacy flow's calls to FormFlowHandler on a live form, as its flow definition would make them. */
final class FlowExample {

    private FlowExample() {
    }

    /** Fills the form's steps with the values (JSON) and runs its actions; answers the stored result's path. */
    static String submit(String formId, String values) throws Exception {
        SelvenoUser root = new SelvenoUser("root");
        JCRSessionWrapper session = JCRSessionFactory.getInstance().login(root, "live", Locale.ENGLISH);
        JCRNodeWrapper formNode = session.getNodeByIdentifier(formId);
        Resource resource = new Resource(formNode, "html", "default", "page");
        // The URL resolver is built from the live workspace, English and the form's path, and the
        // proxy hands it out as the request's urlResolver attribute.
        URLResolver urlResolver = new URLResolver("/live/en" + formNode.getPath() + ".html");
        // The proxy answers only getAttribute for urlResolver, the server name and the remote
        // address; every other request method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FlowExample.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getAttribute" -> "urlResolver".equals(args[0]) ? urlResolver : null;
                    case "getServerName", "getRemoteAddr" -> "127.0.0.1";
                    default -> null;
                });
        RenderContext context = new RenderContext(request, null, root);
        context.setMainResource(resource);
        // The site is taken from the form node itself, so the context matches the site the form
        // lives in.
        context.setSite((JCRSiteNode) formNode.getResolveSite());

        FormFlowHandler handler = (FormFlowHandler) SpringContextSingleton.getBeanInModulesContext("formFlowHandler");
        Form form = handler.initForm(resource);
        handler.saveValues(form, values);
        // Values are saved on the current step before the form moves on, and the actions then run
        // with the same request and context.
        handler.goToNextStep(form);
        handler.executeActions(request, context, resource, form);
        // The first entry of the action results is read as a JSON object whose result field holds
        // a node identifier, resolved to its path through the same live session.
        String result = new org.json.JSONObject(form.getJsonActionResult().get(0)).getString("result");
        return session.getNodeByIdentifier(result).getPath();
    }
}
