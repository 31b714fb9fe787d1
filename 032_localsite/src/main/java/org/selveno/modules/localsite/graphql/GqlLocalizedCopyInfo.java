/*
 * Adapts a LocalizedCopyInfo for GraphQL. It resolves the master and local paths into nodes
 * through the caller's session, so what is returned depends on what that session can see. Nested
 * reports are wrapped recursively, sharing the same session and service. canSynchronize derives a
 * yes-or-no answer from the report's status, the visibility of the master and the status of the
 * parent report. It wraps repository errors in DataFetchingException.
 */
package org.selveno.modules.localsite.graphql;

import graphql.annotations.annotationTypes.GraphQLField;

import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;
import org.selveno.modules.graphql.provider.dxm.node.SpecializedTypesHandler;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.LocalizedCopyInfo;
import org.selveno.modules.localsite.Status;
import org.selveno.services.content.JCRSessionWrapper;

public class GqlLocalizedCopyInfo {

    private LocalSiteService localSiteService;

    private JCRSessionWrapper session;

    private LocalizedCopyInfo info;

    public GqlLocalizedCopyInfo(JCRSessionWrapper session, LocalizedCopyInfo info, LocalSiteService localSiteService) {
        this.session = session;
        this.info = info;
        this.localSiteService = localSiteService;
    }

    @GraphQLField
    public Status getStatus() {
        return info.getStatus();
    }

    @GraphQLField
    public boolean isContainsLocalChanges() {
        return info.isContainsLocalChanges();
    }
    
    /**
     * Checks run in this order. DETACHED, ADDED_IN_MASTER_DETACHED and SYNC give false.
     * REMOVED_FROM_MASTER gives true before the master is looked up, since that master is gone.
     * Otherwise a master that is null or not visible to the session gives false. An
     * ADDED_IN_MASTER report whose parent is also ADDED_IN_MASTER gives false. Anything else gives
     * true; a MODIFIED copy with a readable master, for example.
     */
    @GraphQLField
    public boolean canSynchronize() {
        try {
            if (info.getStatus() == Status.DETACHED || info.getStatus() == Status.ADDED_IN_MASTER_DETACHED|| info.getStatus() == Status.SYNC) {
                return false;
            } else if (info.getStatus() == Status.REMOVED_FROM_MASTER) {
                return true;
            } else if (info.getMaster() == null || !session.itemExists(info.getMaster())) {
                return false;
            } else if (info.getStatus() == Status.ADDED_IN_MASTER && info.getParent() != null && info.getParent().getStatus()==Status.ADDED_IN_MASTER) {
                return false;
            }
            return true;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    public List<GqlLocalizedCopyInfo> getDetails() {
        return info.getInfoList().stream()
                .<GqlLocalizedCopyInfo>map(s -> new GqlLocalizedCopyInfo(session, s, localSiteService))
                .collect(Collectors.toList());
    }

    @GraphQLField
    public GqlJcrNode getLocalCopy() throws RepositoryException {
        return info.getLocalCopy() != null && session.itemExists(info.getLocalCopy()) ?
                SpecializedTypesHandler.getNode(session.getNode(info.getLocalCopy())) :
                null;
    }

    @GraphQLField
    public GqlJcrNode getMaster() throws RepositoryException {
        return info.getMaster() != null && session.itemExists(info.getMaster()) ?
                SpecializedTypesHandler.getNode(session.getNode(info.getMaster())) :
                null;
    }
}
