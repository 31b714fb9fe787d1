package org.selveno.modules.mailchimp.action;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.mailchimp.api.ping.PingResult;
import org.selveno.modules.mailchimp.service.MailChimpService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;

/**
 * Site settings: validates the MailChimp API key sent as "apiKey" (or, without it, the stored key) and stores it on
 * the site through MailChimpService.validateKey; answers {valid, msg}.
 */
public class ValidateKeyAction extends Action {

    private MailChimpService mailChimpService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        PingResult result = mailChimpService.validateKey(resource.getNode().getResolveSite(),
                getParameter(parameters, "apiKey"));
        return new ActionResult(HttpServletResponse.SC_OK, null,
                new JSONObject().put("valid", result.isOk()).put("msg", result.msg));
    }

    public void setMailChimpService(MailChimpService mailChimpService) {
        this.mailChimpService = mailChimpService;
    }
}
