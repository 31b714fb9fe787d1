/*
 * Serves ajax requests about the current user's notifications and subscriptions, dispatching on
 * the "action" parameter to NotificationsService. Each request starts from a fresh 200 result with
 * an empty JSON object. The branches either return it unchanged after a side effect or fill it
 * with a result code and JSON body. List and count requests produce JSON, while subscribe,
 * unsubscribe and refresh-time updates answer with the empty object.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.docspace.notifications.NotificationsRowsBuilder;
import org.selveno.modules.docspace.notifications.NotificationsService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action that reads the notifications nodes for current user
 *
 */
public class ManageNotificationsAction extends Action {

    private NotificationsService notificationsService;

    @Override
    public ActionResult doExecute(HttpServletRequest req,
                                  RenderContext renderContext, Resource resource, JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        String action = parameters.get("action").get(0);
        // a fresh result per request, since it gets modified below
        ActionResult actionResult = new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject());

        switch (action) {
            case "subscriptionList":
                // When the list lookup fails, the result already carries 500, and the break leads
                // to the final return, so the error code still reaches the client.
                if (getSubscriptionList(session, actionResult))
                    return actionResult;
                else
                    break;
            case "subscribe":
                notificationsService.addSubscriptionAction(session, parameters.get("nodeIdentifier").get(0));
                // Subscribe and unsubscribe act on the first "nodeIdentifier" value and answer
                // with the untouched empty JSON and 200.
                break;
            case "unsubscribe":
                notificationsService.removeSubscription(session, parameters.get("nodeIdentifier").get(0));
                break;
            case "newNotificationsCount":
                int count = notificationsService.newNotificationsCount(renderContext);
                JSONObject obj = new JSONObject();
                // append wraps the value in an array, so the body is
                // {"newNotificationsCount":[n]}.
                obj.append("newNotificationsCount", count);
                actionResult.setResultCode(HttpServletResponse.SC_OK);
                actionResult.setJson(obj);
                return actionResult;
            case "notificationsList":
                return getNotificationsList(renderContext, parameters, actionResult, resource);
            case "updateRefreshTime":
                String time = parameters.get("time").get(0);
                // No break follows, so this case falls into default and returns the empty 200
                // result.
                notificationsService.updateRefreshTime(session, time);
            default:
                return actionResult;
        }
        return actionResult;
    }

    /**
     * Reads the "page" parameter (0 when absent), asks the service for that page and renders the
     * rows as JSON through NotificationsRowsBuilder. The "page" field in the answer is the next
     * page to ask for: a request for page 2 answers with page 3.
     */
    private ActionResult getNotificationsList(RenderContext renderContext, Map<String, List<String>> parameters, ActionResult actionResult, Resource resource) throws JSONException {
        String page = "0";
        if (parameters.get("page") != null) {
            page = parameters.get("page").get(0);
        }

        List<Map<String, String>> notifications = notificationsService.notificationsList(renderContext,
                Integer.parseInt(page));
        JSONObject obj = new NotificationsRowsBuilder(renderContext, resource).buildJsonRows(notifications);
        obj.put("page", Integer.parseInt(page) + 1);
        actionResult.setResultCode(HttpServletResponse.SC_OK);
        actionResult.setJson(obj);

        return actionResult;
    }

    /**
     * Writes the subscription list into actionResult and returns whether doExecute should return
     * it directly. An empty list gives 204 with no JSON change, and a non-empty list gives 200 and
     * {"subscriptionList":[...]} with one entry per subscription. A null list sets 500 and returns
     * false.
     */
    private boolean getSubscriptionList(JCRSessionWrapper session, ActionResult actionResult) throws JSONException {
        List<Map<String, String>> subscriptionList = notificationsService.getSubscriptionList(session);

        if (subscriptionList != null) {
            if (subscriptionList.size() == 0) {
                actionResult.setResultCode(HttpServletResponse.SC_NO_CONTENT);
                return true;
            }

            JSONObject jsonAnswer = new JSONObject();

            for (Map<String, String> subscription : subscriptionList) {
                jsonAnswer.append("subscriptionList", subscription);
            }
            actionResult.setResultCode(HttpServletResponse.SC_OK);
            actionResult.setJson(jsonAnswer);
            return true;
        } else {
            actionResult.setResultCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return false;
        }

    }


    public void setNotificationsService(NotificationsService notificationsService) {
        this.notificationsService = notificationsService;
    }

}
