/*
 * Static helpers that link master nodes to their localized copies. A copy stores its master's
 * identifier in loc:source and belongs to a subtree headed by a locmix:localizedCopyRoot node.
 * getLocalizedCopyContext reads that root's settings into a LocalizedCopyContext. The other
 * helpers use this context to find the master of a copy or the copy of a master, decide whether a
 * node is detached from synchronization, validate a new copy, and filter which children are
 * copied. Copies of a master are found with an XPath query on loc:source.
 */
package org.selveno.modules.localsite.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO9075;
import org.selveno.modules.localsite.UpdateStrategy;
import org.selveno.modules.localsite.ValidationException;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.query.QueryResultWrapper;
import org.selveno.services.query.QueryWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.touk.throwing.ThrowingFunction;

public class LocalSiteUtils {

    private static Logger logger = LoggerFactory.getLogger(LocalSiteUtils.class);

    /**
     * Returns null when the copy has no loc:source, when the referenced node cannot be found, or,
     * given a context, when the master lies outside the context's master root or outside the
     * copied subtree. With a null context, any existing source node is returned.
     */
    public static JCRNodeWrapper getMasterNode(JCRNodeWrapper localNode, LocalizedCopyContext context) throws RepositoryException {

        if (!localNode.hasProperty("loc:source")) {
            return null;
        }
        try {
            JCRNodeWrapper n = (JCRNodeWrapper) localNode.getProperty("loc:source").getNode();
            if (context == null) {
                return n;
            }
            // check if node path is inside master root
            if (!n.getPath().startsWith(context.getMasterRoot())) {
                return null;
            }
            // check if the master is inside the copy sub tree. If this is not the case the node is not a real copy.
            if (context.isIncludeAllSubTree() || n.getPath().equals(context.getMasterRoot()) || (context.getMasterRoot() + "/").startsWith(JCRContentUtils.getParentOfType(n, "jmix:publication").getPath() + "/")) {
                return n;
            }
            return null;
        } catch (ItemNotFoundException e) {
            return null;
        }
    }

    /**
     * Searches all copies of the master, with any strategy, and returns the first one inside the
     * context's local root.
     */
    public static JCRNodeWrapper getLocalNode(JCRNodeWrapper master, LocalizedCopyContext context) throws RepositoryException {


        Collection<JCRNodeWrapper> nodes = getAllLocalNodes(master);
        return getLocalNode(context, nodes);
    }

    /**
     * The first copy at or below the context's local root wins.
     */
    private static JCRNodeWrapper getLocalNode(LocalizedCopyContext context,
            Collection<JCRNodeWrapper> nodes) throws RepositoryException {

        for (JCRNodeWrapper node : nodes) {
            // The appended "/" means a copy at /b/x2 is not taken as lying inside local root /b/x.
            if ((node.getPath() + "/").startsWith(context.getLocalRoot() + "/")) {
                return node;
            }
        }
        return null;
    }

    /**
     * Walks up from a copy to the nearest node marked as a copy root. A non-copy is rejected with
     * IllegalArgumentException.
     */
    private static JCRNodeWrapper getLocalRoot(JCRNodeWrapper node) throws RepositoryException {
        if (!node.isNodeType("locmix:localizedCopy")) {
            throw new IllegalArgumentException("Node is not a localized copy");
        }
        while (!node.isNodeType("locmix:localizedCopyRoot")) {
            node = node.getParent();
        }
        return node;
    }


    /**
     * Check if a node or a parent node in the local copy sub tree is detached to see if this node is synchronized or not.
     */
    public static boolean isMasterDetached(JCRNodeWrapper master, LocalizedCopyContext context) throws RepositoryException {
        // a node could have been detached at any level so we try to be smart on what we detect to avoid unnecessary check.

        // 1. get the corresponding local node and detect its detach status
        JCRNodeWrapper local = getLocalNode(master, context);
        if (local != null) {
            return LocalSiteUtils.isDetached(local);
        }

        // 2. the local node does not exists but the node can as whole sub tree been detached so we are going to check parent
        // in the local copy sub tree as long as we can.
        JCRNodeWrapper masterParent = master;
        // Climbs the master's ancestors until one has a copy in this local root. Calling getParent
        // on the repository root throws ItemNotFoundException, which ends the climb with "not
        // detached".
        try {
            do {
                masterParent = masterParent.getParent();
                local = getLocalNode(masterParent, context);
            } while (local == null);
            // we found a local parent so we have to check if this new node would be detached
            return LocalSiteUtils.isNewNodeDetached(local, master, context);
        } catch (ItemNotFoundException e) {
            // no local parent found. the node is not detached
            return false;
        }
    }


    /**
     * A node is detached when it or an ancestor carries the detach mixin and that mixin's
     * loc:detachAllSubTree is true. Otherwise it is detached only when the detach node is the
     * node's publication ancestor or lies beneath it, that is, on the same page.
     */
    public static boolean isDetached(JCRNodeWrapper localNode) throws RepositoryException {
        JCRNodeWrapper parentDetachedNode = localNode.isNodeType("locmix:localizedCopyDetach") ? localNode : JCRContentUtils.getParentOfType(localNode, "locmix:localizedCopyDetach");
        if (parentDetachedNode != null) {
            // check detach all sub tree case
            boolean detachAllSubTree = parentDetachedNode.getProperty("loc:detachAllSubTree").getBoolean();
            if (detachAllSubTree) {
                return true;
            } else {
                // now detach in one level only case. Check if the parent detach node is direct parent of the node.
                JCRNodeWrapper parent = localNode.isNodeType("jmix:publication") ? localNode : JCRContentUtils.getParentOfType(localNode, "jmix:publication");
                return parentDetachedNode.getPath().equals(parent.getPath()) || parentDetachedNode.getPath().startsWith(parent.getPath() + "/");
            }
        }
        return false;
    }

    /**
     * Works like isDetached, but for a master node that has no copy yet. The page test uses the
     * local copy of the master's publication ancestor. When that page has no copy, the node counts
     * as not detached.
     */
    public static boolean isNewNodeDetached(JCRNodeWrapper localNode, JCRNodeWrapper newMasterNodeToBeAdded, LocalizedCopyContext context) throws RepositoryException {
        JCRNodeWrapper parentDetachedNode = localNode.isNodeType("locmix:localizedCopyDetach") ? localNode : JCRContentUtils.getParentOfType(localNode, "locmix:localizedCopyDetach");
        if (parentDetachedNode != null) {
            boolean detachAllSubTree = parentDetachedNode.getProperty("loc:detachAllSubTree").getBoolean();
            if (detachAllSubTree) {
                return true;
            } else {
                JCRNodeWrapper parent = newMasterNodeToBeAdded.isNodeType("jmix:publication") ? newMasterNodeToBeAdded : JCRContentUtils.getParentOfType(newMasterNodeToBeAdded, "jmix:publication");
                JCRNodeWrapper localParent = LocalSiteUtils.getLocalNode(parent, context);
                return localParent != null && (parentDetachedNode.getPath().equals(localParent.getPath()) || parentDetachedNode.getPath().startsWith(localParent.getPath() + "/"));
            }
        }
        return false;
    }


    /**
     * The strategy defaults to PULL when loc:strategy is absent. An unknown value makes valueOf
     * throw. Languages stay null when loc:languages is absent, which the inclusion checks below
     * treat as all languages. The master root path is null when the root's source cannot be
     * resolved.
     */
    public static LocalizedCopyContext getLocalizedCopyContext(JCRNodeWrapper copy) throws RepositoryException {
        JCRNodeWrapper localRoot = getLocalRoot(copy);
        JCRNodeWrapper masterRoot = LocalSiteUtils.getMasterNode(localRoot, null);
        UpdateStrategy strategy = localRoot.hasProperty("loc:strategy") ? UpdateStrategy.valueOf(localRoot.getProperty("loc:strategy").getString()) : UpdateStrategy.PULL;
        Set<String> languages = null;
        if (localRoot.hasProperty("loc:languages")) {
            languages = Arrays.stream(localRoot.getProperty("loc:languages").getValues()).map(ThrowingFunction.unchecked((Value value) -> value.getString())).collect(Collectors.toSet());
        }
        boolean includeAllSubTree = localRoot.hasProperty("loc:allSubTree") && localRoot.getProperty("loc:allSubTree").getBoolean();
        return new LocalizedCopyContext(masterRoot != null ? masterRoot.getPath() : null,
                localRoot.getPath(),
                strategy,
                languages,
                includeAllSubTree);
    }


    /**
     * True for the master root itself and for anything below it, with the same trailing-slash
     * guard used elsewhere in this class.
     */
    public static boolean shouldUseInternalReference(JCRNodeWrapper referencedNode, LocalizedCopyContext context) {
        return (referencedNode.getPath() + "/").startsWith(context.getMasterRoot() + "/");

    }

    public static Collection<JCRNodeWrapper> getAllLocalNodes(JCRNodeWrapper master) throws RepositoryException {
        return getAllLocalNodes(master.getSession(), master.getIdentifier(), null);
    }

    /**
     * A null strategy keeps copies of every strategy. Otherwise a context is built for each hit so
     * its root's strategy can be compared. Query hits that lack the localized-copy mixin are
     * dropped.
     */
    public static Collection<JCRNodeWrapper> getAllLocalNodes(JCRSessionWrapper session, String masterUuid, UpdateStrategy strategy) throws RepositoryException {
        Collection<JCRNodeWrapper> localNodes = new ArrayList<>();
        StringBuilder stmt = new StringBuilder().append("//*[@").append(ISO9075.encode("loc:source")).append(" = '").append(masterUuid).append("']");
        QueryWrapper q = session.getWorkspace().getQueryManager().createQuery(stmt.toString(), Query.XPATH);
        QueryResultWrapper result = q.execute();
        JCRNodeIteratorWrapper nit = result.getNodes();
        while (nit.hasNext()) {
            JCRNodeWrapper node = nit.nextNode();
            if (node.isNodeType("locmix:localizedCopy")) {
                if (strategy == null || LocalSiteUtils.getLocalizedCopyContext(node).getStrategy() == strategy) {
                    localNodes.add(node);
                }
            }
        }
        return localNodes;
    }

    /**
     * Checks run in order and the first failure throws a ValidationException typed for the failing
     * rule. A name clash under the target is allowed when overwrite is true. A null language set
     * skips the language check.
     */
    public static void validate(JCRNodeWrapper master, JCRNodeWrapper target, Set<String> languages, boolean allSubTree, boolean overwrite) throws RepositoryException {

        if (!overwrite && target.hasNode(master.getName())) {
            throw new ValidationException("Cannot create localized copy because target node already contains a subnode with the same name", ValidationException.Type.ALREADY_EXIST, master.getPath(), target.getPath());
        }
        // Cannot create a copy in the same site
        if (master.getResolveSite().getPath().equals(target.getResolveSite().getPath())) {
            throw new ValidationException("Cannot create localized copy in the same site", ValidationException.Type.SAME_SITE, master.getPath(), target.getPath());
        }

        // Cannot create a copy of a copy
        if (master.isNodeType("locmix:localizedCopy")) {
            throw new ValidationException("Localized copy (" + master.getPath() + ") cannot act as master", ValidationException.Type.TRANSITIVE_COPY,  master.getPath(), target.getPath());
        }

        // check transitive copy in sub nodes
        Query q = master.getSession().getWorkspace().getQueryManager().createQuery("select * from [locmix:localizedCopy] where isdescendantnode('" + master.getPath().replace("'", "''") + "')", Query.JCR_SQL2);
        NodeIterator nodes = q.execute().getNodes();
        while (nodes.hasNext()) {
            JCRNodeWrapper nextNode = (JCRNodeWrapper) nodes.nextNode();
            // With allSubTree, any copy anywhere under the master fails validation. Otherwise only
            // copies that are not pages and sit directly on the master's own page fail.
            if (allSubTree || (!nextNode.isNodeType("jmix:publication") && JCRContentUtils.getParentOfType(nextNode, "jmix:publication").getPath().equals(master.getPath()))) {
                String path = nextNode.getPath();
                throw new ValidationException("Localized copy (" + path + ") cannot act as master", ValidationException.Type.TRANSITIVE_COPY, path, target.getPath());
            }
        }

        // Cannot create a copy inside a copy
        if (target.isNodeType("locmix:localizedCopy")) {
            throw new ValidationException("Cannot create new localized copy in existing localized copy (" + target.getPath() + ")", ValidationException.Type.COPY_IN_COPY, master.getPath(), target.getPath());
        }


        // languages
        if (languages != null && (!master.getResolveSite().getLanguages().containsAll(languages) || !target.getResolveSite().getLanguages().containsAll(languages))) {
            throw new ValidationException("Master and target must contains all specified languages", ValidationException.Type.INVALID_LANGUAGES, master.getPath(), target.getPath());
        }
    }


    /**
     * Copying sub-pages of an all-subtree context uses the base ignore set. All other cases use
     * the publication ignore set. A child is kept only if it is not of an ignored type and passes
     * every language check.
     */
    public static boolean shouldIncludeChild(JCRNodeWrapper child, boolean includeSubPages, LocalizedCopyContext context) throws RepositoryException {
        Set<String> ignoreChildNodeTypes = includeSubPages && context.isIncludeAllSubTree() ? LocalSiteServiceImpl.IGNORE_CHILD_TYPE_COPY_BASE : LocalSiteServiceImpl.IGNORE_CHILD_TYPE_COPY_PUBLICATION;

        return !JCRContentUtils.isNodeType(child, ignoreChildNodeTypes) &&
                includeTranslation(child, context) &&
                includeReferenceInField(child, context) &&
                includeVanityUrl(child, context);
    }

    private static boolean includeTranslation(JCRNodeWrapper child, LocalizedCopyContext context) throws RepositoryException {
        if (child.isNodeType("jnt:translation")) {
            // Translation nodes are kept when the context has no language set or when it contains
            // the node's jcr:language.
            return context.getLanguages() == null || context.getLanguages().contains(child.getProperty("jcr:language").getString());
        }
        return true;
    }

    private static boolean includeVanityUrl(JCRNodeWrapper child, LocalizedCopyContext context) throws RepositoryException {
        // Any repository error while reading the vanity URL is logged, and the child is then
        // included.
        try {
            if (child.isNodeType("jnt:vanityUrl")) {
                return context.getLanguages() == null || context.getLanguages().contains(child.getProperty("jcr:language").getString());
            }
        } catch (RepositoryException e) {
            logger.warn("Cannot check child inclusion", e);
        }
        return true;
    }

    private static boolean includeReferenceInField(JCRNodeWrapper child, LocalizedCopyContext context) throws RepositoryException {
        try {
            if (child.isNodeType("jnt:referenceInField")) {
                String name = child.getProperty("j:fieldName").getString();
                String locale = "";
                // Strips "_" suffixes from the field name until the parent defines a property of
                // that name, collecting the suffixes as the locale. Example: "text_pt_BR" becomes
                // name "text_pt" with "BR_", then name "text" with "pt_BR_", which the next step
                // trims to "pt_BR".
                while (child.getParent().getApplicablePropertyDefinition(name) == null && name.contains("_")) {
                    locale = StringUtils.substringAfterLast(name, "_") + "_" + locale;
                    name = StringUtils.substringBeforeLast(name, "_");
                }
                // If no defined property name is found even after stripping, the reference is kept
                // regardless of language.
                if (child.getParent().getApplicablePropertyDefinition(name) != null) {
                    // this is a field reference case
                    locale = StringUtils.substringBeforeLast(locale, "_");
                    return context.getLanguages() == null || context.getLanguages().contains(locale);
                }
            }
        } catch (RepositoryException e) {
            logger.warn("Cannot check child inclusion", e);
        }

        return true;
    }

}
