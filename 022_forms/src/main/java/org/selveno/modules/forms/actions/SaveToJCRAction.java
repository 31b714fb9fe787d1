package org.selveno.modules.forms.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.forms.api.ApiBackendType;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

/**
 * The form action that stores a submission in the repository, where the results API reads it: a fcnt:result below
 * the form's results (fcnt:formResults whose parentForm is the form, folder "submissions"), with parentReference
 * (the results node), origin (the page that sent it), ip_address, and one fcnt:resultField per field submitted with
 * a value that has a result label (label: the label node, result: the values).
 */
public class SaveToJCRAction extends Action implements ApiBackendType {

    @Override
    public String getBackendType() {
        return "jcr";
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String formId = parameters.get("formId").get(0);
        Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [fcnt:formResults] AS results WHERE results.[parentForm] = $formId", Query.JCR_SQL2);
        query.bindValue("formId", session.getValueFactory().createValue(formId));
        NodeIterator found = query.execute().getNodes();
        if (!found.hasNext()) {
            return new ActionResult(400, null,
                    new JSONObject().put("error", "The form has no results node"));
        }
        JCRNodeWrapper resultForm = (JCRNodeWrapper) found.nextNode();
        JCRNodeWrapper submissions = resultForm.hasNode("submissions") ? resultForm.getNode("submissions")
                : resultForm.addNode("submissions", "fcnt:submissions");
        JCRNodeWrapper labels = resultForm.getNode("labels");
        JCRNodeWrapper result = submissions.addNode("result-" + System.currentTimeMillis() + "-"
                + submissions.getNodes().getSize(), "fcnt:result");
        result.setProperty("parentReference", resultForm.getIdentifier());
        String referer = req.getHeader("Referer");
        result.setProperty("origin", referer != null ? referer : resource.getNode().getParent().getParent().getPath());
        result.setProperty("ip_address", req.getRemoteAddr());
        for (Map.Entry<String, List<String>> field : parameters.entrySet()) {
            if (labels.hasNode(field.getKey()) && field.getValue().stream().anyMatch(v -> v != null && !v.isEmpty())) {
                JCRNodeWrapper fieldNode = result.addNode(field.getKey(), "fcnt:resultField");
                fieldNode.setProperty("label", labels.getNode(field.getKey()).getIdentifier());
                fieldNode.setProperty("result", field.getValue().toArray(new String[0]));
            }
        }
        session.save();
        return new ActionResult(200, null,
                new JSONObject().put("actionName", getName()).put("result", result.getIdentifier()));
    }
}
