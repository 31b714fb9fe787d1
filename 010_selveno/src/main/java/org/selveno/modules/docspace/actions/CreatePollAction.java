/*
 * Creates a poll under the resource node from the request's question, optional end date and
 * answers, saves it, and records the poll in the docspace history kept in the user's HTTP session.
 * The poll, its "answers" list node and every answer are all added before the single save. The
 * pollQuestion, pollEnd and pollAnswer parameters must all be present, because each list is used
 * without a null check.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.render.filter.HistoryTrackerBean;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class CreatePollAction extends Action {
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        List<String> questions = parameters.get("pollQuestion");
        List<String> endDates = parameters.get("pollEnd");
        List<String> answers = parameters.get("pollAnswer");

        String question = questions.get(0);

        // The node name comes from the question text, using 30 as the length argument and a
        // further pass to keep it distinct from existing siblings.
        String name = JCRContentUtils.findAvailableNodeName(resource.getNode(), JCRContentUtils.generateNodeName(question, 30));
        JCRNodeWrapper poll = resource.getNode().addNode(name, "jnt:poll");
        poll.setProperty("question", question);

        // An empty or blank end date leaves the poll with no endDate property.
        if (!endDates.isEmpty() && !StringUtils.isEmpty(endDates.get(0))) {
            // The ISO parser accepts a bare date such as "2030-01-31" as well as a date with a
            // time.
            DateTime dateTime = ISODateTimeFormat.dateOptionalTimeParser().parseDateTime(endDates.get(0));
            poll.setProperty("endDate", dateTime.toCalendar(null));
        }
        JCRNodeWrapper answersNode = poll.addNode("answers", "jnt:answersList");

        for (String answer : answers) {
            // Answers with the same text still get distinct node names, while each label keeps the
            // exact answer text.
            String answerName = JCRContentUtils.findAvailableNodeName(answersNode, JCRContentUtils.generateNodeName(answer, 30));
            answersNode.addNode(answerName, "jnt:answer").setProperty("label", answer);
        }
        resource.getNode().getSession().save();


        // The history bean is looked up by name from the Spring context, and the poll identifier
        // is stored against the current HTTP session.
        HistoryTrackerBean bean = (HistoryTrackerBean) SpringContextSingleton.getBean("org.selveno.services.render.filter.HistoryTrackerBean.docspaceHistory");
        bean.addHistoryNode(req.getSession(), poll.getIdentifier());
        return ActionResult.OK_JSON;
    }
}
