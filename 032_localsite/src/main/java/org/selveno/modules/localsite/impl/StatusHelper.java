package org.selveno.modules.localsite.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.modules.localsite.LocalizedCopyInfo;
import org.selveno.modules.localsite.Status;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

/**
 * Utility class that computes the infos and status of one or several LC table of contents
 * depending on the given local root node and the children inclusion flag 
 */
public class StatusHelper {

    /**
     * Return a LocalizedCopyInfo object that computes the infos and status of a LC table of contents
     * depending on the given local root node and the children inclusion flag.
     */
    public static LocalizedCopyInfo getLocalizeCopyInfo(JCRNodeWrapper localCopy, boolean includeSubPages) throws RepositoryException {

        // get the localized copy context
        LocalizedCopyContext context = LocalSiteUtils.getLocalizedCopyContext(localCopy);

        // calculate an info object for the root nodes
        LocalizedCopyInfo root = getInfo(localCopy, context);
        // Parents always precede their children in this list, because each entry is added before
        // its subtree is visited; aggregate relies on that order.
        List<LocalizedCopyInfo> allInfo = new ArrayList<>();
        allInfo.add(root);

        // calculate statuses recursively for the sub tree
        fillChildrenInfo(root, localCopy, context, includeSubPages && context.isIncludeAllSubTree(), allInfo);

        // handle master nodes not found in local copies
        JCRNodeWrapper master = LocalSiteUtils.getMasterNode(localCopy, context);
        // When the local copy has no master node, only the local side is reported.
        if (master != null) {
            fillMasterInfo(master, context, includeSubPages && context.isIncludeAllSubTree(), allInfo);
        }
        JCRSessionWrapper systemSession = localCopy.getSession();

        // filter translation and reference-in-field nodes, transforming them into aggregated child nodes
        // ie they will be invisible but their changes will be taken in account at their parent's level
        allInfo = aggregate(allInfo, n -> !isNodeType(n, systemSession, "jnt:translation", "jnt:referenceInField"));
        
        // This second pass runs on the already aggregated list. Only the master root entry and
        // jmix:publication nodes stay visible, and everything under them is folded in.
        if (includeSubPages) {
            // filter sub trees, transforming them into aggregated child nodes,
            // ie they will be invisible but their changes will be taken in account at their parent's level
            allInfo = aggregate(allInfo, n -> context.getMasterRoot().equals(n.getMaster()) || isNodeType(n, systemSession, "jmix:publication"));
        }
        
        // Folds all remaining entries into the root. The list contains the root itself, so the
        // root's own status also counts.
        return aggregate(root, allInfo);
    }

    /**
     * Tests if the node is of the given type
     * @param session the sytem session used to test the node type
     * @param typeName the type to test
     * @return true of the local copy or master node is of the given node type, false else
     */
    private static boolean isNodeType(LocalizedCopyInfo localizedCopyInfo, JCRSessionWrapper session, String ... typeName) {
        try {
            // The local path takes precedence, and the master path is used only for entries that
            // exist in the master alone. Errors are rethrown unchecked because a Predicate cannot
            // throw a checked exception.
            JCRNodeWrapper n = localizedCopyInfo.getLocalCopy() != null ? session.getNode(localizedCopyInfo.getLocalCopy()) : session.getNode(localizedCopyInfo.getMaster());
            return JCRContentUtils.isNodeType(n, typeName);
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Build the hierarchy of info objects according to the aggregation roots selected by the given predicate
     * @param allInfo
     * @param splitPredicate
     * @throws RepositoryException
     */
    private static List<LocalizedCopyInfo> aggregate(
            List<LocalizedCopyInfo> allInfo,
            Predicate<LocalizedCopyInfo> splitPredicate) throws RepositoryException {

        // first build a hierarchy of localized copy infos / associated children
        // node objects that will be transformed into aggregated localized copy infos
        List<LocalizedCopyInfo> roots = new ArrayList<LocalizedCopyInfo>();
        // Maps every entry to the list of its aggregation root. Insertion order must be kept so
        // that roots are later processed parent-first.
        LinkedHashMap<LocalizedCopyInfo, List<LocalizedCopyInfo>> aggregatedMap = new LinkedHashMap<LocalizedCopyInfo, List<LocalizedCopyInfo>>();
        for (LocalizedCopyInfo localizedCopyInfo : allInfo) {

            // a node that does not match should be aggregated at the parent level
            boolean isAggregationRoot = splitPredicate.test(localizedCopyInfo);
            if (isAggregationRoot) {
                // mark an aggregation root and
                // children will be associated to this node object
                roots.add(localizedCopyInfo);
            }
            // A non-root entry shares its parent's list. That list is in turn the list of the
            // nearest root, so grandchildren also reach that root.
            List<LocalizedCopyInfo> infos = isAggregationRoot ? new ArrayList<>() : aggregatedMap.get(localizedCopyInfo.getParent());
            aggregatedMap.put(localizedCopyInfo, infos);
            if (infos != null) {
                infos.add(localizedCopyInfo);
            }
            else {
                // Thrown when a non-root entry has a null parent, or a parent that does not appear
                // earlier in allInfo.
                throw new RuntimeException("Cannot get parent info for " + localizedCopyInfo);
            }
        }

        LinkedHashMap<LocalizedCopyInfo, LocalizedCopyInfo> aggregated = new LinkedHashMap<>();
        
        // aggregate infos (depending on the aggregation roots) 
        // for the given aggregation root entries
        for (LocalizedCopyInfo info : roots) {
            LocalizedCopyInfo value = aggregate(info, aggregatedMap.get(info));
            // Links to the aggregated value of the original parent. The link is null when that
            // parent was not itself an aggregation root, or had not been aggregated yet.
            value.setParent(aggregated.get(info.getParent()));
            aggregated.put(info, value);
        }
        
        return new ArrayList<>(aggregated.values());
    }

    /**
     * Merges the statuses of a group into one entry. With root SYNC, children {SYNC, MOVED} give
     * MODIFIED, while children {LOCAL} give SYNC with local changes. A root that is not SYNC keeps
     * its own status.
     */
    private static LocalizedCopyInfo aggregate(LocalizedCopyInfo root, List<LocalizedCopyInfo> allInfo) {
        boolean localChanges = root.isContainsLocalChanges();
        Set<Status> allStatus = new HashSet<>();
        for (LocalizedCopyInfo localizedCopyInfo : allInfo) {
            // SYNC and DETACHED never escalate the status. DETACHED counts only as a local change.
            if (localizedCopyInfo.getStatus() != Status.SYNC && localizedCopyInfo.getStatus() != Status.DETACHED) {
                allStatus.add(localizedCopyInfo.getStatus());
            }
            localChanges = localChanges || localizedCopyInfo.getStatus() == Status.DETACHED || localizedCopyInfo.isContainsLocalChanges();
        }
        // The non-short-circuit | makes both removals always run. LOCAL and REMOVED_FROM_LOCAL
        // mark local changes and must not turn the status into MODIFIED.
        localChanges = localChanges | allStatus.remove(Status.LOCAL) | allStatus.remove(Status.REMOVED_FROM_LOCAL);
        if (allStatus.isEmpty()) {
            return new LocalizedCopyInfo(root.getLocalCopy(), root.getMaster(), root.getStatus(), allInfo, localChanges);
        } else {
            return new LocalizedCopyInfo(root.getLocalCopy(), root.getMaster(), root.getStatus() != Status.SYNC ? root.getStatus() : Status.MODIFIED, allInfo, localChanges);
        }
    }

    /**
     * Calculate an info object for the given local copy node
     * @throws RepositoryException
     */
    public static LocalizedCopyInfo getInfo(JCRNodeWrapper localCopy, LocalizedCopyContext context) throws RepositoryException {
        // Nodes without the mixin were created in the local copy.
        if (!localCopy.isNodeType("locmix:localizedCopy")) {
            // not a locmix:localizedCopy -> added content
            return new LocalizedCopyInfo(localCopy.getPath(), null, Status.LOCAL);
        }
        // test the local node for detach op
        // and get the master node
        JCRNodeWrapper master = LocalSiteUtils.getMasterNode(localCopy, context);
        boolean detached = LocalSiteUtils.isDetached(localCopy);
        
        // Detachment is checked first and wins over deletion, moves and content differences.
        if (detached) {
            // detach op
            return new LocalizedCopyInfo(localCopy.getPath(), master != null ? master.getPath() : null, Status.DETACHED);
        } else if (master != null && !master.isMarkedForDeletion()) {
            // The local node is deleted while its master is still live.
            if (localCopy.isMarkedForDeletion()) {
                // restore op
                return new LocalizedCopyInfo(localCopy.getPath(), master.getPath(), Status.RESTORED);
            }

            // test if the local node was moved
            JCRNodeWrapper masterNodeParent = LocalSiteUtils.getMasterNode(localCopy.getParent(), context);
            // Moved when the master of the local parent is not the actual parent of the master.
            // The test is skipped when the local parent has no master.
            if (masterNodeParent != null && ! masterNodeParent.getPath().equals(master.getParent().getPath())) {
                return new LocalizedCopyInfo(localCopy.getPath(), master.getPath(), Status.MOVED);
            }

            // test if master and local node are the same content
            if (DiffUtils.isDifferent(master, localCopy, context)) {
                return new LocalizedCopyInfo(localCopy.getPath(), master.getPath(), Status.MODIFIED);
            }

            // test order only if childNodes are orderable
            if (localCopy.getPrimaryNodeType().hasOrderableChildNodes()){
                // test the order of child nodes
                List<String> masterIdentifiersOrderedOnLocal = getMasterChildIdentifiersFromLocal(localCopy, master, context);
                // Walks the master children in master order; their positions in local order must
                // strictly increase. For master A,B,C with local order C,A,B, the indices are
                // 1,2,0, and 0 is not above 2, so the result is MODIFIED. Master children that are
                // absent locally (-1) are ignored.
                NodeIterator masterChilds = master.getNodes();
                int index = -1;
                while (masterChilds.hasNext()) {
                    JCRNodeWrapper child = (JCRNodeWrapper) masterChilds.next();
                    int index_in_local = masterIdentifiersOrderedOnLocal.indexOf(child.getIdentifier());
                    if (index_in_local != -1) {
                        if (index_in_local > index) {
                            index = index_in_local;
                        } else {
                            return new LocalizedCopyInfo(localCopy.getPath(), master.getPath(), Status.MODIFIED);
                        }
                    }
                }
            }

            //test if the local node was renamed
            if (!localCopy.getName().equals(master.getName()) &&
                    !localCopy.getParent().hasNode(master.getName())) {
                return new LocalizedCopyInfo(localCopy.getPath(), master.getPath(), Status.MODIFIED);
            }

            // if we can't find any difference
            // return the synchronized status
            return new LocalizedCopyInfo(localCopy.getPath(), master.getPath(), Status.SYNC);
        } else {

            // The master is gone or deleted and the local node is deleted too, so both sides
            // agree.
            if (localCopy.isMarkedForDeletion()) {
                // the localCopy node was marked for deletion
                // but the master node is missing or also marked for deletion
                return new LocalizedCopyInfo(localCopy.getPath(), master != null ? master.getPath() : null, Status.SYNC);
            }

            // remove op:
            // the node exists in local only
            return new LocalizedCopyInfo(localCopy.getPath(), master != null ? master.getPath() : null, Status.REMOVED_FROM_MASTER);
        }
    }

    /**
     * Returns the master identifiers of the local children, in local order. Only children whose
     * master sits directly under the given master are included, so children moved in from
     * elsewhere are skipped.
     */
    private static List<String> getMasterChildIdentifiersFromLocal(JCRNodeWrapper local, JCRNodeWrapper master, LocalizedCopyContext context) throws RepositoryException {
        List<String> res = new ArrayList<>();
        NodeIterator localChilds = local.getNodes();
        while (localChilds.hasNext()) {
            JCRNodeWrapper child = (JCRNodeWrapper) localChilds.next();
            JCRNodeWrapper childMaster = LocalSiteUtils.getMasterNode(child, context);
            if (childMaster != null && childMaster.getParent().isSame(master)) {
                res.add(childMaster.getIdentifier());
            }
        }
        return res;
    }

    /**
     * Calculate or re-calculate infos and statuses for the given node and its children nodes
     * @throws RepositoryException
     */
    private static void fillChildrenInfo(
            LocalizedCopyInfo parent,
            JCRNodeWrapper localCopy, 
            LocalizedCopyContext context, 
            boolean includeSubPages,
            List<LocalizedCopyInfo> statuses) throws RepositoryException {

        JCRNodeIteratorWrapper ni = localCopy.getNodes();
        while (ni.hasNext()) {
            JCRNodeWrapper child = (JCRNodeWrapper) ni.next();
            if (LocalSiteUtils.shouldIncludeChild(child, includeSubPages, context)) {
                LocalizedCopyInfo info = getInfo(child, context);
                info.setParent(parent);
                statuses.add(info);
                // Nodes removed from the master, and locally deleted nodes, are listed but not
                // descended into.
                if (info.getStatus() != Status.REMOVED_FROM_MASTER && !child.isMarkedForDeletion()) {
                    fillChildrenInfo(info, child, context, includeSubPages, statuses);
                }
            }
        }
    }


    /**
     * Calculate or re-calculate infos and statuses of the given node and its children nodes
     * for the nodes that were not found in local copies
     * @throws RepositoryException
     */
    private static void fillMasterInfo(
            JCRNodeWrapper master,
            LocalizedCopyContext context, 
            boolean includeSubPages,
            List<LocalizedCopyInfo> statuses) throws RepositoryException {
        JCRNodeIteratorWrapper ni = master.getNodes();
        while (ni.hasNext()) {
            JCRNodeWrapper child = (JCRNodeWrapper) ni.next();
            if (LocalSiteUtils.shouldIncludeChild(child, includeSubPages, context)) {
                // Adds an entry only for master children not already matched by master path. This
                // scans the whole list for each child.
                if (statuses.stream().noneMatch(n -> child.getPath().equals(n.getMaster()))) {
                    JCRNodeWrapper localNode = LocalSiteUtils.getLocalNode(child, context);
                    // With no local node, the status is an addition in the master. Otherwise the
                    // local node exists but was not reached by the local walk, so it is DETACHED,
                    // RESTORED if deleted, and MOVED otherwise.
                    LocalizedCopyInfo info = localNode == null ? new LocalizedCopyInfo(null, child.getPath(), LocalSiteUtils.isMasterDetached(child, context) ? Status.ADDED_IN_MASTER_DETACHED : Status.ADDED_IN_MASTER) : new LocalizedCopyInfo(localNode.getPath(), child.getPath(), LocalSiteUtils.isDetached(localNode) ? Status.DETACHED : localNode.isMarkedForDeletion() ? Status.RESTORED : Status.MOVED);
                    statuses.add(info);
                    // attach the new info to the info of its master parent, if any
                    statuses.stream().filter(n -> master.getPath().equals(n.getMaster())).findFirst().ifPresent(info::setParent);
                }
                // Recurses even when the child already had an entry, because its descendants may
                // still be missing locally.
                fillMasterInfo(child, context, includeSubPages, statuses);
            }
        }
    }
}
