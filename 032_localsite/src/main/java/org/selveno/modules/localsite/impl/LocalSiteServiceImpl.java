/*
 * Creates and maintains localized copies of a master content subtree under another node of the JCR
 * repository, and keeps those copies in step with the master. Every public write entry point runs
 * inside a system session from JCRTemplate and saves at its end; the schedule variants hand the
 * same arguments to a job and return. Copying goes through doCopy and the recursive internalCopy,
 * which tag each new node with the localized-copy mixin and a loc:source weak reference to its
 * master. References found on the way are gathered in a map keyed by the referenced value,
 * remapped into the local subtree by fixReferences and then resolved by ReferencesHelper.
 * Synchronization first pairs local children with their masters through LocalSiteUtils, then
 * copies master children that have no local counterpart, then reapplies the master's child order,
 * node name and parent.
 */
package org.selveno.modules.localsite.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.selveno.api.Constants;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.LocalizedCopyInfo;
import org.selveno.modules.localsite.UpdateStrategy;
import org.selveno.modules.localsite.impl.job.InitializeJob;
import org.selveno.modules.localsite.impl.job.SynchronizeJob;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.importexport.ReferencesHelper;
import org.selveno.services.scheduler.SchedulerService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {LocalSiteService.class}, immediate = true)
public class LocalSiteServiceImpl implements LocalSiteService {

    private static final Logger logger = LoggerFactory.getLogger(LocalSiteServiceImpl.class);

    // Nodes of these types are removed outright by markForDeletion instead of being marked for
    // deletion.
    public static final Set<String> NODE_TYPE_TO_REMOVE = new HashSet<>(Arrays.asList("jnt:referenceInField"));
    // Base set of child types to leave out of a copy; the publication variant below starts from a
    // copy of it.
    public static final Set<String> IGNORE_CHILD_TYPE_COPY_BASE = new HashSet<>(Arrays.asList("jmix:markedForDeletionRoot", "jnt:acl", "jnt:ace"));
    public static final Set<String> IGNORE_CHILD_TYPE_COPY_PUBLICATION = new HashSet<>(IGNORE_CHILD_TYPE_COPY_BASE);
    // Mixins that are never copied or synchronized from master to local: the platform's forbidden
    // list plus the localized-copy markers and jmix:accessControlled, so a copy carries neither
    // the master's copy markers nor its access control.
    public static final Set<String> FORBIDDEN_MIXINS_TO_COPY;

    // Properties that copyProperties skips: the platform list plus the loc bookkeeping properties
    // and the path, name, publication and modification metadata, so a sync never overwrites a
    // copy's own link and settings.
    public static final Set<String> FORBIDDEN_PROPERTIES_TO_COPY;

    // Marks the top node of a copy; doCopy gives it the strategy, allSubTree and languages
    // properties.
    public static final String LOCMIX_LOCALIZED_COPY_ROOT = "locmix:localizedCopyRoot";
    // Added by detachFromSynchronization to the node where a detach starts;
    // LOC_DETACH_ALL_SUB_TREE records how far it reaches.
    public static final String LOCMIX_LOCALIZED_COPY_DETACH = "locmix:localizedCopyDetach";
    // Carried by every node that internalCopy creates, together with the loc:source link to its
    // master.
    public static final String LOCMIX_LOCALIZED_COPY = "locmix:localizedCopy";
    public static final String LOC_STRATEGY = "loc:strategy";
    public static final String LOC_SOURCE = "loc:source";
    public static final String LOC_ALL_SUB_TREE = "loc:allSubTree";
    public static final String LOC_LANGUAGES = "loc:languages";
    public static final String LOC_DETACH_ALL_SUB_TREE = "loc:detachAllSubTree";
    // The lock name and user id are shared by the locking in doCopy and the unlocking in
    // detachFromSynchronization, so both must keep the same values.
    public static final String LOCK_NAME = "localsite-allows-add";
    public static final String LOCK_USERID = " localsite ";
    public static final String J_TRANSLATION_PREFIX = "j:translation_";

    static {
        // Static initializers run in textual order, so the field initializers above have already
        // built this set as a separate copy of the base set, and adding jmix:publication here
        // leaves the base set unchanged.
        IGNORE_CHILD_TYPE_COPY_PUBLICATION.add("jmix:publication");
        // The two forbidden sets are final with no initializer, so they must be assigned exactly
        // once, here.
        FORBIDDEN_MIXINS_TO_COPY = new HashSet<>(Constants.forbiddenMixinToCopy);
        FORBIDDEN_MIXINS_TO_COPY.addAll(Arrays.asList("locmix:localizedCopy", "locmix:localizedCopyRoot", "locmix:localizedCopyDetach", "jmix:accessControlled"));

        FORBIDDEN_PROPERTIES_TO_COPY = new HashSet<>(Constants.forbiddenPropertiesToCopy);
        FORBIDDEN_PROPERTIES_TO_COPY.addAll(Arrays.asList(LOC_SOURCE, LOC_STRATEGY, LOC_ALL_SUB_TREE, LOC_LANGUAGES, LOC_DETACH_ALL_SUB_TREE,
                "j:fullpath","j:nodename", "j:lastPublished", "j:lastPublishedBy", "jcr:lastModified", "jcr:lastModifiedBy"));
    }

    // Injected through the OSGi bind method below; only the schedule methods use it.
    private SchedulerService schedulerService;

    @Reference(service = SchedulerService.class)
    public void bindShedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    @Override
    public void createLocalizedCopy(final String master, final String target, final String orderBefore,
                                    final UpdateStrategy strategy,
                                    final Set<String> languages,
                                    final boolean allSubTree, final boolean overwrite) throws RepositoryException {
        logger.info("Create localized copy " + master + " to " + target);

        // The whole operation runs in one system session: validate, pick languages, optionally
        // clear the target slot, copy, order, save.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper masterNode = session.getNode(master);
            JCRNodeWrapper targetNode = session.getNode(target);

            // Validation runs before anything is changed, so a rejected request leaves the
            // repository untouched.
            LocalSiteUtils.validate(masterNode, targetNode, languages, allSubTree, overwrite);

            Set<String> languagesToUse = languages;
            // With no language set given, the copy uses the languages both sites share; for
            // example, a master site with en, fr, de and a target site with fr, de, it yield fr
            // and de.
            if (languagesToUse == null) {
                languagesToUse = new HashSet<>(masterNode.getResolveSite().getLanguages());
                languagesToUse.retainAll(targetNode.getResolveSite().getLanguages());
            }

            // Without overwrite, an existing child with the master's name stays, and doCopy then
            // picks another free name through findAvailableNodeName.
            if (overwrite && targetNode.hasNode(masterNode.getName())) {
                targetNode.getNode(masterNode.getName()).remove();
            }

            // The context starts with a null local root, which makes doCopy mark the new node as
            // the copy root; true is passed as the traversal flag, while the caller's allSubTree
            // goes into the context and then onto the root's loc:allSubTree property.
            JCRNodeWrapper copy = doCopy(masterNode, targetNode,
                    new LocalizedCopyContext(masterNode.getPath(), null, strategy, languagesToUse, allSubTree),
                    true);
            // copy is null when the master is marked for deletion or internalCopy declines to
            // copy, and then no ordering is attempted.
            if (copy != null && orderBefore != null) {
                targetNode.orderBefore(copy.getName(), orderBefore);
            }
            session.save(13);
            return null;
        });
    }

    @Override
    public void scheduleLocalizedCopy(String master, String target, String orderBefore,
                                      UpdateStrategy strategy,
                                      Set<String> languages,
                                      boolean allSubTree, boolean overwrite)
                        throws RepositoryException, SchedulerException {
        // Only queues the job and returns; the copy itself happens later, when the job runs.
        schedulerService.scheduleJobNow(InitializeJob.createInitializeJob(master, target, orderBefore, strategy, languages, allSubTree, overwrite));
    }

    @Override
    public void synchronize(String localPath, final boolean allSubTree) throws RepositoryException {

        // A node without the localized-copy mixin is left unchanged, although the session is still
        // saved. The master can resolve to null, which leads to marking the local node for
        // deletion.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            final JCRNodeWrapper localNode = session.getNode(localPath);
            if (localNode.isNodeType(LOCMIX_LOCALIZED_COPY)) {
                final LocalizedCopyContext context = LocalSiteUtils.getLocalizedCopyContext(localNode);
                doSynchronization(localNode, LocalSiteUtils.getMasterNode(localNode, context), context, allSubTree);
            }
            session.save(13);
            return null;
        });
    }

    @Override
    public void scheduleSynchronize(String localPath, boolean allSubTree) throws RepositoryException, SchedulerException {
        schedulerService.scheduleJobNow(SynchronizeJob.createSynchronizeJob(localPath, allSubTree));
    }

    @Override
    public void synchronize(String masterPath, final Collection<String> localRootPaths, final boolean allSubTree) throws RepositoryException {
        // Every root is checked before anything changes, so one bad path aborts the call with no
        // partial synchronization.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            for (String localRoot : localRootPaths) {
                if (!session.getNode(localRoot).isNodeType(LOCMIX_LOCALIZED_COPY_ROOT)) {
                    throw new IllegalArgumentException("Node is not the root of a localized copy : " + localRoot);
                }
            }

            // Roots still in this set after the first pass hold no counterpart of the master, so
            // the master is new to them and gets copied.
            Set<String> localRootsWithNoTarget = new HashSet<>(localRootPaths);

            JCRNodeWrapper master = session.getNode(masterPath);

            // Each node returned for the master is synchronized only when its copy root is one of
            // the requested roots.
            Collection<JCRNodeWrapper> allLocalNodes = LocalSiteUtils.getAllLocalNodes(master);
            for (JCRNodeWrapper localNode : allLocalNodes) {
                LocalizedCopyContext context = LocalSiteUtils.getLocalizedCopyContext(localNode);
                if (localRootPaths.contains(context.getLocalRoot())) {
                    localRootsWithNoTarget.remove(context.getLocalRoot());
                    doSynchronization(localNode, master, context, allSubTree);
                }
            }
            if (!localRootsWithNoTarget.isEmpty()) {
                // For the roots that lack the master, the local counterparts of the master's
                // parent act as destinations, and the master is copied under each one that belongs
                // to a requested root.
                for (JCRNodeWrapper localParent : LocalSiteUtils.getAllLocalNodes(master.getParent())) {
                    LocalizedCopyContext context = LocalSiteUtils.getLocalizedCopyContext(localParent);
                    if (localRootPaths.contains(context.getLocalRoot())) {
                        // Children that the context excludes, or whose local parent is detached
                        // for new nodes, are not added.
                        if (LocalSiteUtils.shouldIncludeChild(master, true, context) &&
                                !LocalSiteUtils.isNewNodeDetached(localParent, master, context)) {
                            JCRNodeWrapper local = doCopy(master, localParent, context, allSubTree);

                            // The new local node is placed before the local counterpart of the
                            // first later master sibling that has one. For example, with master
                            // siblings a, b (new), c, d and only a and d copied locally, b's copy
                            // goes before d's copy; if no later sibling has a copy, the node stays
                            // where it was added.
                            JCRNodeIteratorWrapper iterator = master.getParent().getNodes();
                            boolean found = false;
                            JCRNodeWrapper node;
                            while (local != null && iterator.hasNext()) {
                                JCRNodeWrapper next = (JCRNodeWrapper) iterator.next();
                                if (!found) {
                                    if (next.getPath().equals(masterPath)) {
                                        found = true;
                                    }
                                } else {
                                    node = LocalSiteUtils.getLocalNode(next, context);
                                    if (node != null) {
                                        localParent.orderBefore(local.getName(), node.getName());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            session.save(13);
            return null;
        });
    }

    @Override
    public void scheduleSynchronize(String masterPath, Collection<String> localRoots, boolean allSubTree) throws RepositoryException, SchedulerException {
        schedulerService.scheduleJobNow(SynchronizeJob.createSynchronizeJob(masterPath, localRoots, allSubTree));
    }

    // Only a copy root carries loc:strategy, so any other node is rejected with a
    // ConstraintViolationException.
    @Override
    public void setStrategy(final String localRootPath, final UpdateStrategy strategy) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper localRoot = session.getNode(localRootPath);
            if (!localRoot.isNodeType(LOCMIX_LOCALIZED_COPY_ROOT)) {
                throw new ConstraintViolationException("Node is not the root of a localized copy : " + localRootPath);
            }
            localRoot.setProperty(LOC_STRATEGY, strategy.toString());
            session.save();
            return null;
        });
    }

    @Override
    public void detachFromSynchronization(String localPath, final boolean allSubTree) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            detachFromSynchronization(session.getNode(localPath), allSubTree);
            session.save();
            return null;
        });
    }

    @Override
    public String getMasterNodePath(String localNode) throws RepositoryException {
        // Reads through the current system session without saving; returns null when no master
        // node is found for the local node.
        JCRSessionWrapper systemSession = JCRSessionFactory.getInstance().getCurrentSystemSession(null, null, null);
        JCRNodeWrapper node = systemSession.getNode(localNode);
        JCRNodeWrapper masterNode = LocalSiteUtils.getMasterNode(node, LocalSiteUtils.getLocalizedCopyContext(node));
        return masterNode != null ? masterNode.getPath() : null;
    }

    @Override
    public LocalizedCopyInfo getLocalizedCopyInfo(String localNode, boolean includeSubPages) throws RepositoryException {
        JCRSessionWrapper systemSession = JCRSessionFactory.getInstance().getCurrentSystemSession(null, null, null);
        return StatusHelper.getLocalizeCopyInfo(systemSession.getNode(localNode), includeSubPages);
    }

    // The node passed in is where the detach starts, so it alone receives the detach mixin.
    private void detachFromSynchronization(JCRNodeWrapper localNode, boolean allSubTree) throws RepositoryException {
        detachFromSynchronization(localNode, allSubTree, true);
    }

    // Recursion stops at any node without the localized-copy mixin, so only copied nodes are
    // touched. The start node gets the detach mixin and its allSubTree flag only if it is not
    // already detached, which keeps an earlier flag. Every visited copy is unlocked with the same
    // name and user as doCopy so it can be edited locally. When allSubTree is false,
    // jmix:publication children and everything below them are skipped.
    private void detachFromSynchronization(JCRNodeWrapper localNode, boolean allSubTree, boolean isDetachRoot) throws RepositoryException {
        if (localNode.isNodeType(LOCMIX_LOCALIZED_COPY)) {
            if (isDetachRoot && !localNode.isNodeType(LOCMIX_LOCALIZED_COPY_DETACH)) {
                localNode.addMixin(LOCMIX_LOCALIZED_COPY_DETACH);
                localNode.setProperty(LOC_DETACH_ALL_SUB_TREE, allSubTree);
            }
            if (localNode.isLocked()) {
                localNode.unlock(LOCK_NAME, LOCK_USERID);
            }
            NodeIterator ni = localNode.getNodes();
            while (ni.hasNext()) {
                JCRNodeWrapper subNode = (JCRNodeWrapper) ni.next();
                if (!allSubTree && subNode.isNodeType("jmix:publication")) {
                    continue;
                }
                detachFromSynchronization(subNode, allSubTree, false);
            }
        }
    }

    @Override
    public void restoreInheritance(final String localPath, Set<String> langs) throws RepositoryException {
    }

    private void restoreInheritance(JCRNodeWrapper localNode) throws RepositoryException {
    }

    // Synchronizes one local node and its subtree. A missing or deleted master ends the walk after
    // marking the local node, so its children are not visited. Otherwise the node's own content is
    // updated and then its children are handled in two passes.
    private void doSynchronization(JCRNodeWrapper localNode, JCRNodeWrapper master, LocalizedCopyContext context, boolean allSubTree) throws RepositoryException {
        logger.info("Synchronize " + localNode.getPath());
        if (master == null || master.isMarkedForDeletion()) {
            synchronizeRemoval(localNode, context);
            return;
        } else {
            synchronizeUpdate(master, localNode, context);
        }

        // First pass: pair each local child with its master by identifier and recurse into copied
        // children. A child with no master is recursed with null and is therefore marked for
        // deletion.
        NodeIterator ni = localNode.getNodes();
        final Map<String, JCRNodeWrapper> masterChildrenFound = new HashMap<>();

        if (ni.hasNext()) {
            logger.info("Iterate on children of " + localNode.getPath());
            while (ni.hasNext()) {
                JCRNodeWrapper localChild = (JCRNodeWrapper) ni.next();
                JCRNodeWrapper masterChild = LocalSiteUtils.getMasterNode(localChild, context);
                if (masterChild != null) {
                    masterChildrenFound.put(masterChild.getIdentifier(), localChild);
                }
                // jmix:publication children are synchronized only when the whole subtree is
                // requested.
                if (localChild.isNodeType(LOCMIX_LOCALIZED_COPY) && (allSubTree || !localChild.isNodeType("jmix:publication"))) {
                    doSynchronization(localChild, masterChild, context, allSubTree);
                }
            }
        }

        // Second pass: every master child not paired above is new and gets copied here if the
        // context includes it and the local node is not detached for new nodes.
        ni = master.getNodes();
        if (ni.hasNext()) {
            logger.info("Now check missing children for " + localNode.getPath());
            while (ni.hasNext()) {
                JCRNodeWrapper masterChild = (JCRNodeWrapper) ni.next();
                if (!masterChildrenFound.containsKey(masterChild.getIdentifier())) {
                    if (LocalSiteUtils.shouldIncludeChild(masterChild, allSubTree, context)) {
                        if (!LocalSiteUtils.isNewNodeDetached(localNode, masterChild, context)) {
                            try {
                                JCRNodeWrapper copy = doCopy(masterChild, localNode, context, allSubTree);
                                if (copy != null) {
                                    masterChildrenFound.put(masterChild.getIdentifier(), copy);
                                }
                            } catch (ItemExistsException e) {
                                logger.info("A child " + masterChild.getName() + " already exist under " + localNode.getPath());
                            }
                        }
                    }
                }
            }
        }

        // Ordering relies on the pairs built above, including the fresh copies; renaming and
        // moving the node itself come last.
        synchronizeOrdering(master, localNode, masterChildrenFound);
        synchronizeRenaming(master, localNode);
        synchronizeMove(master, localNode, context);

    }

    // Reorders the local children to follow the master's order, keeping children that exist only
    // locally next to the local sibling they followed. It is skipped when the master's primary
    // type has no orderable children.
    private void synchronizeOrdering(JCRNodeWrapper master, JCRNodeWrapper localNode, Map<String, JCRNodeWrapper> localNodeByMaster) throws RepositoryException {
        if (master.getPrimaryNodeType().hasOrderableChildNodes()) {
            List<String> masterChildren = new ArrayList<>();
            NodeIterator ni = master.getNodes();

            if (ni.hasNext()) {
                while (ni.hasNext()) {
                    JCRNodeWrapper masterChild = (JCRNodeWrapper) ni.next();
                    masterChildren.add(masterChild.getIdentifier());
                }
            }
            // Local names in master order, limited to master children that have a local
            // counterpart in the map.
            List<String> orderedNodes = masterChildren.stream().filter(localNodeByMaster::containsKey).map(c -> localNodeByMaster.get(c).getName()).collect(Collectors.toCollection(ArrayList::new));

            ni = localNode.getNodes();
            String lastPath = null;
            while (ni.hasNext()) {
                JCRNodeWrapper localChild = (JCRNodeWrapper) ni.next();
                String name = localChild.getName();
                if (!orderedNodes.contains(name)) {
                    // A local-only child is inserted just after the child that preceded it
                    // locally; a local-only first child gets index -1 + 1 = 0, the front. For
                    // example, master order x, y, z with local order z, q, x, y gives x, y, z, q.
                    orderedNodes.add(orderedNodes.indexOf(lastPath) + 1, name);
                }
                lastPath = name;
            }
            // The list is applied backwards: the last name is moved to the end with
            // orderBefore(name, null), then each earlier name goes before the one handled just
            // before it. In the example, the reversed list q, z, y, x produces the final order x,
            // y, z, q.
            Collections.reverse(orderedNodes);
            lastPath = null;
            for (String path : orderedNodes) {
                localNode.orderBefore(path, lastPath);
                lastPath = path;
            }
        }

    }

    // Renames the local node to the master's name only when no sibling already uses that name;
    // otherwise the local name stays.
    void synchronizeRenaming(JCRNodeWrapper master, JCRNodeWrapper localNode) throws RepositoryException {
        if (!localNode.getName().equals(master.getName())) {
            if (!localNode.getParent().hasNode(master.getName())) {
                localNode.rename(master.getName());
            }
        }
    }

    // Only nodes whose local parent is itself a copy (it has loc:source) can follow a move, so the
    // copy root stays where it is. If the local counterpart of the master's current parent differs
    // from the present parent, the node moves there under a free name.
    void synchronizeMove(JCRNodeWrapper master, JCRNodeWrapper localNode, LocalizedCopyContext context) throws RepositoryException {
        JCRNodeWrapper parent = localNode.getParent();
        if (parent.hasProperty(LOC_SOURCE)) {
            JCRNodeWrapper newParent = LocalSiteUtils.getLocalNode(master.getParent(), context);
            if (newParent != null && !newParent.getPath().equals(parent.getPath())) {
                String name = JCRContentUtils.findAvailableNodeName(newParent, localNode.getName());
                master.getSession().move(localNode.getPath(), newParent.getPath() + "/" + name);
            }
        }
    }

    // Detached nodes are never touched. Types in NODE_TYPE_TO_REMOVE are removed at once; other
    // nodes are only marked with the comment.
    private void markForDeletion(JCRNodeWrapper localNode, String comment) throws RepositoryException {
        if (LocalSiteUtils.isDetached(localNode)) {
            return;
        }
        logger.info(comment + ": " + localNode.getPath());
        if (JCRContentUtils.isNodeType(localNode, NODE_TYPE_TO_REMOVE)) {
            localNode.remove();
        } else {
            localNode.markForDeletion(comment);
        }
    }

    // Mixins are synced before properties so that properties declared by master-only mixins can be
    // set on the copy. Properties and references are rewritten only when DiffUtils finds a
    // difference, but each call saves the session, so every synchronized node is persisted as the
    // walk proceeds.
    void synchronizeUpdate(JCRNodeWrapper master, JCRNodeWrapper localNode, LocalizedCopyContext context) throws RepositoryException {
        if (LocalSiteUtils.isDetached(localNode)) {
            return;
        }
        logger.info("Update from " + master.getPath() + " to " + localNode.getPath());

        synchronizeDeletionStatus(master, localNode);
        synchronizeMixins(master, localNode);

        if (DiffUtils.isDifferent(master, localNode, context)){
            Map<String, List<String>> references = new HashMap<>();

            copyProperties(master, localNode, references);

            // Reference keys are remapped into the local subtree before resolution, so references
            // inside the master subtree point to the local copies.
            references = fixReferences(references, localNode, context);
            ReferencesHelper.resolveCrossReferences(master.getSession(), references, false);
        }

        master.getSession().save(13);
    }

    // Copies a master under a local parent with the full traversal flag, unless that parent is
    // detached for new nodes or the context excludes the master.
    void synchronizeAdd(JCRNodeWrapper master, JCRNodeWrapper localNodeParent, LocalizedCopyContext context) throws RepositoryException {
        if (!LocalSiteUtils.isNewNodeDetached(localNodeParent, master, context)) {
            if (LocalSiteUtils.shouldIncludeChild(master, true, context)) {
                doCopy(master, localNodeParent, context, true);
            }
        }
    }

    void synchronizeRemoval(JCRNodeWrapper localNode, LocalizedCopyContext context) throws RepositoryException {
        markForDeletion(localNode, "Deleted from master site");
    }

    // Builds the master-identifier-to-local-child map from the current local children and reuses
    // the map-based ordering.
    void synchronizeOrdering(JCRNodeWrapper master, JCRNodeWrapper localNode, LocalizedCopyContext context) throws RepositoryException {
        if (master.getPrimaryNodeType().hasOrderableChildNodes()) {
            Map<String, JCRNodeWrapper> localNodeByMaster = new HashMap<>();
            NodeIterator ni = localNode.getNodes();
            while (ni.hasNext()) {
                JCRNodeWrapper localChild = (JCRNodeWrapper) ni.next();
                JCRNodeWrapper masterChild = LocalSiteUtils.getMasterNode(localChild, context);
                if (masterChild != null) {
                    localNodeByMaster.put(masterChild.getIdentifier(), localChild);
                }
            }
            synchronizeOrdering(master, localNode, localNodeByMaster);
        }

    }

    // Mirrors the master's deletion mark in both directions; when both nodes agree, nothing
    // changes.
    private void synchronizeDeletionStatus(JCRNodeWrapper master, JCRNodeWrapper localNode) throws RepositoryException {
        if (localNode.isMarkedForDeletion() && !master.isMarkedForDeletion()) {
            localNode.unmarkForDeletion();
        } else if (!localNode.isMarkedForDeletion() && master.isMarkedForDeletion()) {
            localNode.markForDeletion("Deleted from master site");
        }
    }

    // Compares mixin names with the forbidden ones left out, removes local extras, then adds what
    // the master has. For example, master A, B and local B, C gives: remove C, add A. Each failure
    // is logged and skipped so the other mixins are still processed.
    private void synchronizeMixins(JCRNodeWrapper master, JCRNodeWrapper localNode) throws RepositoryException {
        List<String> masterMixins = Arrays.stream(master.getMixinNodeTypes()).map(ExtendedNodeType::getName).filter(t -> !FORBIDDEN_MIXINS_TO_COPY.contains(t)).collect(Collectors.toList());
        List<String> localMixins = Arrays.stream(localNode.getMixinNodeTypes()).map(ExtendedNodeType::getName).filter(t -> !FORBIDDEN_MIXINS_TO_COPY.contains(t)).collect(Collectors.toList());
        localMixins.stream().filter(f -> !masterMixins.contains(f)).forEach(mixinName -> {
            try {
                localNode.removeMixin(mixinName);
            } catch (RepositoryException e) {
                logger.error("Cannot remove mixin " + mixinName, e);
            }
        });
        masterMixins.stream().filter(f -> !localMixins.contains(f)).forEach(mixinName -> {
            try {
                localNode.addMixin(mixinName);
            } catch (RepositoryException e) {
                logger.error("Cannot add mixin " + mixinName, e);
            }
        });
    }

    // Copies a master subtree under a local parent and returns the new top node, or null when
    // nothing is copied. Because the local root is set only after internalCopy, the first copy of
    // a root never looks for existing local counterparts.
    private JCRNodeWrapper doCopy(JCRNodeWrapper master, JCRNodeWrapper localNodeParent, LocalizedCopyContext context, boolean allSubTree) throws RepositoryException {
        if (master.isMarkedForDeletion()) {
            return null;
        }
        String name = JCRContentUtils.findAvailableNodeName(localNodeParent, master.getName());
        logger.info("Add " + master.getPath() + " as " + localNodeParent.getPath() + "/" + name);

        Map<String, List<String>> references = new HashMap<>();
        Set<String> copiedPaths = new HashSet<>();
        // maxBatch 0 disables the intermediate saves in internalCopy; the MutableInt counter is
        // shared across the whole recursion.
        JCRNodeWrapper copy = internalCopy(master, localNodeParent, name, references, allSubTree, copiedPaths, 0, new MutableInt(0), context);
        if (copy == null) {
            return null;
        }

        // A null local root means this is a fresh copy, so its top node becomes the root and
        // stores the copy settings; later calls with this context see the root path.
        if (context.getLocalRoot() == null) {
            copy.addMixin(LOCMIX_LOCALIZED_COPY_ROOT);
            copy.setProperty(LOC_ALL_SUB_TREE, context.isIncludeAllSubTree());
            copy.setProperty(LOC_LANGUAGES, context.getLanguages().toArray(new String[0]));
            copy.setProperty(LOC_STRATEGY, context.getStrategy().toString());
            context.setLocalRoot(copy.getPath());
        }

        JCRSessionWrapper session = master.getSession();
        // Existing local nodes that weakly reference a newly copied master are recorded too, so
        // their references can be redirected to the new local copy. Only referencing properties
        // whose path starts with the master root are considered.
        for (String copiedPath : copiedPaths) {
            PropertyIterator pi = LocalSiteUtils.getMasterNode(session.getNode(copiedPath), context).getWeakReferences();
            while (pi.hasNext()) {
                JCRPropertyWrapper property = (JCRPropertyWrapper) pi.next();
                if (property.getPath().startsWith(context.getMasterRoot())) {
                    JCRNodeWrapper localReferencingNode = LocalSiteUtils.getLocalNode(property.getParent(), context);
                    if (localReferencingNode != null) {
                        if (property.isMultiple()) {
                            for (Value value : property.getValues()) {
                                keepReference(localReferencingNode, references, property, value.getString());
                            }
                        } else {
                            keepReference(localReferencingNode, references, property, property.getValue().getString());
                        }
                    }
                }
            }
        }

        // References are resolved and saved before the lock loop.
        references = fixReferences(references, copy, context);
        ReferencesHelper.resolveCrossReferences(master.getSession(), references, false);
        session.save(13);

        // Each path that still exists after the save is locked with the shared lock name and user;
        // a node that cannot be locked in its current state is left unlocked.
        for (String toLock : copiedPaths) {
            if (session.itemExists(toLock)) {
                JCRNodeWrapper node = session.getNode(toLock);
                try {
                    node.lockAndStoreToken(LOCK_NAME, LOCK_USERID);
                } catch (InvalidItemStateException e) {
                    // node cannot be locked in its current state, leave it unlocked
                }
            }
        }
        return copy;
    }

    // Recursively creates the copy of one master node and its included children. A master that
    // already has a local counterpart is not duplicated: that counterpart is synchronized and
    // returned, unless the destination is that counterpart or lies inside it, in which case null
    // stops the copy of a node into its own copy.
    private JCRNodeWrapper internalCopy(JCRNodeWrapper master, JCRNodeWrapper dest, String name, Map<String, List<String>> references, boolean allSubTree, Set<String> copiedPaths, int maxBatch, MutableInt batchCount, LocalizedCopyContext context) throws RepositoryException {
        if (context.getLocalRoot() != null) {
            JCRNodeWrapper localChild = LocalSiteUtils.getLocalNode(master, context);
            if (localChild != null) {
                if ((dest.getPath() + "/").startsWith(localChild.getPath() + "/")) {
                    return null;
                }
                doSynchronization(localChild, master, context, true);
                return localChild;
            }
        }

        JCRSessionWrapper session = master.getSession();
        batchCount.increment();
        // With maxBatch 100, the save happens when the counter reaches 101. A constraint failure
        // resets the counter to 99, so the save is tried again two nodes later.
        if (maxBatch > 0 && batchCount.intValue() > maxBatch) {
            try {
                session.save(13);
                batchCount.setValue(0);
            } catch (ConstraintViolationException e) {
                batchCount.setValue(maxBatch - 1);
            }
        }

        String typeName = master.getPrimaryNodeTypeName();

        // The copy gets the master's primary type and the name chosen by the caller; children keep
        // their master names.
        JCRNodeWrapper copy = dest.addNode(name, typeName);

        try {
            // Mixins are copied only where the provider supports updating them; a failure here is
            // logged and the copy goes on without them.
            if (copy.getProvider().isUpdateMixinAvailable()) {
                NodeType[] mixin = master.getRealNode().getMixinNodeTypes();
                for (NodeType aMixin : mixin) {
                    if (!FORBIDDEN_MIXINS_TO_COPY.contains(aMixin.getName())) {
                        copy.addMixin(aMixin.getName());
                    }
                }
            }
        } catch (RepositoryException e) {
            logger.error("Error adding mixin types to copy", e);
        }

        // Records master identifier to copy identifier in the session's mapping.
        Map<String, String> uuidMapping = master.getSession().getUuidMapping();
        uuidMapping.put(master.getIdentifier(), copy.getIdentifier());

        if (master.hasProperty("jcr:language")) {
            copy.setProperty("jcr:language", master.getProperty("jcr:language").getString());
        }

        copyProperties(master, copy, references);

        // The localized-copy mixin is added before loc:source is written; createValue(master,
        // true) makes a weak reference, so it does not block removing the master.
        copy.addMixin(LOCMIX_LOCALIZED_COPY);
        copy.getRealNode().setProperty(LOC_SOURCE, copy.getSession().getValueFactory().createValue(master, true));

        // Holds only nodes created here, not reused counterparts; doCopy uses the set for the
        // weak-reference scan and for locking.
        copiedPaths.add(copy.getPath());

        NodeIterator ni = master.getNodes();
        while (ni.hasNext()) {
            JCRNodeWrapper child = (JCRNodeWrapper) ni.next();
            if (LocalSiteUtils.shouldIncludeChild(child, allSubTree, context)) {
                internalCopy(child, copy, child.getName(), references, allSubTree, copiedPaths, maxBatch, batchCount, context);
            }
        }

        return copy;
    }

    // Copies the master's real-node properties onto the copy, skipping forbidden ones and
    // mixin-declared ones when the provider cannot update mixins. Reference values are not set
    // directly but recorded for later resolution. Multi-valued copying happens only when both the
    // definition and the property are multiple. Any failure on one property is logged at debug
    // level and that property is skipped. A mix:lastModified copy gets a fresh timestamp.
    private void copyProperties(JCRNodeWrapper master, JCRNodeWrapper copy, Map<String, List<String>> references) throws RepositoryException {
        PropertyIterator props = master.getRealNode().getProperties();
        while (props.hasNext()) {
            Property property = props.nextProperty();
            try {
                if (FORBIDDEN_PROPERTIES_TO_COPY.contains(property.getName())){
                    continue;
                }
                if (property.getDefinition().getDeclaringNodeType().isMixin() && !copy.getProvider().isUpdateMixinAvailable()) {
                    continue;
                }
                if (property.getType() == PropertyType.REFERENCE || property.getType() == PropertyType.WEAKREFERENCE) {
                    if (property.getDefinition().isMultiple() && property.isMultiple()) {
                        for (Value value : property.getValues()) {
                            keepReference(copy, references, property, value.getString());
                        }
                    } else {
                        keepReference(copy, references, property, property.getValue().getString());
                    }
                } else {
                    if (property.getDefinition().isMultiple() && property.isMultiple()) {
                        copy.getRealNode().setProperty(property.getName(), property.getValues());
                    } else {
                        copy.getRealNode().setProperty(property.getName(), property.getValue());
                    }
                }
            } catch (Exception e) {
                logger.debug("Unable to copy property '" + property.getName() + "'. Skipping.", e);
            }
        }
        if (copy.isNodeType("mix:lastModified")) {
            copy.setProperty("jcr:lastModified", new GregorianCalendar());
        }

    }

    // Rewrites reference keys from master identifiers to paths under the local root when the
    // referenced node should be referenced internally. For example, master root /sites/m/home,
    // local root /sites/l/home and referenced /sites/m/home/about give /sites/l/home/about. An
    // unknown identifier or an external target keeps its original key.
    private Map<String, List<String>> fixReferences(Map<String, List<String>> references, JCRNodeWrapper copy, LocalizedCopyContext context) throws RepositoryException {
        JCRSessionWrapper session = copy.getSession();
        Map<String, List<String>> fixedReferences = new HashMap<>();
        for (Map.Entry<String, List<String>> referencesEntry: references.entrySet()) {
            JCRNodeWrapper referencedNode = null;
            try {
                referencedNode = session.getNodeByIdentifier(referencesEntry.getKey());
            } catch (ItemNotFoundException e) {
                // referenced node not found, the reference is kept as is
            }

            if (referencedNode != null && LocalSiteUtils.shouldUseInternalReference(referencedNode, context)) {
                String newReferencedPath = context.getLocalRoot() + StringUtils.substringAfter(referencedNode.getPath(), context.getMasterRoot());
                fixedReferences.put(newReferencedPath, referencesEntry.getValue());
            } else {
                fixedReferences.put(referencesEntry.getKey(), referencesEntry.getValue());
            }
        }
        return fixedReferences;
    }

    // Groups references by value; each entry is the destination identifier, a slash and the
    // property name, so two properties pointing at the same node share one list.
    private void keepReference(JCRNodeWrapper destinationNode, Map<String, List<String>> references, Property property, String value) throws RepositoryException {
        if (!references.containsKey(value)) {
            references.put(value, new ArrayList<>());
        }
        references.get(value).add(destinationNode.getIdentifier() + "/" + property.getName());
    }

}
