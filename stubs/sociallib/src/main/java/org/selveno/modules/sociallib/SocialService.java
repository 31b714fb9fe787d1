/*
 * Stand-in of the platform's social module: the activity stream. An activity is a node below the acting user's node
 * (<user>/activities), of the node type set for the activity type's prefix (jnt:socialActivity by default), with its
 * type (j:activityType), the path of its target (j:targetNode) and its arguments: under the names set for its
 * activity type, else as the values of j:parameters.
 */
package org.selveno.modules.sociallib;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRUserNode;

public class SocialService {

    private Map<String, String> activityNodeTypes = new HashMap<>();
    private Map<String, String> activityParameterNames = new HashMap<>();

    /** Adds the activity of the user (given by its key) in the session, unsaved. */
    public JCRNodeWrapper addActivity(String userKey, JCRNodeWrapper target, String activityType,
            JCRSessionWrapper session, Object... arguments) throws RepositoryException {
        JCRNodeWrapper user = session.getNode(userKey);
        JCRNodeWrapper activities = user.hasNode("activities") ? user.getNode("activities")
                : user.addNode("activities", "nt:unstructured");
        String nodeType = "jnt:socialActivity";
        for (Map.Entry<String, String> prefix : activityNodeTypes.entrySet()) {
            if (activityType.startsWith(prefix.getKey())) {
                nodeType = prefix.getValue();
            }
        }
        JCRNodeWrapper activity = activities.addNode(JCRContentUtils.findAvailableNodeName(activities,
                activityType + "-" + System.currentTimeMillis()), nodeType);
        activity.setProperty("j:activityType", activityType);
        activity.setProperty("j:targetNode", target.getPath());
        String[] values = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = String.valueOf(arguments[i]);
        }
        String[] names = StringUtils.split(activityParameterNames.get(activityType), ',');
        if (names == null) {
            activity.setProperty("j:parameters", values);
        } else {
            for (int i = 0; i < names.length && i < values.length; i++) {
                activity.setProperty(names[i].trim(), values[i]);
            }
        }
        return activity;
    }

    public JCRNodeWrapper addActivity(JCRUserNode user, JCRNodeWrapper target, String activityType,
            JCRSessionWrapper session, Object... arguments) throws RepositoryException {
        return addActivity(user.getUserKey(), target, activityType, session, arguments);
    }

    /** The node type of activities by activity type prefix (as docspace- for docnt:docspaceActivity). */
    public void setActivityNodeTypes(Map<String, String> activityNodeTypes) {
        this.activityNodeTypes = activityNodeTypes;
    }

    /** The comma-separated names of the arguments of an activity type. */
    public void setActivityParameterNames(Map<String, String> activityParameterNames) {
        this.activityParameterNames = activityParameterNames;
    }
}
