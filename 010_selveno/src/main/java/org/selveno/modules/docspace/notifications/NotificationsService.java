/*
 * Keeps per-user notification subscriptions and builds notification feeds from docspace activity
 * nodes stored in a JCR repository. A subscription is a node path kept in a multi-valued property
 * on the user node. The add entry points check for an existing entry and then call
 * addSubscription, which writes in a session opened as that user and serializes writes per path
 * with a semaphore. Removal and document moves rewrite the whole property. notificationsList and
 * newNotificationsCount both go through notifications, which runs the JCR-SQL2 query from
 * notificationRows in a system session and turns each activity into a string map, filtered by the
 * user's workspaces and subscribed collections. The remaining methods create activity nodes, and
 * the injected services must be set through the setters before any of this runs.
 */
package org.selveno.modules.docspace.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.functions.Functions;
import org.selveno.modules.sociallib.SocialService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.WebUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationsService.class);

    private JCRTemplate jcrTemplate;
    private SocialService socialService;
    private SelvenoUserManagerService selvenoUserManagerService;
    private SelvenoGroupManagerService selvenoGroupManagerService;

    /**
     * Number of entries per page in notificationsList; page n covers sorted indices 5n to 5n+4.
     */
    private final int PAGE_LENGTH = 5;
    /**
     * Multi-valued string property on user nodes holding subscribed node paths; notificationRows
     * reads it as one string and splits it on spaces.
     */
    private final String SUBSCRIPTION_PROPERTY = "notificationsSubscribed";
    private final String COLLECTION_LIST_MIXIN = "docmix:collectionOfActivity";
    /**
     * Property on collection activity nodes holding the collection path;
     * addCollectionNotifications reads it back to match against the user's subscribed collections.
     */
    private final String COLLECTION_PATH = "collection";
    private final String NUM_FILES_TO_COLLECTION = "numFilesAdded";
    /**
     * Added to a user node on its first subscription; addSubscription uses its presence to decide
     * between creating the property and appending to it.
     */
    private final String SUBSCRIPTION_MIXIN = "docmix:notificationsSubscribed";
    /**
     * Read back with getDate in notificationRows, so whatever updateRefreshTime stores must
     * convert to a date there.
     */
    private final String REFRESH_TIME_PROPERTY = "notificationsRefreshDate";
    /**
     * Marks a task that already has an overdue activity, so registerOverDueTasks reports each task
     * once.
     */
    private final String OVERDUE_MIXIN = "docmix:overduetask";

    /**
     * Matched inside the path group of notificationRows, so when the user has subscriptions these
     * types only count under subscribed paths; a type containing % is compared with like instead
     * of equality.
     */
    private String[] permittedActivityTypes = {
            "docspace-filecontentupdated",
            "docspace-documentdescriptionupdated",
            "docspace-documenttitleupdated",
            "docspace-documentpublished",
            "docspace-moved",
            "docspace-newcomment",
            "docspace-newnotecomment",
            "docspace-lockeddoc",
            "docspace-releasedoc",
            "docspace-rejectreview",
            "docspace-startreview",
            "docspace-acceptreview",
            "docspace-newnote",
            "docspace-newfile",
            "docspace-newnoteadded",
            "docspace-newtask",
            "docspace-assigntask",
            "docspace-unassigntask",
            "docspace-starttask",
            "docspace-suspendtask",
            "docspace-finishtask"
    };

    /**
     * Subscribes the user stored at the task's assigneeUserKey to the task path; unlike the other
     * entry points, no subscriptionExists check runs first, so addSubscription appends the path
     * whatever the property already holds.
     */
    public void subscribeTaskAssignee(JCRNodeWrapper task) {
        try {
            if (task.hasProperty("assigneeUserKey")) {
                // The property value is used as a node path in the task's own session; the cast to
                // JCRUserNode is unchecked, and a ClassCastException would not be caught by the
                // RepositoryException handler.
                JCRUserNode assignee = (JCRUserNode) task.getSession().getNode(task.getProperty("assigneeUserKey").getString());
                addSubscription(assignee, task.getPath());
            }
        } catch (RepositoryException e) {
            // Failures are logged only when debug logging is enabled; in every case the caller
            // sees no error.
            if (logger.isDebugEnabled()) {
                logger.error("Failed to add subscription: (subscribeTaskAssignee) " + e.getMessage());
            }
        }
    }

    /**
     * Subscribes node.getUser() to the node's path unless subscriptionExists already finds that
     * path; a repository failure is swallowed except for the debug-gated log.
     */
    public void loneTaskSubscriptionAfterTaskPosted(JCRNodeWrapper node) {
        final JCRUserNode user = node.getUser();
        final String nodePath = node.getPath();

        try {
            if (subscriptionExists(node)) {
                return;
            }
            addSubscription(user, nodePath);
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Failed to add subscription: (loneTaskSubscriptionAfterTaskPosted) " + e.getMessage());
            }
        }
    }

    /**
     * Expects a node two levels below the document. When the session user is the document's
     * creator nothing happens. Otherwise node.getUser() is subscribed through
     * addSubscriptionRules, and the creator is subscribed in a session opened as that creator.
     */
    public void addSubscriptionAfterCommentTaskPosted(JCRNodeWrapper node) {
        try {
            final JCRNodeWrapper mainDocument = node.getParent().getParent();

            // Compares the current session's user name with the document's creation user, so a
            // creator acting on their own document gets no subscriptions here.
            if (mainDocument.getSession().getUser().getUsername().equals(mainDocument.getCreationUser())) {
                return;
            }

            if (!subscriptionExists(mainDocument)) {
                addSubscriptionRules(mainDocument);
            }

            // The callback runs as the creator, in the default workspace and the caller's locale;
            // lookup of the creator name must succeed before doExecute is reached.
            jcrTemplate.doExecute(selvenoUserManagerService.lookup(mainDocument.getCreationUser()).getSelvenoUser(), "default", mainDocument.getSession().getLocale(), new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRUserNode user = session.getUserNode();
                    // The document is fetched again by identifier so the path passed on is the one
                    // visible in the creator's session.
                    JCRNodeWrapper newNode = session.getNodeByIdentifier(mainDocument.getIdentifier());

                    if (!subscriptionExists(newNode)) {
                        addSubscription(user, newNode.getPath());
                    }

                    // Saves the creator's session; addSubscription has already saved its own
                    // session, so this mainly persists anything else pending there.
                    session.save();
                    return null;
                }
            });
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Failed to add subscription to node that received a comment: (addSubscriptionAfterCommentPosted) " + e.getMessage());
            }
        }
    }

    /**
     * Same check-then-add sequence as loneTaskSubscriptionAfterTaskPosted: node.getUser() is
     * subscribed to the node path unless subscriptionExists finds it.
     */
    public void addSubscriptionRules(JCRNodeWrapper node) {
        final JCRUserNode user = node.getUser();
        final String nodePath = node.getPath();

        try {

            if (subscriptionExists(node)) {
                return;
            }

            addSubscription(user, nodePath);
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Failed to add subscription after document created: (addSubscriptionRules) " + e.getMessage());
            }
        }
    }

    /**
     * Subscribes the session's user to the node with the given identifier, in a new session as the
     * same user. A failure, such as an unknown identifier, is logged at error level with its stack
     * trace, whatever the log level.
     */
    public void addSubscriptionAction(JCRSessionWrapper session, final String nodeIdentifier) {
        try {
            jcrTemplate.doExecute(session.getUser(), "default", session.getLocale(), new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRUserNode user = session.getUserNode();
                    JCRNodeWrapper newNode = session.getNodeByIdentifier(nodeIdentifier);

                    if (!subscriptionExists(newNode)) {
                        addSubscription(user, newNode.getPath());
                    }

                    session.save();
                    return null;
                }
            });
        } catch (RepositoryException e) {
            logger.error("Failed to add subscription: (addSubscriptionAction) " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the subscription property without every entry equal to the node's current path, so
     * duplicate entries go together. A user with no property makes getProperty throw before
     * anything changes, and the debug-gated log then swallows it.
     */
    public void removeSubscription(JCRSessionWrapper session, final String nodeIdentifier) {
        try {
            jcrTemplate.doExecute(session.getUser(), "default", session.getLocale(), new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRUserNode user = session.getUserNode();
                    // The property is read before the identifier is resolved; if either step
                    // fails, nothing is written.
                    JCRValueWrapper[] paths = user.getProperty(SUBSCRIPTION_PROPERTY).getValues();
                    List<String> subscriptions = new ArrayList<String>();
                    String path = session.getNodeByIdentifier(nodeIdentifier).getPath();

                    for (JCRValueWrapper currentPath : paths) {
                        if (!currentPath.getString().equals(path)) {
                            subscriptions.add(currentPath.getString());
                        }
                    }

                    // Written even when no entry matched; removing the last subscription leaves
                    // the property with an empty value array.
                    user.setProperty(SUBSCRIPTION_PROPERTY, subscriptions.toArray(new String[subscriptions.size()]));
                    session.save();
                    return null;
                }
            });
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Runs the same full-text contains query on two user node types, each in its own try, so a
     * failure on the first type does not skip the second. contains only narrows the candidates;
     * updateSubscription then replaces exact matches only.
     */
    public void updateNotificationsOnDocumentMove(String oldPath, String newPath, JCRSessionWrapper session) {

        // sqlEncode prepares the path for the single-quoted literal in the query.
        String query = "SELECT * FROM [jnt:user] as user where contains(user." + SUBSCRIPTION_PROPERTY + ", '" + JCRContentUtils.sqlEncode(oldPath) + "')";

        try {
            Query q = session.getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
            QueryResult queryResult = q.execute();
            updateSubscription(queryResult.getNodes(), session, oldPath, newPath);
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Update of notifications on document move failed: " + e.getMessage());
            }
        }

        query = "SELECT * FROM [jnt:externalUser] as user where contains(user." + SUBSCRIPTION_PROPERTY + ", '" + JCRContentUtils.sqlEncode(oldPath) + "')";

        try {
            Query q = session.getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
            QueryResult queryResult = q.execute();
            updateSubscription(queryResult.getNodes(), session, oldPath, newPath);
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Update of notifications on document move failed: " + e.getMessage());
            }
        }
    }

    /**
     * Each matched user node is fetched again through the given session, so the edits belong to
     * that session. Failures on one user are logged behind the debug check and the loop moves on.
     * A single save at the end persists every user changed.
     */
    private void updateSubscription(NodeIterator nodes, JCRSessionWrapper session, String oldPath, String newPath) {
        while (nodes.hasNext()) {
            try {
                JCRNodeWrapper user = (JCRNodeWrapper) nodes.next();
                JCRNodeWrapper userNode = session.getNode(user.getPath());

                JCRValueWrapper[] paths = userNode.getProperty(SUBSCRIPTION_PROPERTY).getValues();
                List<String> subscriptions = new ArrayList<String>();

                for (JCRValueWrapper currentPath : paths) {
                    // Only exact matches are replaced; for a move from /a/doc to /b/doc, an entry
                    // /a/doc becomes /b/doc, while /a/doc/child stays as it was.
                    if (currentPath.getString().equals(oldPath)) {
                        subscriptions.add(newPath);
                        continue;
                    }

                    // Other entries keep their original order, so the rewritten array differs only
                    // at replaced positions.
                    subscriptions.add(currentPath.getString());
                }

                userNode.setProperty(SUBSCRIPTION_PROPERTY, subscriptions.toArray(new String[subscriptions.size()]));
            } catch (RepositoryException e) {
                if (logger.isDebugEnabled()) {
                    logger.error(e.getMessage());
                }
            }
        }

        try {
            session.save();
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Session could not be saved: (updateSubscription) " + e.getMessage());
            }
        }
    }

    /**
     * Runs as the session's user and returns one map per subscribed path that still resolves, with
     * keys nodePath, name, identifier and type. It returns null when the callback fails, which
     * includes a user without the subscription property, because getProperty then throws.
     */
    public List<Map<String, String>> getSubscriptionList(JCRSessionWrapper session) {
        try {
            return (List<Map<String, String>>) jcrTemplate.doExecute(session.getUser(), "default", session.getLocale(), new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper s) throws RepositoryException {
                    JCRUserNode user = s.getUserNode();
                    JCRValueWrapper[] paths = user.getProperty(SUBSCRIPTION_PROPERTY).getValues();
                    List<Map<String, String>> subscriptions = new ArrayList<Map<String, String>>();

                    for (JCRValueWrapper currentPath : paths) {
                        Map<String, String> currentSubscription = new HashMap<String, String>();

                        // Stale subscriptions, such as paths of deleted nodes, are skipped here
                        // but left in the property.
                        if (!s.nodeExists(currentPath.getString())) {
                            continue;
                        }

                        JCRNodeWrapper currentNode = s.getNode(currentPath.getString());

                        if (currentNode == null) {
                            continue;
                        }

                        // Values are escaped for page output: the path through WebUtils.escapePath
                        // and the node name through the JSTL escapeXml function.
                        currentSubscription.put("nodePath", WebUtils.escapePath(currentPath.getString()));
                        currentSubscription.put("name", Functions.escapeXml(currentNode.getName()));
                        currentSubscription.put("identifier", currentNode.getIdentifier());
                        // Any primary type name containing docnt:note is reported as note; every
                        // other type is reported as document.
                        currentSubscription.put("type", StringUtils.contains(currentNode.getPrimaryNodeTypeName(), "docnt:note") ? "note" : "document");
                        subscriptions.add(currentSubscription);
                    }

                    return subscriptions;
                }
            });
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Sorts all notifications newest first, by the lastModified string and then by the created
     * string, and returns one page. Any exception, including a subList with a start past the end
     * or a negative page, gives an empty list. For example, with 12 items page 3 asks for
     * subList(15, 12), which throws, and the caller gets an empty list.
     */
    public List<Map<String, String>> notificationsList(final RenderContext renderContext, int page) {
        try {
            List<Map<String, String>> list = notifications(renderContext);

            Collections.sort(list, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> a, Map<String, String> b) {
                    // Comparing b to a reverses the natural string order, so later values come
                    // first.
                    int comp = b.get("lastModified").compareTo(a.get("lastModified"));

                    if (comp != 0) {
                        return comp;
                    }

                    comp = b.get("created").compareTo(a.get("created"));
                    return comp;
                }
            });
            // Clamps the end to the list size; with 12 items and page 2, 5 times 3 is 15, which is
            // not below 12, so rightIndex is 12 and the page holds items 10 and 11.
            int rightIndex = list.size() > PAGE_LENGTH * (page + 1) ? PAGE_LENGTH * (page + 1) : list.size();

            return list.subList(PAGE_LENGTH * page, rightIndex);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Runs the activity query and every read with a system session instead of the caller's
     * session. Each row goes to one of three paths by activity type. A row is kept only when its
     * handler allows it and its map is not empty. A failing row is logged and skipped, and a
     * failed query gives an empty list.
     */
    private List<Map<String, String>> notifications(final RenderContext renderContext) {
        try {
            return (List<Map<String, String>>) jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    NodeIterator nodes = notificationRows(renderContext, session);
                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();

                    if (nodes != null) {
                        JCRNodeWrapper currentNode;
                        JCRUserNode user = renderContext.getMainResource().getNode().getUser();
                        // Computed once per call and reused for each row; addOverdueTaskActivity
                        // runs its own userWorkspaces query for every overdue row.
                        List<String> workspaces = userWorkspaces(session, user);

                        while (nodes.hasNext()) {
                            boolean storeMap = true;
                            try {
                                currentNode = (JCRNodeWrapper) nodes.next();
                                Map<String, String> map = new HashMap<String, String>();

                                // Collection activities bypass the workspace check; their
                                // visibility depends only on the user's subscribed collections.
                                if (currentNode.getProperty("j:activityType").getString().equals("docspace-addedtocollection") ||
                                        currentNode.getProperty("j:activityType").getString().equals("docspace-addedmultipletocollection") ||
                                        currentNode.getProperty("j:activityType").getString().equals("docspace-docincollectionupdated")) {
                                    storeMap = addCollectionNotifications(currentNode, session, user, map);
                                } else if (currentNode.getProperty("j:activityType").getString().equals("docspace-overduetask")) {
                                    storeMap = addOverdueTaskActivity(session, user, currentNode, map);
                                } else if (nodeInWorkspaces(workspaces, currentNode.getProperty("j:targetNode").getString())) {
                                    if (currentNode.getProperty("j:activityType").getString().equals("docspace-massimport")) {
                                        // Mass import counts are copied before setCoreProperties;
                                        // if the target then no longer resolves, storeMap turns
                                        // false and the map is dropped anyway.
                                        map.put("nbFilesImported", currentNode.getProperty("nbFilesImported").getString());
                                        map.put("nbFilesSkipped", currentNode.getProperty("nbFilesSkipped").getString());
                                        map.put("nbFilesRejected", currentNode.getProperty("nbFilesRejected").getString());
                                    }

                                    JCRNodeWrapper node = setCoreProperties(session, currentNode, user, map);

                                    if (node != null) {
                                        if (node.hasProperty("jcr:title")) {
                                            map.put("displayName", node.getProperty("jcr:title").getString());
                                        }

                                        // For posts and tasks the node two levels up is recorded,
                                        // so the feed can name the item that contains the post or
                                        // task.
                                        if (node.isNodeType("jnt:post") || node.isNodeType("jnt:task")) {
                                            JCRNodeWrapper parent = node.getParent().getParent();
                                            map.put("grandParentPath", parent.getPath());
                                            map.put("grandParentName", parent.getName());
                                            map.put("grandParentType", parent.getPrimaryNodeTypeName());

                                            if (node.hasProperty("assigneeUserKey")) {
                                                // The assignee name comes from the node at the
                                                // stored path; if that node no longer exists,
                                                // getNode throws, the row catch logs it and the
                                                // whole row is dropped.
                                                map.put("assignee", session.getNode(node.getProperty("assigneeUserKey").getString()).getName());
                                            }
                                        }
                                    } else {
                                        storeMap = false;
                                    }
                                } else {
                                    storeMap = false;
                                }

                                // The size check drops rows whose handler returned true without
                                // filling the map: collection activities that match no subscribed
                                // collection, and overdue tasks outside the user's workspaces.
                                if (map.size() > 0 && storeMap) {
                                    list.add(map);
                                }
                            } catch (RepositoryException e) {
                                logger.error("Something bad happened in NotificationsService (notificationsList): " + e.getMessage());
                            }
                        }
                    }
                    return list;
                }
            });
        } catch (RepositoryException e) {
            logger.error("Failed to get notification : (notifications) " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Fills the keys shared by every notification and returns the target node. It returns null
     * when the target path no longer resolves or any repository call fails, and callers treat null
     * as a drop. The map can already be partly filled at that point, so callers must not keep it
     * after a null result.
     */
    private JCRNodeWrapper setCoreProperties(JCRSessionWrapper session, JCRNodeWrapper currentNode, JCRUserNode user, Map<String, String> map) {
        try {
            map.put("activityType", currentNode.getProperty("j:activityType").getString());
            map.put("targetNode", currentNode.getProperty("j:targetNode").getString());
            map.put("lastModified", currentNode.getProperty("jcr:lastModified").getString());
            map.put("created", currentNode.getProperty("jcr:created").getString());
            map.put("lastModifiedBy", currentNode.getProperty("jcr:lastModifiedBy").getString());

            // The jnt:user ancestor of the activity node, as found by getParentOfType, decides the
            // profile link: the workspace-user view when it is the current user, the public view
            // otherwise.
            JCRNodeWrapper activityUser = JCRContentUtils.getParentOfType(currentNode, "jnt:user");

            if (activityUser != null) {
                // If this fixed site node cannot be read, the PathNotFoundException reaches the
                // outer catch and the whole activity is dropped through a null return.
                String siteUUID = session.getNode("/sites/wsfaccess").getIdentifier();
                if (user.getIdentifier().equals(activityUser.getIdentifier())) {
                    map.put("activityUserUrl", activityUser.getPath() + ".workspace-user.html?jsite=" + siteUUID + "");
                } else {
                    map.put("activityUserUrl", activityUser.getPath() + ".workspace-public-user.html?jsite=" + siteUUID + "");
                }
            }

            if (currentNode.hasProperty("previousPath")) {
                // Keeps the last path segment, for example report.pdf from /files/old/report.pdf;
                // split drops trailing empty strings, so a path ending in a slash still yields its
                // last name.
                String[] parts = currentNode.getProperty("previousPath").getString().split("/");
                map.put("previousName", parts[parts.length - 1]);
            }

            JCRNodeWrapper node = null;

            try {
                // Only a missing target path is caught here; other failures fall through to the
                // outer catch, which also returns null.
                node = session.getNode(currentNode.getProperty("j:targetNode").getString());
            } catch (PathNotFoundException e) {
                return null;
            }

            // Set only for nodes with a jcr:content child; a child without jcr:mimeType throws,
            // and the activity is then dropped through the outer catch.
            if (node.hasNode("jcr:content")) {
                map.put("mimeType", node.getNode("jcr:content").getProperty("jcr:mimeType").getString());
            }

            map.put("targetType", node.getPrimaryNodeTypeName());
            map.put("nodeName", node.getName());
            // May be null when the node has no thumbnail entry; the HashMap stores the null value.
            map.put("thumbnailUrl", node.getThumbnailUrls().get("thumbnail"));

            if (node.hasProperty("jcr:title")) {
                map.put("displayName", node.getProperty("jcr:title").getString());
            }

            return node;

        } catch (RepositoryException e) {
            logger.error("Failed to write core properties: (setCoreProperties) " + e.getMessage());
            return null;
        }
    }

    /**
     * Lists paths of docspace nodes whose ACL has an entry for the user or one of the user's
     * groups, whatever the granted roles. Returns an empty list when the query fails.
     */
    private List<String> userWorkspaces(JCRSessionWrapper session, JCRUserNode user) {
        List<String> list = new ArrayList<String>();
        // Each group path contributes only its last segment as the principal name, for example
        // /groups/editors adds the condition ace.[j:principal] = 'g:editors'; the groups named
        // guest and users are skipped.
        List<String> membershipByPath = selvenoGroupManagerService.getMembershipByPath(user.getUserKey());
        // Joins each docspace node to its child ACL and that ACL's child ACEs; a workspace with
        // several matching ACEs comes back once per ACE, so the list can hold duplicate paths.
        StringBuilder query = new StringBuilder("SELECT ws.* FROM ['docmix:docspace'] as ws inner join ['jnt:acl'] as acl on ischildnode(acl, ws) inner join ['jnt:ace'] as ace on ischildnode(ace, acl) where ace.[j:principal] = 'u:").append(user.getName()).append("'");

        for (String groupPath : membershipByPath) {
            String groupKey = StringUtils.substringAfterLast(groupPath, "/");
            if (!"guest".equals(groupKey) && !"users".equals(groupKey)) {
                query.append(" or ace.[j:principal] = 'g:").append(groupKey).append("'");
            }
        }
        try {
            Query q = session.getWorkspace().getQueryManager().createQuery(query.toString(), "JCR-SQL2");
            QueryResult queryResult = q.execute();
            NodeIterator nodes = queryResult.getNodes();

            while (nodes.hasNext()) {
                JCRNodeWrapper ws = (JCRNodeWrapper) nodes.next();
                list.add(ws.getPath());
            }

            return list;
        } catch (RepositoryException e) {
            logger.error("userWorkspaces() failed: " + e.getMessage());
            return new ArrayList<String>();
        }
    }

    /**
     * Matches when nodePath is the workspace path or lies below it. For example, "/sites/s/ws"
     * does not match "/sites/s/ws2/doc". workspaces must not be null.
     */
    private boolean nodeInWorkspaces(List<String> workspaces, String nodePath) {
        for (String wsPath : workspaces) {
            if (nodePath.equals(wsPath) || nodePath.startsWith(wsPath + "/")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false only when the task no longer resolves or a repository call fails. A task
     * outside the user's workspaces returns true with the map left empty.
     */
    private boolean addOverdueTaskActivity(JCRSessionWrapper session, JCRUserNode user, JCRNodeWrapper currentNode, Map<String, String> map) {
        try {
            List<String> workspaces = userWorkspaces(session, user);
            String taskPath = currentNode.getProperty("j:targetNode").getString();

            if (!nodeInWorkspaces(workspaces, taskPath)) { // Removes all overdue tasks that are not part of the current user workspaces.
                // The map is still empty here, so the size check in notifications discards the
                // row.
                return true;
            }

            JCRNodeWrapper node = setCoreProperties(session, currentNode, user, map);

            if (node != null) {
                // Overdue tasks always get grandparent keys, taken from the node two levels above
                // the task.
                JCRNodeWrapper parent = node.getParent().getParent();
                map.put("grandParentPath", parent.getPath());
                map.put("grandParentName", parent.getName());
                map.put("grandParentType", parent.getPrimaryNodeTypeName());
            } else {
                return false;
            }

            return true;
        } catch (RepositoryException e) {
            logger.error("addOverdueTaskActivity failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Keeps a collection activity only when its collection is among the UUIDs in the user's
     * collections/subscribedCollections. An activity without the collection property, or with no
     * match, returns true with an empty map, so the caller drops it. A subscribed collection that
     * no longer exists is skipped; another referenced node that no longer exists gives false and a
     * debug log.
     */
    private boolean addCollectionNotifications(JCRNodeWrapper currentNode, JCRSessionWrapper session, JCRUserNode user, Map<String, String> map) {
        try {
            if (currentNode.hasProperty(COLLECTION_PATH)) {
                JCRNodeWrapper col = session.getNode(currentNode.getProperty(COLLECTION_PATH).getString());
                // The user node is read again through the system session so its collections child
                // can be reached whatever the caller's own rights.
                if (session.getNode(user.getPath()).hasNode("collections")) {
                    JCRNodeWrapper collections = session.getNode(user.getPath() + "/collections");
                    if (collections != null && collections.hasProperty("subscribedCollections")) {
                        JCRValueWrapper[] userCollections = collections.getProperty("subscribedCollections").getValues();
                        for (JCRValueWrapper userCollection : userCollections) {
                            JCRNodeWrapper prop;
                            try {
                                prop = session.getNodeByUUID(userCollection.getString());
                            } catch (ItemNotFoundException e) {
                                continue;
                            }
                            // The first subscribed collection with the same path as the activity's
                            // collection fills the map and ends the search.
                            if (col != null && prop != null && col.getPath().equals(prop.getPath())) {
                                JCRNodeWrapper node = setCoreProperties(session, currentNode, user, map);
                                if (node == null) {
                                    return false;
                                }
                                if (currentNode.hasProperty(NUM_FILES_TO_COLLECTION)) {
                                    // Present on activities from
                                    // createAddMultipleToCollectionActivity, which stores the
                                    // count as a string.
                                    map.put("numFilesAdded", currentNode.getProperty(NUM_FILES_TO_COLLECTION).getString());
                                }
                                map.put("collectionPath", col.getPath());
                                map.put("collectionName", col.getName());
                                return true;
                            }
                        }
                    }
                }
            }

            return true;
        } catch (ItemNotFoundException e) {
            logger.debug("Something bad happened in NotificationsService (addCollectionNotifications): " + e.getMessage());
            return false;
        } catch (PathNotFoundException e) {
            logger.debug("Something bad happened in NotificationsService (addCollectionNotifications): " + e.getMessage());
            return false;
        } catch (RepositoryException e) {
            logger.error("Something bad happened in NotificationsService (addCollectionNotifications): " + e.getMessage());
            return false;
        }
    }

    /**
     * Counts every notification from notifications without paging, so the value is not capped at
     * PAGE_LENGTH. The rows come from notificationRows, which only looks back to the last refresh
     * or 14 days.
     */
    public int newNotificationsCount(RenderContext renderContext) {
        return notifications(renderContext).size();
    }

    /**
     * Stores the value as given, in a session opened as the session's user. If a later getDate in
     * notificationRows cannot convert it, that query fails and the feed comes back empty.
     */
    public void updateRefreshTime(JCRSessionWrapper session, final String time) {
        try {
            jcrTemplate.doExecute(session.getUser(), "default", session.getLocale(), new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    session.getUserNode().setProperty(REFRESH_TIME_PROPERTY, time);
                    session.save();
                    return null;
                }
            });
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Failed to update refresh time for notifications: " + e.getMessage());
            }
        }
    }

    /**
     * Reports true only when the property on node.getUser() holds an entry exactly equal to
     * node.getPath(); a missing property or a repository error gives false.
     */
    private boolean subscriptionExists(JCRNodeWrapper node) {
        final JCRUserNode user = node.getUser();
        final String path = node.getPath();

        try {
            if (user.hasProperty("notificationsSubscribed")) {
                JCRValueWrapper[] paths = user.getProperty("notificationsSubscribed").getValues();
                for (JCRValueWrapper currentPath : paths) {
                    if (currentPath.getString().equals(path)) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Something went wrong when checking for subscriptions: (subscriptionExists) " + e.getMessage());
            }
            return false;
        }

        return false;
    }

    /**
     * One single-permit semaphore per subscribed node path, created on first use; nothing here
     * removes entries, so the map grows with each distinct path.
     */
    final ConcurrentHashMap<String, Semaphore> userSemaphores = new ConcurrentHashMap<String, Semaphore>();

    /**
     * Writes the subscription in a session opened as the given user, in the default workspace with
     * an English locale, independent of the caller's session.
     */
    private void addSubscription(final JCRUserNode user, final String nodePath) throws RepositoryException {

        jcrTemplate.doExecute(user.getSelvenoUser(), "default", Locale.ENGLISH, new JCRCallback<Object>() {

            @Override
            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JCRUserNode userNode = session.getUserNode();
                // If two threads both miss, putIfAbsent returns the semaphore the winner stored,
                // and the loser adopts it, so both share one permit.
                Semaphore latch = userSemaphores.get(nodePath);
                if (latch == null) {
                    Semaphore newLatch = new Semaphore(1);
                    latch = userSemaphores.putIfAbsent(nodePath,newLatch);
                    if (latch == null) {
                        latch = newLatch;
                    }
                }

                try {
                    // The permit covers the check of the mixin and the write. An interrupted wait
                    // restores the thread's interrupt flag and rethrows as a RepositoryException.
                    latch.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RepositoryException(e);
                }


                try {
                    // The first subscription adds the mixin and a one-element property and saves
                    // at once; later calls append without checking for duplicates. The permit is
                    // released in finally even when save fails.
                    if (!userNode.isNodeType(SUBSCRIPTION_MIXIN)) {
                        userNode.addMixin(SUBSCRIPTION_MIXIN);
                        userNode.setProperty(SUBSCRIPTION_PROPERTY, new String[]{nodePath});
                        userNode.getSession().save();
                    } else {
                        userNode.getProperty(SUBSCRIPTION_PROPERTY).addValue(nodePath);
                    }

                    session.save();
                } finally {
                    latch.release();
                }
                return null;

            }
        });
    }

    /**
     * Builds and runs the activity query for the render context's user, or returns null when it
     * fails. With subscriptions /a and /b the condition is: ((target like '/a%' or target like
     * '/b%') and (permitted types)) or the appended types. Without subscriptions the path group is
     * left out, so the permitted types match at any path. Both forms then apply the date and
     * author filters.
     */
    private NodeIterator notificationRows(RenderContext renderContext, JCRSessionWrapper session) {
        try {
            JCRUserNode userNode = renderContext.getMainResource().getNode().getUser();
            DateTime twoWeeksAgo = new DateTime().minusDays(14);
            String query = "select * from [docnt:docspaceActivity] as activity where ((";

            if (userNode.hasProperty(SUBSCRIPTION_PROPERTY) && StringUtils.isNotEmpty(userNode.getPropertyAsString(SUBSCRIPTION_PROPERTY))) {
                query += "(";
                // The multi-valued property is read as one string and split on spaces, and each
                // part becomes a prefix match on j:targetNode, which also covers the descendants
                // of a subscribed path.
                String[] paths = userNode.getPropertyAsString(SUBSCRIPTION_PROPERTY).split(" ");
                for (int i = 0; i < paths.length; i++) {
                    if (i < paths.length - 1) {
                        query += "activity.['j:targetNode'] like '" + JCRContentUtils.sqlEncode(paths[i]) + "%' or ";
                    } else {
                        query += "activity.['j:targetNode'] like '" + JCRContentUtils.sqlEncode(paths[i]) + "%') and ";
                    }
                }
            }

            query += "(";

            for (int i = 0; i < permittedActivityTypes.length; i++) {
                String permittedActivityType = permittedActivityTypes[i];
                // None of the listed types contains %, so each of them is compared with equality.
                String comparison = permittedActivityType.contains("%") ? "like" : "=";

                if (i < permittedActivityTypes.length - 1) {
                    query += "activity.['j:activityType'] " + comparison + " '" + permittedActivityType + "' or ";

                } else {
                    query += "activity.['j:activityType'] " + comparison + " '" + permittedActivityType + "'))";
                    // These types sit outside the path group, so they are returned for any target
                    // path; whether the user sees them is then decided in notifications.
                    query += " or activity.['j:activityType'] = 'docspace-massimport'";
                    query += " or activity.['j:activityType'] = 'docspace-overduetask'";
                    query += " or activity.['j:activityType'] = 'docspace-newfile'";
                    query += " or activity.['j:activityType'] = 'docspace-newnote'";
                    query += " or activity.['j:activityType'] = 'docspace-docincollectionupdated'";
                    query += " or activity.['j:activityType'] = 'docspace-addedmultipletocollection'";
                    query += " or activity.['j:activityType'] = 'docspace-addedtocollection')";
                }
            }

            DateTime lastRefreshedTime = null;

            if (!userNode.hasProperty(REFRESH_TIME_PROPERTY) || StringUtils.isEmpty(userNode.getPropertyAsString(REFRESH_TIME_PROPERTY))) {
                // No timestamp found, the query will return results from the last 14 days.
            } else {
                lastRefreshedTime = new DateTime(userNode.getProperty(REFRESH_TIME_PROPERTY).getDate());
            }

            // Uses the last refresh time when it is no older than two weeks, and two weeks ago
            // otherwise. A refresh three days ago limits rows to those three days; a refresh 20
            // days ago, or none at all, gives the last 14 days.
            DateTime lastModifiedAfter = ((lastRefreshedTime != null) && !twoWeeksAgo.isAfter(lastRefreshedTime)) ? lastRefreshedTime : twoWeeksAgo;
            query += " and  activity.['jcr:lastModified'] >= cast('" + lastModifiedAfter.toString(ISODateTimeFormat.dateTime()) + "' as date)";
            // Excludes activities last modified by this user, compared by user node name.
            query += " and activity.['jcr:lastModifiedBy'] <> '" + userNode.getName() + "'";
            Query q = session.getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
            QueryResult queryResult = q.execute();
            return queryResult.getNodes();
        } catch (RepositoryException e) {
            logger.error("Something bad happened with the query in NotificationsService (pagedNotificationRows):" + e.getMessage());
            return null;
        }
    }

    public void registerOverDueTasks(JCRSessionWrapper session) {
        String iso8601Date = new DateTime().toString(ISODateTimeFormat.dateTime());
        // A task whose dueDate is at or before the current moment matches; a task without dueDate
        // does not.
        String query = "select * from [jnt:task] as task where task.['dueDate'] <= cast('" + iso8601Date + "' as date)";
        try {
            Query q = session.getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
            QueryResult queryResult = q.execute();
            NodeIterator nodes = queryResult.getNodes();

            while (nodes.hasNext()) {
                JCRNodeWrapper currentNode = (JCRNodeWrapper) nodes.next();

                // Each overdue task gets one activity, attributed to the user found at
                // /users/root, and the mixin then keeps later runs from repeating it. The single
                // save at the end persists the mixins, and a failure before it stops the loop.
                if (!currentNode.isNodeType(OVERDUE_MIXIN)) {
                    socialService.addActivity(selvenoUserManagerService.lookupUserByPath("/users/root", session), currentNode, "docspace-overduetask", session);
                    currentNode.addMixin(OVERDUE_MIXIN);
                }
            }

            session.save();
        } catch (RepositoryException e) {
            logger.error("Could not mark overdue tasks (registerOverDueTasks):" + e.getMessage());
        }
    }

    /**
     * Finds, with a system session, every collection that has a node reference below it pointing
     * at the document. For each result row it creates an activity through the document's own
     * session, attributed to the document's user, and tags it with the collection mixin and path.
     * A collection that references the document twice yields two rows and so two activities.
     */
    public void createActivityForDocumentInCollection(final JCRNodeWrapper document, final String activityType) {

        try {
            jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    NodeIterator nodes;

                    // Finds every collection that references the document somewhere below it
                    String query = "SELECT collection.* FROM ['docnt:collection'] as collection inner join ['jmix:nodeReference'] as node on isdescendantnode(node,collection) where node.['j:node'] = '" + document.getIdentifier() + "'";
                    JCRSessionWrapper docSession = document.getSession();

                    try {
                        Query q = session.getWorkspace().getQueryManager().createQuery(query, "JCR-SQL2");
                        QueryResult queryResult = q.execute();
                        nodes = queryResult.getNodes();
                        while (nodes.hasNext()) {
                            JCRNodeWrapper collection = (JCRNodeWrapper) nodes.next();
                            // The service bean is fetched from the module's Spring context, and
                            // its socialService and user manager are used to create the activity.
                            NotificationsService ns = (NotificationsService) SpringContextSingleton.getBeanInModulesContext("notificationsService");
                            JCRNodeWrapper activityNode = ns.socialService.addActivity(ns.selvenoUserManagerService.lookupUserByPath(document.getUser().getPath(), docSession), document, activityType, docSession);

                            if (!activityNode.isNodeType(COLLECTION_LIST_MIXIN)) {
                                activityNode.addMixin(COLLECTION_LIST_MIXIN);
                            }

                            activityNode.setProperty(COLLECTION_PATH, collection.getPath());
                        }
                        // Inner failures are logged only behind the debug check; failures of
                        // doExecuteWithSystemSession itself are printed to standard error.
                        session.save();
                    } catch (RepositoryException e) {
                        if (logger.isDebugEnabled()) {
                            logger.error("Update of notifications on document move failed: " + e.getMessage());
                        }
                    }
                    return null;

                }
            });
        } catch (RepositoryException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same activity creation for the single collection with the given identifier; an unknown
     * identifier throws inside the callback, is caught there, and nothing is created.
     */
    public void createActivityForSingleDocToCollection(final String colUUID, final JCRNodeWrapper document, final String activityType) {

        try {
            jcrTemplate.doExecuteWithSystemSession(new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRSessionWrapper docSession = document.getSession();

                    try {
                        JCRNodeWrapper collection = session.getNodeByUUID(colUUID);
                        NotificationsService ns = (NotificationsService) SpringContextSingleton.getBeanInModulesContext("notificationsService");
                        JCRNodeWrapper activityNode = ns.socialService.addActivity(ns.selvenoUserManagerService.lookupUserByPath(document.getUser().getPath(), docSession), document, activityType, docSession);

                        if (!activityNode.isNodeType(COLLECTION_LIST_MIXIN)) {
                            activityNode.addMixin(COLLECTION_LIST_MIXIN);
                        }

                        activityNode.setProperty(COLLECTION_PATH, collection.getPath());
                        session.save();
                    } catch (RepositoryException e) {
                        if (logger.isDebugEnabled()) {
                            logger.error("Update of notifications on document move failed: " + e.getMessage());
                        }
                    }
                    return null;

                }
            });
        } catch (RepositoryException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates one docspace-addedmultipletocollection activity on the collection, attributed to the
     * session's user, with the collection path and the count stored as strings. This method does
     * not save, so the caller must save the session for the activity to persist.
     */
    public void createAddMultipleToCollectionActivity(JCRSessionWrapper session, JCRNodeWrapper collectionNode, int count) {
        System.out.println("Col Name: " + collectionNode.getName() + "  " + "count: " + count);
        try {
            final JCRUserNode user = session.getUserNode();
            JCRNodeWrapper activityNode = socialService.addActivity(selvenoUserManagerService.lookupUserByPath(user.getPath(), session), collectionNode, "docspace-addedmultipletocollection", session);
            if (!activityNode.isNodeType(COLLECTION_LIST_MIXIN)) {
                activityNode.addMixin(COLLECTION_LIST_MIXIN);
            }

            activityNode.setProperty(COLLECTION_PATH, collectionNode.getPath());
            activityNode.setProperty(NUM_FILES_TO_COLLECTION, Integer.valueOf(count).toString());

        } catch (RepositoryException e) {
            logger.error("Failed to process createAddMultipleToCollectionActivity : " + e.getMessage());
        }
    }

    /**
     * Injection setters; each service stays null until its setter runs, and every method that uses
     * it depends on that.
     */
    public void setSocialService(SocialService socialService) {
        this.socialService = socialService;
    }

    public void setSelvenoUserManagerService(SelvenoUserManagerService selvenoUserManagerService) {
        this.selvenoUserManagerService = selvenoUserManagerService;
    }

    public void setSelvenoGroupManagerService(SelvenoGroupManagerService selvenoGroupManagerService) {
        this.selvenoGroupManagerService = selvenoGroupManagerService;
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }
}
