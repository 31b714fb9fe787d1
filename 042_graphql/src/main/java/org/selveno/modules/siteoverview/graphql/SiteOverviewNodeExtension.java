/*
 * Adds GraphQL fields to JCR nodes that answer questions about one node or, when subNodes is true,
 * about the node and the sub-nodes a walk reaches. The walks are breadth-first over an ArrayDeque.
 * hasRows runs its own search, while the visibility, live-role and translation fields pass a
 * NodeCheck to anyNode, which stops as soon as the check returns true. Live roles are collected
 * into a sorted set, then cut down to the role names a query returns. Repository errors become
 * DataFetchingException.
 */
package org.selveno.modules.siteoverview.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.utils.LanguageCodeConverters;

/**
 * GraphQL fields on JCR nodes that the Site overview uses: rows of the tree, visibility
 * conditions, live roles and missing translations.
 */
@GraphQLTypeExtension(GqlJcrNode.class)
public class SiteOverviewNodeExtension {

    private static final String MAIN_RESOURCE = "jmix:mainResource";

    private static final String PUBLICATION = "jmix:publication";

    /**
     * The node that the extended GraphQL type wraps; every field reads its JCR node through
     * getNode() before it walks.
     */
    private final GqlJcrNode node;

    public SiteOverviewNodeExtension(GqlJcrNode node) {
        this.node = node;
    }

    /**
     * The display rule of the tree of the Site overview: a row is either a child of a
     * structure type, or a content with its own URL stored under the node, and not under
     * another content with its own URL. The search stops at the first row.
     */
    @GraphQLField
    @GraphQLName("siteOverviewHasRows")
    @GraphQLDescription("Whether the node has a row under it in the tree of the site overview: a child of a structure type, or a content with its own URL stored under the node, and not under another content with its own URL. The search stops at the first row.")
    public boolean hasRows(@GraphQLName("structureTypes") @GraphQLNonNull @GraphQLDescription("The node types that structure the tree, such as jnt:page and jnt:navMenuText") List<String> structureTypes) {
        try {
            return hasRows(node.getNode(), structureTypes);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    private static boolean hasRows(JCRNodeWrapper node, List<String> structureTypes) throws RepositoryException {
        // Breadth-first search from the node itself; nodes below the first level that have a
        // structure type are neither counted nor searched, and main resources are never searched
        // into.
        Deque<JCRNodeWrapper> parents = new ArrayDeque<>(List.of(node));
        while (!parents.isEmpty()) {
            JCRNodeWrapper parent = parents.poll();
            for (JCRNodeWrapper child : parent.getNodes()) {
                // Structure type is tested before main resource, so a child with both types counts
                // only as a direct child. Example: page P with child area A holding a main
                // resource M gives true through A, but P whose only descendant is a page under A
                // gives false.
                if (isNodeType(child, structureTypes)) {
                    // Identity check: the node is the only first-level parent, since it is polled
                    // first and every later parent is one of its descendants.
                    if (parent == node) {
                        return true;
                    }
                } else if (child.isNodeType(MAIN_RESOURCE)) {
                    return true;
                } else {
                    // Neither kind of row, so the child is searched for rows further down.
                    parents.add(child);
                }
            }
        }
        // Also reached when the node has no children, or when structureTypes is empty and no main
        // resource turns up.
        return false;
    }

    /**
     * The visibility conditions, as the statuses of jContent tell them: a condition of date or
     * time, a channel, or a language that live does not show.
     */
    @GraphQLField
    @GraphQLName("siteOverviewHasVisibilityConditions")
    @GraphQLDescription("Whether the node has a visibility condition, as the statuses of jContent tell it: a condition of date or time, a channel, or a language that live does not show.")
    public boolean hasVisibilityConditions(@GraphQLName("subNodes") @GraphQLNonNull @GraphQLDescription("Whether the sub-nodes that a publication of the node publishes count too, as in aggregatedPublicationInfo") boolean subNodes) {
        // Stops at the first node, in breadth-first order, that has a condition.
        return anyNode(subNodes, SiteOverviewNodeExtension::hasVisibilityConditions);
    }

    /**
     * The roles of the ACL of the node, as the live roles tab of Content Editor shows them.
     */
    @GraphQLField
    @GraphQLName("siteOverviewLiveRoles")
    @GraphQLNonNull
    @GraphQLDescription("The live roles granted or denied on the node, and whether the node inherits the roles of its parent, as the live roles tab of Content Editor shows them. A user who cannot read the roles of the node does not see them.")
    public LiveRoles liveRoles(@GraphQLName("subNodes") @GraphQLNonNull @GraphQLDescription("Whether the sub-nodes that a publication of the node publishes count too, as in aggregatedPublicationInfo") boolean subNodes) {
        // A TreeSet keeps the names sorted and merges a role found on several ACEs or nodes.
        Set<String> roles = new TreeSet<>();
        // A one-element array, because the lambda can change state only through an effectively
        // final reference.
        boolean[] isInherited = {true};
        // This check always returns false, so the walk visits every reachable node and gathers
        // roles from all of them.
        anyNode(subNodes, current -> {
            if (current.hasNode("j:acl")) {
                JCRNodeWrapper acl = current.getNode("j:acl");
                // Inheritance counts as broken if any visited ACL sets j:inherit to false; an ACL
                // without that property leaves it true.
                if (acl.hasProperty("j:inherit") && !acl.getProperty("j:inherit").getBoolean()) {
                    isInherited[0] = false;
                }
                for (JCRNodeWrapper ace : acl.getNodes()) {
                    // External ACEs are skipped
                    if (!ace.isNodeType("jnt:externalAce")) {
                        // Every role of the ACE is taken, whatever the ACE grants or denies.
                        for (JCRValueWrapper role : ace.getProperty("j:roles").getValues()) {
                            roles.add(role.getString());
                        }
                    }
                }
            }
            return false;
        });

        // An empty set skips the role query, since retainAll on it could change nothing.
        if (!roles.isEmpty()) {
            // Keeps only the roles of the live-role group
            try {
                roles.retainAll(liveRoleNames());
            } catch (RepositoryException e) {
                throw new DataFetchingException(e);
            }
        }
        // Copied to a list in TreeSet order, which gives the alphabetical names of the field.
        return new LiveRoles(new ArrayList<>(roles), isInherited[0]);
    }

    @GraphQLName("SiteOverviewLiveRoles")
    @GraphQLDescription("The live roles of a node in the site overview")
    public static class LiveRoles {

        private final List<String> names;

        private final boolean isInherited;

        LiveRoles(List<String> names, boolean isInherited) {
            this.names = names;
            this.isInherited = isInherited;
        }

        @GraphQLField
        @GraphQLName("names")
        @GraphQLNonNull
        @GraphQLDescription("The names of the live roles granted or denied on the node, in alphabetical order")
        public List<String> getNames() {
            return names;
        }

        @GraphQLField
        @GraphQLName("inherited")
        @GraphQLNonNull
        @GraphQLDescription("Whether the node inherits the roles of its parent. Selveno breaks the inheritance of the edit roles and of the live roles together.")
        public boolean isInherited() {
            return isInherited;
        }
    }

    /**
     * Like a predicate, but test may throw RepositoryException, which java.util.function.Predicate
     * cannot declare.
     */
    private interface NodeCheck {

        boolean test(JCRNodeWrapper node) throws RepositoryException;
    }

    private static Set<String> liveRoleNames() throws RepositoryException {
        // Runs in a session opened by doExecuteWithSystemSession, not the caller's, and rebuilds
        // the set on every call from the names of role nodes whose j:roleGroup is live-role.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            Set<String> names = new HashSet<>();
            JCRNodeIteratorWrapper nodes = session.getWorkspace().getQueryManager()
                .createQuery("SELECT * FROM [jnt:role] WHERE [j:roleGroup] = 'live-role'", "JCR-SQL2").execute()
                .getNodes();
            while (nodes.hasNext()) {
                names.add(nodes.nextNode().getName());
            }
            return names;
        });
    }

    /**
     * The languages, among the given ones, in which the node has no translation while it has
     * one in another language, as the page builder of jContent tells it.
     */
    @GraphQLField
    @GraphQLName("siteOverviewMissingTranslations")
    @GraphQLDescription("The languages, among the given ones, in which the node has no translation while it has one in another language, as the page builder of jContent tells it. The languages keep their order.")
    public List<String> missingTranslations(@GraphQLName("languages") @GraphQLNonNull @GraphQLDescription("The languages to check") List<String> languages, @GraphQLName("subNodes") @GraphQLNonNull @GraphQLDescription("Whether the sub-nodes that a publication of the node publishes count too, as in aggregatedPublicationInfo") boolean subNodes) {
        // A set, so a language missed by several nodes is added once; the output order comes from
        // languages instead.
        Set<String> missing = new HashSet<>();
        anyNode(subNodes, current -> {
            List<Locale> translations = current.getExistingLocales();
            // A node with no translation at all adds nothing, so only a node translated in some
            // language can miss one.
            if (!translations.isEmpty()) {
                for (String language : languages) {
                    if (!translations.contains(LanguageCodeConverters.languageCodeToLocale(language))) {
                        missing.add(language);
                    }
                }
            }
            // Stops the walk once every given language is missing, since no node can add more;
            // with an empty languages list this holds at the first node and the result is empty.
            return missing.containsAll(languages);
        });
        // Example: languages [fr, en, de] on a node translated only in en give missing {fr, de}
        // and the result [fr, de]; a language listed twice appears twice.
        return languages.stream().filter(missing::contains).collect(Collectors.toList());
    }

    private boolean anyNode(boolean subNodes, NodeCheck check) {
        try {
            return anyNode(node.getNode(), subNodes, check);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    private static boolean anyNode(JCRNodeWrapper node, boolean subNodes, NodeCheck check) throws RepositoryException {
        // The sub-nodes skip the j: nodes and the nodes that are published on their own
        Deque<JCRNodeWrapper> nodes = new ArrayDeque<>(List.of(node));
        // The node itself is always checked, and when subNodes is false it is the only node
        // checked.
        while (!nodes.isEmpty()) {
            JCRNodeWrapper current = nodes.poll();
            if (check.test(current)) {
                return true;
            }
            if (subNodes) {
                for (JCRNodeWrapper child : current.getNodes()) {
                    // A skipped child is not walked into, so its whole subtree is left out as
                    // well.
                    if (!child.getName().startsWith("j:") && !child.isNodeType(PUBLICATION)) {
                        nodes.add(child);
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasVisibilityConditions(JCRNodeWrapper node) throws RepositoryException {
        // A j:conditionalVisibility node counts only when it has at least one child; an empty one
        // is no condition.
        return (node.hasNode("j:conditionalVisibility") && node.getNode("j:conditionalVisibility").getNodes().hasNext())
            || hasValues(node, "j:channelSelection")
            || hasValues(node, "j:invalidLanguages");
    }

    /**
     * A single-valued property always counts as a value; a multiple one only when it is not
     * empty.
     */
    private static boolean hasValues(JCRNodeWrapper node, String name) throws RepositoryException {
        if (!node.hasProperty(name)) {
            return false;
        }
        JCRPropertyWrapper property = node.getProperty(name);
        // Example: a multiple j:invalidLanguages with no values gives false, while one with a
        // single value gives true.
        return !property.isMultiple() || property.getValues().length > 0;
    }

    private static boolean isNodeType(JCRNodeWrapper node, List<String> types) throws RepositoryException {
        // True as soon as one type matches; an empty list never matches.
        for (String type : types) {
            if (node.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }
}
