// The legacy Web Flow form, run in jshell on the host (http://127.0.0.1:8080, or -R-Dhttp.port=...): the calls that the
// form's flow makes to FormFlowHandler (the host runs no Web Flow), on a form created and published through the API
// (README):
//   submit("<form id>", "{\"name\":\"Flo\"}")   fills the steps, runs the form's actions; answers the stored result
import java.lang.reflect.Proxy;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.formfactory.webflow.FormFlowHandler;
import org.selveno.modules.formfactory.webflow.model.Form;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.*;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.*;
import org.selveno.services.usermanager.SelvenoUser;

SelvenoHost host = SelvenoHost.start(null);
SelvenoUser root = new SelvenoUser("root");

String submit(String formId, String values) throws Exception {
    JCRSessionWrapper session = JCRSessionFactory.getInstance().login(root, "live", Locale.ENGLISH);
    JCRNodeWrapper formNode = session.getNodeByIdentifier(formId);
    Resource resource = new Resource(formNode, "html", "default", "page");
    URLResolver urlResolver = new URLResolver("/live/en" + formNode.getPath() + ".html");
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(SelvenoHost.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getAttribute" -> "urlResolver".equals(args[0]) ? urlResolver : null;
                case "getServerName", "getRemoteAddr" -> "127.0.0.1";
                default -> null;
            });
    RenderContext context = new RenderContext(request, null, root);
    context.setMainResource(resource);
    context.setSite((JCRSiteNode) formNode.getResolveSite());
    FormFlowHandler handler = (FormFlowHandler) SpringContextSingleton.getBeanInModulesContext("formFlowHandler");
    Form form = handler.initForm(resource);      // the flow's start state
    handler.saveValues(form, values);           // each step's submit
    handler.goToNextStep(form);
    handler.executeActions(request, context, resource, form);   // the last step: the form's actions
    String result = new org.json.JSONObject(form.getJsonActionResult().get(0)).getString("result");
    return session.getNodeByIdentifier(result).getPath();
}
