/*
 * Exposes GraphQL fields on a JCR node that is a localized copy. Each field works from the wrapped
 * node and the LocalSiteService looked up at construction, and returns the master node, the root
 * of the local copy or a status object. Nodes are read through the wrapped node's own session, so
 * results follow that session's workspace and access rights.
 */
package org.selveno.modules.localsite.graphql;

import graphql.annotations.annotationTypes.GraphQLDefaultValue;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedTypesHandler;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.impl.LocalSiteUtils;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Provide additional fields for a JCR Node that represent a localized copy.
 */
@GraphQLName("JCRLocalizedCopy")
public class LocalizedCopyNode {

    private JCRNodeWrapper node;
    private LocalSiteService localSiteService;

    public LocalizedCopyNode(JCRNodeWrapper node) throws RepositoryException {
        this.node = node;
        // Fetched from the OSGi registry every time an instance is created, not injected.
        this.localSiteService = BundleUtils.getOsgiService(LocalSiteService.class, null);
    }

    @GraphQLField
    public GqlJcrNode getMasterNode() throws RepositoryException {
        String masterNodePath = localSiteService.getMasterNodePath(node.getPath());
        // A null path means the service found no master for this node, so the field resolves to
        // null instead of calling getNode.
        if (masterNodePath != null) {
            return SpecializedTypesHandler.getNode(node.getSession().getNode(masterNodePath));
        }
        return null;
    }

    @GraphQLField
    public GqlJcrNode getRootNode() throws RepositoryException {
        // The local root path comes from this node's localized-copy context and is resolved in the
        // same session.
        return SpecializedTypesHandler.getNode(node.getSession().getNode(LocalSiteUtils.getLocalizedCopyContext(node).getLocalRoot()));
    }

    @GraphQLField
    public GqlLocalizedCopyInfo getLocalizedStatus(@GraphQLName("includeSubPages") @GraphQLDescription("Should status aggregate also sub pages") @GraphQLDefaultValue(LocalizationMutation.SupplierFalse.class) Boolean includeSubPages)
            throws RepositoryException {
        // includeSubPages goes straight to the service, and its default comes from
        // LocalizationMutation.SupplierFalse. The session and the service are handed on to the
        // result object.
        return new GqlLocalizedCopyInfo(node.getSession(), localSiteService.getLocalizedCopyInfo(node.getPath(), includeSubPages), localSiteService);
    }
}
