/*
 * Handles ajax requests that maintain a user's document collections: creating a collection, adding
 * documents to collections or removing them, listing which collections hold given documents, and
 * subscribing to or unsubscribing from collections. doExecute runs the work through JCRTemplate in
 * the "default" workspace for the same user and locale, then dispatches on the "action" parameter
 * to one private handler. Collections live under a "collections" node below the user's local path,
 * which getCollectionsNode creates on first use. Documents are linked in by reference child nodes
 * whose "j:node" property points at the document, and each handler saves the session itself.
 */
package org.selveno.modules.docspace.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.docspace.notifications.NotificationsService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action that receives ajax requests coming from the front-end to manage the collection
 * related properties and nodes
 *
 */
public class ManageCollectionAction extends Action {

    private static final Logger logger = LoggerFactory.getLogger(ManageCollectionAction.class);
    /**
     * Name of the child node under the user's local path that holds the collections;
     * getCollectionsNode also uses it to build its lookup path.
     */
    public static final String collectionsPath = "collections";

    private NotificationsService notificationsService;
    private JCRTemplate jcrTemplate;

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource,
                                  final JCRSessionWrapper session, final Map<String, List<String>> parameters,
                                  final URLResolver urlResolver) throws Exception {

        // The callback receives its own session from JCRTemplate, bound to the "default"
        // workspace. It shadows the request session, so every handler below works on that session
        // and not on the one passed to doExecute.
        return (ActionResult) jcrTemplate.doExecute(session.getUser(), "default", session.getLocale(), new JCRCallback<Object>() {

            public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                // Only the first "action" value is read.
                String action = parameters.get("action").get(0);
                ActionResult res = ActionResult.OK_JSON;

                try {
                    // The first three actions need "docspace-collections-add" on the resource
                    // node. Without it the checks fail and control drops through to BAD_REQUEST at
                    // the end.
                    if ("editCollection".equals(action) &&
                            resource.getNode().hasPermission("docspace-collections-add")) {
                        res = editCollection(session, parameters);
                        return res;
                    }

                    if ("addCollection".equals(action) &&
                            resource.getNode().hasPermission("docspace-collections-add")) {
                        res = addCollection(req, renderContext, resource, session, parameters);
                        return res;
                    }

                    if ("getCollection".equals(action) &&
                            resource.getNode().hasPermission("docspace-collections-add")) {
                        res = getCollection(req, session, parameters);
                        return res;
                    }

                    if ("subscribe".equals(action)) {
                        // Subscribing is applied only when the resource is the current user's own
                        // node; otherwise nothing changes and the default OK_JSON is still
                        // returned.
                        if (resource.getNode().getPath().equals(session.getUser().getLocalPath())) {
                            res = subscribeCollection(session, parameters);
                        }
                        return res;
                    }

                    if ("unsubscribe".equals(action)) {
                        if (resource.getNode().getPath().equals(session.getUser().getLocalPath())) {
                            res = unsubscribeCollection(session, parameters);
                        }
                        return res;
                    }
                    return ActionResult.BAD_REQUEST;
                } catch (Exception e) {
                    logger.debug("Could not process request to manage collection: " + e.getMessage());
                    return ActionResult.INTERNAL_ERROR_JSON;
                }
            }
        });
    }

    /**
     * Links each document in "uuids" into each collection in "uuidsAddCollections" and unlinks it
     * from each collection in "uuidsRemoveCollections"; either list may be absent. The reference
     * node takes the document's name, so a collection holds at most one reference per document
     * name and a second document with the same name is not added.
     */
    private ActionResult editCollection(JCRSessionWrapper session, Map<String, List<String>> parameters) throws Exception {
        List<String> uuids = parameters.get("uuids");
        List<String> uuidsToAdd = parameters.get("uuidsAddCollections");
        List<String> uuidsToRemove = parameters.get("uuidsRemoveCollections");

        boolean activityRecorded = false;

        for (String uuid : uuids) {
            JCRNodeWrapper documentNode = session.getNodeByUUID(uuid);
            if (uuidsToAdd != null) {
                for (String uuidToAdd : uuidsToAdd) {
                    JCRNodeWrapper collectionNode = session.getNodeByUUID(uuidToAdd);
                    if (!collectionNode.hasNode(documentNode.getName())) {
                        // Files get a file reference node; any other node type gets a note
                        // reference.
                        String type = "jnt:file".equals(documentNode.getPrimaryNodeTypeName()) ? "jnt:fileReference" : "docnt:noteReference";
                        JCRNodeWrapper nodeRef = collectionNode.addNode(documentNode.getName(), type);
                        nodeRef.setProperty("j:node", documentNode);
                    }

                    // With uuids [a, b, c] and collections [X, Y], the first document yields one
                    // multiple-add activity for X and one for Y, each with count 3. With a single
                    // document, each collection gets a single-document activity. The flag is set
                    // after the first document's loop, so later documents add no activities.
                    if (!activityRecorded) {
                        // activities are only recorded while handling the first document
                        if (uuids.size() > 1) {
                            notificationsService.createAddMultipleToCollectionActivity(session, collectionNode, uuids.size());
                        } else {
                            notificationsService.createActivityForSingleDocToCollection(uuidToAdd, documentNode, "docspace-addedtocollection");
                        }
                    }
                }
                activityRecorded = true;
            }

            if (uuidsToRemove != null) {
                for (String uuidToRemove : uuidsToRemove) {
                    JCRNodeWrapper collectionNode = session.getNodeByUUID(uuidToRemove);
                    if (collectionNode.hasNode(documentNode.getName())) {
                        collectionNode.getNode(documentNode.getName()).remove();
                    }
                }
            }

            // Saved once per document, so a failure on a later document leaves the earlier
            // documents' changes saved.
            session.save();
        }

        return ActionResult.OK_JSON;
    }


    /**
     * Creates or reuses a collection named from "jcr:title" (a blank title becomes "Collection"),
     * then adds the documents in "uuids" to it through editCollection. Any "uuidsAddCollections"
     * sent by the client is replaced by this single collection, while "uuidsRemoveCollections"
     * still applies. The JSON answer carries the collection identifier under "collection".
     */
    private ActionResult addCollection(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters) throws Exception {
        JCRNodeWrapper userCollections = getCollectionsNode(session);

        JSONObject jsonObject = new JSONObject();
        String title = StringUtils.defaultIfBlank(req.getParameter("jcr:title"), "Collection");
        // The node name is derived from the title and limited to 50 characters, so two titles that
        // map to the same name share one collection.
        String collectionName = JCRContentUtils.generateNodeName(title, 50);
        if (userCollections != null) {
            JCRNodeWrapper collection;
            if (!userCollections.hasNode(collectionName)) {
                collection = userCollections.addNode(collectionName, "docnt:collection");
                collection.setProperty("jcr:title", title);
                // Saving here persists the new collection, and any collections node just created
                // by getCollectionsNode, before editCollection links documents.
                session.save();
            } else {
                collection = userCollections.getNode(collectionName);
            }

            parameters.put("uuidsAddCollections", Arrays.asList(collection.getIdentifier()));
            jsonObject.put("collection", collection.getIdentifier());
        }

        editCollection(session, parameters);

        return new ActionResult(HttpServletResponse.SC_OK, null, jsonObject);
    }

    /**
     * Returns the user's collections node, creating it with type "docnt:collections" when the path
     * is missing. A new node is not saved here, so callers must save.
     */
    private JCRNodeWrapper getCollectionsNode(final JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper userCollections;
        try {
            userCollections = session.getNode(session.getUser().getLocalPath() + "/" + collectionsPath);
        } catch (PathNotFoundException pnf) {
            userCollections =  session.getNode(session.getUser().getLocalPath()).addNode(collectionsPath, "docnt:collections");
        }
        return userCollections;
    }

    /**
     * Builds a JSON object mapping each collection identifier to an array of the requested
     * document uuids it contains; document a referenced from collections X and Y gives {X:[a],
     * Y:[a]}. It walks the weak references to each document: the referring property's parent is
     * the reference node, and that node's parent is the collection.
     */
    private ActionResult getCollection(HttpServletRequest req, JCRSessionWrapper session, Map<String, List<String>> parameters) throws Exception {
        JSONObject j = new JSONObject();
        List<String> uuids = parameters.get("uuids");
        for (String uuid : uuids) {
            PropertyIterator it = session.getNodeByUUID(uuid).getWeakReferences();
            while (it.hasNext()) {
                JCRNodeWrapper refNode = ((JCRNodeWrapper) it.nextProperty().getParent());
                // Only references stored under "/users" count, so references held anywhere else
                // are left out of the result.
                if (refNode.getPath().startsWith("/users")) {
                    j.append(refNode.getParent().getIdentifier(), uuid);
                }
            }
        }

        return new ActionResult(HttpServletResponse.SC_OK, null, j);
    }

    /**
     * Adds each collection identifier in "subscribe" to the multi-valued "subscribedCollections"
     * property. The property is first created empty when missing, so getProperty does not fail.
     */
    private ActionResult subscribeCollection(JCRSessionWrapper session, Map<String, List<String>> parameters) throws Exception {
        JCRNodeWrapper userCollections = getCollectionsNode(session);

        List<String> subscribe = parameters.get("subscribe");

        // get property subscribedCollections or initialize it
        if (!userCollections.hasProperty("subscribedCollections")) {
            userCollections.setProperty("subscribedCollections", new Value[0]);
        }
        JCRPropertyWrapper p = userCollections.getProperty("subscribedCollections");
        for (String s : subscribe) {
            p.addValue(session.getNodeByUUID(s), true);
        }
        session.save();

        return ActionResult.OK_JSON;
    }

    /**
     * Rewrites "subscribedCollections" without the identifiers listed in "unsubscribe". Values are
     * compared by their string form, which for a reference value is the target identifier: values
     * [X, Y, Z] with unsubscribe [Y] become [X, Z]. Identifiers not present are ignored.
     */
    private ActionResult unsubscribeCollection(JCRSessionWrapper session, Map<String, List<String>> parameters) throws Exception {
        JCRNodeWrapper userCollections = getCollectionsNode(session);

        List<String> unsubscribe = parameters.get("unsubscribe");

        // get property subscribedCollections or initialize it
        if (!userCollections.hasProperty("subscribedCollections")) {
            userCollections.setProperty("subscribedCollections", new Value[0]);
        }

        JCRPropertyWrapper p = userCollections.getProperty("subscribedCollections");
        List<Value> values = new ArrayList<Value>();
        for (Value value : p.getValues()) {
            if (!unsubscribe.contains(value.getString())) {
                values.add(value);
            }
        }
        p.setValue(values.toArray(new Value[values.size()]));
        session.save();

        return ActionResult.OK_JSON;
    }


    public void setNotificationsService(NotificationsService notificationService) {
        this.notificationsService = notificationService;
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

}
