/*
 * Stand-in of the platform: the publication service (also an OSGi service). publish(uuids, ..., comments) copies
 * single nodes to live: a node already published gets its own properties and mixins copied over (not its sub-nodes);
 * a node never published is cloned with its subtree, keeping identifiers. publish(uuid, ...), publishByMainId and
 * publishByInfoList copy a node and its subtree node by node (keeping of the sub-nodes that live alone has only those
 * made in live: j:originWS "live", and the properties written in live: j:liveProperties), publishing missing ancestors
 * first (without their other children, each placed as edit orders it) and recording j:lastPublished and
 * j:lastPublishedBy. A published node moved or renamed since moves in live too, with what live has below it (a
 * published node holding its new path first moves aside, or leaves when edit removed it, what edit keeps below it
 * moving to edit's path), each placed as edit orders it. The publication status
 * compares edit with live as publication copies. The host's publish action publishes whole subtrees.
 * The properties that modules ask to be skipped when references are resolved at publication are only recorded.
 */
package org.selveno.services.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import org.selveno.services.usermanager.SelvenoUser;

public class JCRPublicationService {

    private static final JCRPublicationService INSTANCE = new JCRPublicationService();

    private final Set<String> propertiesToSkipForReferences = ConcurrentHashMap.newKeySet();

    public static JCRPublicationService getInstance() {
        return INSTANCE;
    }

    public void addPropertiesToSkipForReferences(String... names) {
        propertiesToSkipForReferences.addAll(Arrays.asList(names));
    }

    /** The node's identifier with those of its subtree (when allSubTree). */
    public List<PublicationInfo> getPublicationInfo(String uuid, Set<String> languages, boolean references,
            boolean allSubTree, boolean checkParent, String sourceWorkspace, String destinationWorkspace)
            throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace, session -> {
            List<String> uuids = new ArrayList<>();
            collect(session.getNodeByIdentifier(uuid), allSubTree, uuids);
            return new ArrayList<>(List.of(new PublicationInfo(uuid, uuids)));
        });
    }

    private static void collect(Node node, boolean allSubTree, List<String> uuids) throws RepositoryException {
        uuids.add(node.getIdentifier());
        if (allSubTree) {
            for (NodeIterator children = node.getNodes(); children.hasNext(); ) {
                collect(children.nextNode(), true, uuids);
            }
        }
    }

    public void publishByInfoList(List<PublicationInfo> infos, String sourceWorkspace, String destinationWorkspace,
            boolean checkPermissions, List<String> comments) throws RepositoryException {
        for (PublicationInfo info : infos) {
            publish(info.getRootUuid(), sourceWorkspace, destinationWorkspace);
        }
    }

    public void publishByMainId(String uuid, String sourceWorkspace, String destinationWorkspace,
            Set<String> languages, boolean checkPermissions, List<String> comments) throws RepositoryException {
        publish(uuid, sourceWorkspace, destinationWorkspace);
    }

    public void publish(List<String> uuids, String sourceWorkspace, String destinationWorkspace,
            boolean checkPermissions, boolean references, List<String> comments) throws RepositoryException {
        for (String uuid : uuids) {
            publish(uuid, sourceWorkspace, destinationWorkspace);
        }
    }

    /** Copies the node and its subtree to the destination, keeping identifiers. */
    public void publish(String uuid, String sourceWorkspace, String destinationWorkspace) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace, source ->
                JCRTemplate.getInstance().doExecuteWithSystemSession(null, destinationWorkspace, destination -> {
                    Node node = source.getNodeByIdentifier(uuid);
                    Value now = source.getValueFactory().createValue(Calendar.getInstance());
                    if (node.getPrimaryNodeType().canSetProperty("j:lastPublished", now)) {
                        node.setProperty("j:lastPublished", now);
                        node.setProperty("j:published", true);
                        source.save();
                    }
                    try {
                        // The date of the publication and who published, on the nodes that take them
                        node.setProperty("j:lastPublished", java.util.Calendar.getInstance());
                        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
                        node.setProperty("j:lastPublishedBy", user != null ? user.getName() : "system");
                        source.save();
                    } catch (javax.jcr.nodetype.ConstraintViolationException e) {
                        source.refresh(false);
                    }
                    publishAncestors(source, destination, node.getParent());
                    updateSubNodes(node, destination);
                    return null;
                }));
    }

    /**
     * Brings the node's subtree in live (the node's parent being there) in line with its source without replacing it.
     * First the published nodes that the source moved or renamed since move to the source's path (their new parent
     * published alone if live lacks it), each move saved on its own and placed as the source orders it. A subtree
     * that live then lacks whole is cloned (the published node holding its path freed first, see free, and what the
     * source keeps below that path moved back) before the next sibling that live has.
     * Else a node that live lacks is published alone and its sub-nodes walked as a published node's are: its own
     * properties and mixins (but the properties written in live, j:liveProperties), the sub-nodes that the source
     * gained since the last publication (the published sub-node holding the name freed first, see free, and what the
     * source keeps below it moved into the successor), the
     * sub-nodes that both have the same way, in the source's order where the children are orderable, all saved at
     * once, so that references to nodes published in the same operation hold (the sub-nodes gained then placed in a
     * save each, last first). Of the sub-nodes that live alone has,
     * those made in live (j:originWS "live") are kept, the others removed, but while they hold a node that the source
     * still has elsewhere.
     */
    public static void updateSubNodes(Node source, javax.jcr.Session destination) throws RepositoryException {
        moveSubNodes(source, destination);
        if (counterpart(destination, source) == null && destination.nodeExists(source.getPath())) {
            // the published node at its path leaves it first; what the source keeps below it comes back there
            free(destination.getNode(source.getPath()), source.getSession());
            moveSubNodes(source, destination);
        }
        if (counterpart(destination, source) == null) {
            // live has nothing of the subtree (a node moved below it would have published it): cloned, and placed
            // among its siblings
            destination.getWorkspace().clone(source.getSession().getWorkspace().getName(), source.getPath(),
                    source.getPath(), false);
            place(source, destination);
            return;
        }
        removeReplaced(source, destination);
        destination.save();
        moveSubNodes(source, destination);
        List<Node> added = new ArrayList<>();
        addSubNodes(source, destination.getNode(source.getParent().getPath()), added);
        destination.save();
        for (int i = added.size() - 1; i >= 0; i--) {
            place(added.get(i), destination);
        }
    }

    /**
     * Frees the paths of the published sub-nodes whose name the source gave another node (not made in live), before
     * their successors come, as the platform sends their removal first.
     */
    private static void removeReplaced(Node source, javax.jcr.Session destination) throws RepositoryException {
        Node published = counterpart(destination, source);
        if (published == null) {
            return;
        }
        List<Node> replaced = new ArrayList<>();
        for (NodeIterator children = published.getNodes(); children.hasNext(); ) {
            Node child = children.nextNode();
            Node kept = counterpart(source.getSession(), child);
            if (source.hasNode(child.getName()) && !madeInLive(child)
                    && (kept == null || !kept.getPath().equals(child.getPath()))) {
                replaced.add(child);
            }
        }
        for (Node child : replaced) {
            free(child, source.getSession());
        }
        for (NodeIterator children = source.getNodes(); children.hasNext(); ) {
            removeReplaced(children.nextNode(), destination);
        }
    }

    /** Whether the source made the published node again: the source lacks it and live did not make it. */
    private static boolean madeAgain(Node published, javax.jcr.Session source) throws RepositoryException {
        return counterpart(source, published) == null && !madeInLive(published);
    }

    /**
     * Frees the live path that the published node holds for another source node, in a save of its own: a node that
     * the source made again leaves, the nodes below it that the source has outside its path moving there in the same
     * save and placed as the source orders them (those below its path move aside, to their identifier, until
     * moveSubNodes brings them into the successor); any other moves aside, to its identifier, until its own turn
     * moves it.
     */
    private static void free(Node holder, javax.jcr.Session source) throws RepositoryException {
        List<Node> moved = new ArrayList<>();
        if (madeAgain(holder, source)) {
            moveOut(holder, source, holder.getPath(), moved);
            holder.remove();
        } else {
            holder.getSession().move(holder.getPath(), holder.getParent().getPath() + "/" + holder.getIdentifier());
        }
        holder.getSession().save();
        for (Node node : moved) {
            place(node, holder.getSession());
        }
    }

    /**
     * Moves the nodes below the published node that the source has (same identifier) outside the path there (adding
     * their source nodes to moved), and those it has below the path aside, beside the path.
     */
    private static void moveOut(Node published, javax.jcr.Session source, String path, List<Node> moved)
            throws RepositoryException {
        List<Node> children = new ArrayList<>();
        for (NodeIterator it = published.getNodes(); it.hasNext(); ) {
            children.add(it.nextNode());
        }
        for (Node child : children) {
            Node kept = null;
            try {
                kept = source.getNodeByIdentifier(child.getIdentifier());
            } catch (ItemNotFoundException e) {
                // not in the source: only what lies below it may be
            }
            if (kept != null && !kept.getPath().startsWith(path + "/")) {
                publishAncestors(source, published.getSession(), kept.getParent());
                published.getSession().move(child.getPath(), kept.getPath());
                moved.add(kept);
            } else if (kept != null) {
                published.getSession().move(child.getPath(),
                        JCRContentUtils.getParentJCRPath(path) + "/" + child.getIdentifier());
            } else {
                moveOut(child, source, path, moved);
            }
        }
    }

    private static void moveSubNodes(Node source, javax.jcr.Session destination) throws RepositoryException {
        Node published = counterpart(destination, source);
        if (published != null && !published.getPath().equals(source.getPath())) {
            publishAncestors(source.getSession(), destination, source.getParent());
            if (destination.nodeExists(source.getPath())) {
                // another published node holds the path (names swapped, or one the source removed)
                free(destination.getNode(source.getPath()), source.getSession());
            }
            destination.move(published.getPath(), source.getPath());
            destination.save();
            place(source, destination);
        }
        for (NodeIterator children = source.getNodes(); children.hasNext(); ) {
            moveSubNodes(children.nextNode(), destination);
        }
    }

    /**
     * Publishes the source below the parent, its counterpart in live. The sub-nodes that it adds below a published
     * node go last, listed in added to be placed once saved (the repository reports the order only of what a save
     * did not add).
     */
    private static void addSubNodes(Node source, Node parent, List<Node> added) throws RepositoryException {
        Node published = counterpart(parent.getSession(), source);
        boolean copied = published == null;
        if (copied) {
            copy(source, parent, true, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
            published = parent.getNode(source.getName());
        }
        copyOwn(source, published);
        for (NodeIterator children = published.getNodes(); children.hasNext(); ) {
            Node child = children.nextNode();
            if (counterpart(source.getSession(), child) == null && (source.hasNode(child.getName())
                    || !madeInLive(child)) && !holdsSourceNodes(child, source.getSession())) {
                child.remove();
            }
        }
        List<Node> kept = new ArrayList<>();
        List<Node> gained = new ArrayList<>();
        for (NodeIterator children = source.getNodes(); children.hasNext(); ) {
            Node child = children.nextNode();
            if (!copied && counterpart(published.getSession(), child) == null) {
                gained.add(child);
            } else {
                kept.add(child);
            }
            addSubNodes(child, published, added);
        }
        kept.addAll(gained);
        for (Node child : kept) {
            if (published.getPrimaryNodeType().hasOrderableChildNodes() && published.hasNode(child.getName())) {
                published.orderBefore(child.getName(), null);
            }
        }
        added.addAll(gained);
    }

    /** Whether the live node was made there (j:originWS "live"), not by a publication. */
    private static boolean madeInLive(Node node) throws RepositoryException {
        return node.hasProperty("j:originWS") && node.getProperty("j:originWS").getString().equals("live");
    }

    /**
     * Whether a node below the live node is one that the source's workspace still has (moved elsewhere): one of the
     * same identifier, not one made again at the same path.
     */
    private static boolean holdsSourceNodes(Node published, javax.jcr.Session source) throws RepositoryException {
        for (NodeIterator children = published.getNodes(); children.hasNext(); ) {
            Node child = children.nextNode();
            try {
                source.getNodeByIdentifier(child.getIdentifier());
                return true;
            } catch (ItemNotFoundException e) {
                if (holdsSourceNodes(child, source)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Imports the node (with its subtree unless noRecurse) below parent, keeping identifiers, unsaved. */
    private static void copy(Node node, Node parent, boolean noRecurse, int uuidBehavior) throws RepositoryException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try {
            node.getSession().exportSystemView(node.getPath(), xml, false, noRecurse);
            parent.getSession().importXML(parent.getPath(), new ByteArrayInputStream(xml.toByteArray()), uuidBehavior);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The node of the other workspace's session that stands for node: the one of its identifier, else, as a copy of a
     * node that is not referenceable has an identifier of its own, the one at its path.
     */
    public static Node counterpart(javax.jcr.Session session, Node node) throws RepositoryException {
        try {
            return session.getNodeByIdentifier(node.getIdentifier());
        } catch (ItemNotFoundException e) {
            return !node.isNodeType("mix:referenceable") && session.nodeExists(node.getPath())
                    ? session.getNode(node.getPath()) : null;
        }
    }

    private static void publishAncestors(javax.jcr.Session source, javax.jcr.Session destination, Node node)
            throws RepositoryException {
        if (destination.nodeExists(node.getPath())) {
            return;
        }
        publishAncestors(source, destination, node.getParent());
        copy(node, destination.getNode(node.getParent().getPath()), true, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        destination.save();
        place(node, destination);
    }

    /**
     * Places the node that live has just got before the next of its source siblings that live has at its name, where
     * its parent orders its children.
     */
    private static void place(Node source, javax.jcr.Session destination) throws RepositoryException {
        Node parent = destination.getNode(source.getParent().getPath());
        if (!parent.getPrimaryNodeType().hasOrderableChildNodes()) {
            return;
        }
        boolean after = false;
        for (NodeIterator siblings = source.getParent().getNodes(); siblings.hasNext(); ) {
            Node sibling = siblings.nextNode();
            Node next = after ? counterpart(destination, sibling) : null;
            if (next != null && next.getParent().isSame(parent) && next.getName().equals(sibling.getName())) {
                parent.orderBefore(source.getName(), next.getName());
                destination.save();
                return;
            }
            after = after || sibling.isSame(source);
        }
    }

    /** Removes the nodes from live. */
    public void unpublish(List<String> uuids, boolean checkPermissions) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", live -> {
            for (String uuid : uuids) {
                try {
                    live.getNodeByIdentifier(uuid).remove();
                } catch (ItemNotFoundException e) {
                    // already not in live
                }
            }
            live.save();
            return null;
        });
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", edit -> {
            for (String uuid : uuids) {
                Node node = edit.getNodeByIdentifier(uuid);
                if (node.hasProperty("j:published")) {
                    node.getProperty("j:published").remove();
                }
            }
            edit.save();
            return null;
        });
    }

    /**
     * PUBLISHED when the node is in live and not modified since, MODIFIED when it is (or live has it at another
     * path), NOT_PUBLISHED otherwise: the node is compared with its live counterpart, whichever session is handed.
     */
    public int getStatus(JCRNodeWrapper node, JCRSessionWrapper destinationSession, Set<String> languages)
            throws RepositoryException {
        return getStatus(node, true);
    }

    /** The status of the node with its sub-nodes, or of its own values alone (subNodes false). */
    int getStatus(JCRNodeWrapper node, boolean subNodes) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", liveSession -> {
            Node edit = (Node) JCRWrapping.unwrap(node);
            Node live = counterpart(liveSession, edit);
            if (live == null) {
                return PublicationInfo.NOT_PUBLISHED;
            }
            return live.getPath().equals(edit.getPath()) && same(edit, (Node) JCRWrapping.unwrap(live), subNodes)
                    ? PublicationInfo.PUBLISHED : PublicationInfo.MODIFIED;
        });
    }

    /**
     * Whether live holds what a publication of edit leaves there: the properties written in live (j:liveProperties),
     * that mark, the mixins kept for them and the sub-nodes made in live (j:originWS "live") aside. Sub-nodes (when
     * subNodes) are compared in order, by name where the node type does not order them.
     */
    private static boolean same(Node edit, Node live, boolean subNodes) throws RepositoryException {
        Set<String> skipped = liveProperties(live);
        skipped.add("j:liveProperties");
        if (!values(edit, skipped, null).equals(values(live, skipped, edit))) {
            return false;
        }
        if (!subNodes) {
            return true;
        }
        List<Node> children = new ArrayList<>();
        for (NodeIterator it = live.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            if (!madeInLive(child)) {
                children.add(child);
            }
        }
        NodeIterator it = edit.getNodes();
        for (Node child : children) {
            if (!it.hasNext()) {
                return false;
            }
            Node editChild = it.nextNode();
            if (!edit.getPrimaryNodeType().hasOrderableChildNodes() && edit.hasNode(child.getName())) {
                editChild = edit.getNode(child.getName());
            }
            if (!editChild.getName().equals(child.getName()) || !same(editChild, child, true)) {
                return false;
            }
        }
        return !it.hasNext();
    }

    /**
     * The node's property values that publication copies but the skipped ones, its mixins but those that a live node
     * keeps for them.
     */
    private static Map<String, List<String>> values(Node node, Set<String> skipped, Node edit)
            throws RepositoryException {
        Map<String, List<String>> values = new HashMap<>();
        for (PropertyIterator properties = node.getProperties(); properties.hasNext(); ) {
            Property property = properties.nextProperty();
            List<String> strings = new ArrayList<>();
            for (Value value : property.isMultiple() ? property.getValues() : new Value[] {property.getValue()}) {
                strings.add(value.getString());
            }
            if (property.getName().equals("jcr:mixinTypes") && edit != null) {
                for (NodeType mixin : node.getMixinNodeTypes()) {
                    if (!edit.isNodeType(mixin.getName()) && keptMixin(mixin, skipped)) {
                        strings.remove(mixin.getName());
                    }
                }
            }
            // publication copies the node's types and the properties that are not protected (jcr:created is the copy's)
            boolean copied = !property.getDefinition().isProtected() || property.getName().equals("jcr:primaryType")
                    || property.getName().equals("jcr:mixinTypes");
            if (copied && !skipped.contains(property.getName()) && !strings.isEmpty()) {
                values.put(property.getName(), strings);
            }
        }
        return values;
    }

    public void publish(List<String> uuids, String sourceWorkspace, String destinationWorkspace, List<String> comments)
            throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, sourceWorkspace, source ->
                JCRTemplate.getInstance().doExecuteWithSystemSession(null, destinationWorkspace, destination -> {
                    for (String uuid : uuids) {
                        Node from = source.getNodeByIdentifier(uuid);
                        try {
                            copyOwn(from, destination.getNodeByIdentifier(uuid));
                        } catch (ItemNotFoundException e) {
                            destination.getWorkspace().clone(sourceWorkspace, from.getPath(), from.getPath(), false);
                        }
                    }
                    destination.save();
                    return null;
                }));
    }

    /** Whether this thread's publication is copying properties to live: those are published, not written in live. */
    static final ThreadLocal<Boolean> COPYING = ThreadLocal.withInitial(() -> false);

    /**
     * Copies the node's own mixins and properties, but those written in live (j:liveProperties), that mark and the
     * mixins that declare them.
     */
    private static void copyOwn(Node from, Node to) throws RepositoryException {
        Set<String> live = liveProperties(to);
        live.add("j:liveProperties");
        COPYING.set(true);
        try {
            copyOwn(from, to, live);
        } finally {
            COPYING.set(false);
        }
    }

    /** Per edit session, the properties that it set or removed since its last save, by node identifier. */
    private static final Map<javax.jcr.Session, Map<String, Set<String>>> EDITED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** An edit session set or removed the node's property: once saved, it takes it back from live. */
    static void edited(Node node, String name) throws RepositoryException {
        EDITED.computeIfAbsent(node.getSession(), session -> new HashMap<>())
                .computeIfAbsent(node.getIdentifier(), identifier -> new LinkedHashSet<>()).add(name);
    }

    /**
     * The edit session saved (its values take the properties written in live back: the next publication copies them)
     * or dropped its changes.
     */
    static void settled(javax.jcr.Session edit, boolean saved) throws RepositoryException {
        Map<String, Set<String>> edited = EDITED.remove(edit);
        if (!saved || edited == null) {
            return;
        }
        javax.jcr.Session live = edit.getRepository().login(new SimpleCredentials("admin", "admin".toCharArray()),
                "live");
        try {
            for (Map.Entry<String, Set<String>> entry : edited.entrySet()) {
                Node published;
                try {
                    published = counterpart(live, edit.getNodeByIdentifier(entry.getKey()));
                } catch (ItemNotFoundException e) {
                    continue; // removed since: its publication removes it from live
                }
                Set<String> names = published != null ? liveProperties(published) : new LinkedHashSet<>();
                if (!names.removeAll(entry.getValue())) {
                    continue;
                }
                if (names.isEmpty()) {
                    published.getProperty("j:liveProperties").remove();
                    published.removeMixin("jmix:liveProperties");
                } else {
                    published.setProperty("j:liveProperties", names.toArray(new String[0]));
                }
            }
            live.save();
        } finally {
            live.logout();
        }
    }

    /** The names of the node's properties written in live (its j:liveProperties), in their order. */
    static Set<String> liveProperties(Node node) throws RepositoryException {
        Set<String> names = new LinkedHashSet<>();
        for (Value value : node.hasProperty("j:liveProperties") ? node.getProperty("j:liveProperties").getValues()
                : new Value[0]) {
            names.add(value.getString());
        }
        return names;
    }

    /** Whether a live node keeps a mixin that the source lacks: one that declares a property written in live. */
    private static boolean keptMixin(NodeType mixin, Set<String> live) {
        for (PropertyDefinition definition : mixin.getDeclaredPropertyDefinitions()) {
            if (live.contains(definition.getName())) {
                return true;
            }
        }
        return false;
    }

    private static void copyOwn(Node from, Node to, Set<String> live) throws RepositoryException {
        for (NodeType mixin : to.getMixinNodeTypes()) {
            if (!from.isNodeType(mixin.getName()) && !keptMixin(mixin, live)) {
                to.removeMixin(mixin.getName());
            }
        }
        for (NodeType mixin : from.getMixinNodeTypes()) {
            if (!to.isNodeType(mixin.getName())) {
                to.addMixin(mixin.getName());
            }
        }
        for (PropertyIterator properties = to.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            if (!property.getDefinition().isProtected() && !from.hasProperty(property.getName())
                    && !live.contains(property.getName())) {
                property.remove();
            }
        }
        for (PropertyIterator properties = from.getProperties(); properties.hasNext();) {
            Property property = properties.nextProperty();
            if (!property.getDefinition().isProtected() && !live.contains(property.getName())) {
                if (property.isMultiple()) {
                    to.setProperty(property.getName(), property.getValues(), property.getType());
                } else {
                    to.setProperty(property.getName(), property.getValue(), property.getType());
                }
            }
        }
    }
}
