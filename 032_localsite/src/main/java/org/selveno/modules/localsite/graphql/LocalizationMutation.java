/*
 * Provides the GraphQL mutations that act on localized copies, each applied to the node behind the
 * source mutation. localize and both synchronize fields only queue background jobs through
 * LocalSiteService. detach and setStrategy run directly. Scheduler failures are wrapped in
 * DataFetchingException. A validation failure while localizing becomes a GqlLocalSiteException
 * carrying its type and paths. Other repository errors propagate unchanged. The static supplier
 * classes supply the default argument values named in the annotations.
 */
package org.selveno.modules.localsite.graphql;

import graphql.annotations.annotationTypes.GraphQLDefaultValue;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrMutationSupport;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNodeMutation;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.UpdateStrategy;
import org.selveno.modules.localsite.ValidationException;
import org.selveno.osgi.BundleUtils;
import org.quartz.SchedulerException;

public class LocalizationMutation {
    private GqlJcrNodeMutation source;
    private LocalSiteService localSiteService;

    public LocalizationMutation(GqlJcrNodeMutation source) {
        this.source = source;
        // The service is looked up through OSGi once per instance; every mutation field uses this
        // reference.
        this.localSiteService = BundleUtils.getOsgiService(LocalSiteService.class, null);
    }

    @GraphQLField
    @GraphQLDescription("Create a localized copy of the current node as child of the given target node (initialization is done in a background job)")
    public boolean localize(@GraphQLName("targetPathOrUuid") @GraphQLNonNull @GraphQLDescription("The path or id of the target node") String pathOrId,
                            @GraphQLName("allSubTree") @GraphQLDescription("Copy complete sub tree or only the current page") @GraphQLDefaultValue(SupplierTrue.class) Boolean allSubTree,
                            @GraphQLName("overwrite") @GraphQLDescription("Replace the target node in case it's already exists") @GraphQLDefaultValue(SupplierFalse.class) Boolean overwrite,
                            @GraphQLName("orderBefore") @GraphQLDescription("Name of Node before which the copy will be done") String orderBefore,
                            @GraphQLName("strategy") @GraphQLDefaultValue(SupplierPullStrategy.class) UpdateStrategy strategy,
                            @GraphQLName("languages") Set<String> languages
    ) throws RepositoryException {
        // The target may be given as a path or an identifier. It is resolved in the source node's
        // session and passed on as a path. When omitted, strategy defaults to PULL, while
        // languages and orderBefore stay null.
        try {
            localSiteService.scheduleLocalizedCopy(
                    source.getNode().getPath(),
                    GqlJcrMutationSupport.getNodeFromPathOrId(source.getNode().getNode().getSession(), pathOrId).getPath(),
                    orderBefore,
                    strategy,
                    languages,
                    allSubTree,
                    overwrite
            );
            return true;
        } catch (ValidationException e) {
            HashMap<String, Object> extensions = new HashMap<>();
            extensions.put("type", e.getType().toString());
            extensions.put("masterPath", e.getMasterPath());
            extensions.put("localPath", e.getLocalPath());

            throw new GqlLocalSiteException(e, extensions);
        } catch (SchedulerException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLDescription("In case the node is a localized copy, it will detach the node from the synchronization")
    public boolean detach(@GraphQLName("allSubTree") @GraphQLDescription("Detach complete sub tree or only the current page") @GraphQLDefaultValue(SupplierFalse.class) Boolean allSubTree) throws RepositoryException {
        // Unlike the other mutations this is not scheduled, and it defaults to this page only.
        localSiteService.detachFromSynchronization(source.getNode().getPath(), allSubTree);
        return true;
    }

    @GraphQLField
    @GraphQLDescription("In case the node is a localized copy, it will synchronize the node with latest master changes (Synchronization is done in a background job)")
    public boolean synchronize(@GraphQLName("allSubTree") @GraphQLDescription("Synchronize complete sub tree or only the current page") @GraphQLDefaultValue(SupplierTrue.class) Boolean allSubTree) throws RepositoryException {
        try {
            // Defaults to the whole subtree; true means the job was queued.
            localSiteService.scheduleSynchronize(source.getNode().getPath(), allSubTree);
            return true;
        } catch (SchedulerException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLDescription("In case the node is a master page, it will synchronize the given localized page(s) with latest master changes (Synchronization is done in a background job)")
    public boolean synchronizeToLocal(@GraphQLName("targetPathsOrUuids") @GraphQLNonNull @GraphQLDescription("The path or id of the localized root node") List<String> targets,
                                      @GraphQLName("allSubTree") @GraphQLDescription("Synchronize complete sub tree or only the current page") @GraphQLDefaultValue(SupplierTrue.class) Boolean allSubTree) throws RepositoryException {
        try {
            // The targets are passed on as given, without the path-or-id resolution that localize
            // applies to its target.
            localSiteService.scheduleSynchronize(source.getNode().getPath(), targets, allSubTree);
            return true;
        } catch (SchedulerException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("setStrategy")
    @GraphQLDescription("Update the strategy of localized copy")
    public boolean setStrategy(@GraphQLName("strategy") @GraphQLNonNull UpdateStrategy strategy) throws RepositoryException {
        // Applied to the source node's path, treated as the local root.
        localSiteService.setStrategy(source.getNode().getPath(), strategy);
        return true;
    }

    /**
     * Instantiated by the GraphQL annotations to supply default argument values; TRUE backs
     * allSubTree in localize and both synchronize fields.
     */
    public static class SupplierTrue implements Supplier<Object> {
        @Override
        public Boolean get() {
            return Boolean.TRUE;
        }
    }

    /**
     * Supplies FALSE, the default for overwrite in localize and for allSubTree in detach.
     */
    public static class SupplierFalse implements Supplier<Object> {
        @Override
        public Boolean get() {
            return Boolean.FALSE;
        }
    }

    /**
     * Supplies PULL, the default strategy for localize.
     */
    public static class SupplierPullStrategy implements Supplier<Object> {
        @Override
        public UpdateStrategy get() {
            return UpdateStrategy.PULL;
        }
    }
}
