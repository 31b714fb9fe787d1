/* Stand-in of the platform: a node that hands every call to the node it decorates; subclasses change some. */
package org.selveno.services.content.decorator;

import org.selveno.services.content.JCRNodeWrapper;

public class JCRNodeDecorator implements JCRNodeWrapper {

    protected final JCRNodeWrapper node;

    public JCRNodeDecorator(JCRNodeWrapper node) {
        this.node = node;
    }

    public JCRNodeWrapper getDecoratedNode() {
        return node;
    }

    @Override
    public java.lang.String getName() {
        return node.getName();
    }

    @Override
    public org.selveno.services.content.JCRPropertyWrapper getProperty(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.getProperty(a0);
    }

    @Override
    public org.selveno.services.content.JCRNodeWrapper getParent() throws javax.jcr.RepositoryException {
        return node.getParent();
    }

    @Override
    public java.lang.String getPath() {
        return node.getPath();
    }

    @Override
    public org.selveno.services.content.JCRNodeWrapper getNode(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.getNode(a0);
    }

    @Override
    public org.selveno.services.content.JCRNodeIteratorWrapper getNodes() throws javax.jcr.RepositoryException {
        return node.getNodes();
    }

    @Override
    public org.selveno.services.content.JCRNodeWrapper addNode(java.lang.String a0, java.lang.String a1) throws javax.jcr.RepositoryException {
        return node.addNode(a0, a1);
    }

    @Override
    public org.selveno.services.content.JCRSessionWrapper getSession() throws javax.jcr.RepositoryException {
        return node.getSession();
    }

    @Override
    public org.selveno.services.content.nodetypes.ExtendedNodeType[] getMixinNodeTypes() throws javax.jcr.RepositoryException {
        return node.getMixinNodeTypes();
    }

    @Override
    public javax.jcr.lock.Lock lock(boolean a0, boolean a1) throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.AccessDeniedException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        return node.lock(a0, a1);
    }

    @Override
    public void update(java.lang.String a0) throws javax.jcr.NoSuchWorkspaceException, javax.jcr.AccessDeniedException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.update(a0);
    }

    @Override
    public javax.jcr.NodeIterator merge(java.lang.String a0, boolean a1) throws javax.jcr.NoSuchWorkspaceException, javax.jcr.AccessDeniedException, javax.jcr.MergeException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        return node.merge(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, double a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, boolean a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, javax.jcr.Binary a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.io.InputStream a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.util.Calendar a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, javax.jcr.Node a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, long a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.math.BigDecimal a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, javax.jcr.Value[] a1, int a2) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1, a2);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, javax.jcr.Value[] a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, javax.jcr.Value a1, int a2) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1, a2);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, javax.jcr.Value a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.lang.String a1, int a2) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1, a2);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.lang.String a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.lang.String[] a1, int a2) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1, a2);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String a0, java.lang.String[] a1) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(a0, a1);
    }

    @Override
    public javax.jcr.PropertyIterator getProperties() throws javax.jcr.RepositoryException {
        return node.getProperties();
    }

    @Override
    public javax.jcr.PropertyIterator getProperties(java.lang.String[] a0) throws javax.jcr.RepositoryException {
        return node.getProperties(a0);
    }

    @Override
    public javax.jcr.PropertyIterator getProperties(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.getProperties(a0);
    }

    @Override
    public boolean holdsLock() throws javax.jcr.RepositoryException {
        return node.holdsLock();
    }

    @Override
    public javax.jcr.nodetype.NodeDefinition getDefinition() throws javax.jcr.RepositoryException {
        return node.getDefinition();
    }

    @Override
    public int getIndex() throws javax.jcr.RepositoryException {
        return node.getIndex();
    }

    @Override
    public void unlock() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.AccessDeniedException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.unlock();
    }

    @Override
    public boolean hasNode(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.hasNode(a0);
    }

    @Override
    public org.selveno.services.content.JCRNodeIteratorWrapper getNodes(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.getNodes(a0);
    }

    @Override
    public javax.jcr.NodeIterator getNodes(java.lang.String[] a0) throws javax.jcr.RepositoryException {
        return node.getNodes(a0);
    }

    @Override
    public JCRNodeWrapper addNode(java.lang.String a0) throws javax.jcr.ItemExistsException, javax.jcr.PathNotFoundException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        return node.addNode(a0);
    }

    @Override
    public boolean hasProperty(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.hasProperty(a0);
    }

    @Override
    public org.selveno.services.content.nodetypes.ExtendedNodeType getPrimaryNodeType() throws javax.jcr.RepositoryException {
        return node.getPrimaryNodeType();
    }

    @Override
    public boolean isNodeType(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.isNodeType(a0);
    }

    @Override
    public void addMixin(java.lang.String a0) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.addMixin(a0);
    }

    @Override
    public void removeMixin(java.lang.String a0) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.removeMixin(a0);
    }

    @Override
    public void orderBefore(java.lang.String a0, java.lang.String a1) throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.ItemNotFoundException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.orderBefore(a0, a1);
    }

    @Override
    public javax.jcr.Item getPrimaryItem() throws javax.jcr.ItemNotFoundException, javax.jcr.RepositoryException {
        return node.getPrimaryItem();
    }

    @Override
    public java.lang.String getUUID() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        return node.getUUID();
    }

    @Override
    public java.lang.String getIdentifier() throws javax.jcr.RepositoryException {
        return node.getIdentifier();
    }

    @Override
    public javax.jcr.PropertyIterator getReferences() throws javax.jcr.RepositoryException {
        return node.getReferences();
    }

    @Override
    public javax.jcr.PropertyIterator getReferences(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.getReferences(a0);
    }

    @Override
    public javax.jcr.PropertyIterator getWeakReferences(java.lang.String a0) throws javax.jcr.RepositoryException {
        return node.getWeakReferences(a0);
    }

    @Override
    public javax.jcr.PropertyIterator getWeakReferences() throws javax.jcr.RepositoryException {
        return node.getWeakReferences();
    }

    @Override
    public boolean hasNodes() throws javax.jcr.RepositoryException {
        return node.hasNodes();
    }

    @Override
    public boolean hasProperties() throws javax.jcr.RepositoryException {
        return node.hasProperties();
    }

    @Override
    public void setPrimaryType(java.lang.String a0) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.setPrimaryType(a0);
    }

    @Override
    public boolean canAddMixin(java.lang.String a0) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.RepositoryException {
        return node.canAddMixin(a0);
    }

    @Override
    public javax.jcr.version.Version checkin() throws javax.jcr.version.VersionException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.InvalidItemStateException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        return node.checkin();
    }

    @Override
    public void checkout() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.version.ActivityViolationException, javax.jcr.RepositoryException {
        node.checkout();
    }

    @Override
    public void doneMerge(javax.jcr.version.Version a0) throws javax.jcr.version.VersionException, javax.jcr.InvalidItemStateException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        node.doneMerge(a0);
    }

    @Override
    public void cancelMerge(javax.jcr.version.Version a0) throws javax.jcr.version.VersionException, javax.jcr.InvalidItemStateException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        node.cancelMerge(a0);
    }

    @Override
    public java.lang.String getCorrespondingNodePath(java.lang.String a0) throws javax.jcr.ItemNotFoundException, javax.jcr.NoSuchWorkspaceException, javax.jcr.AccessDeniedException, javax.jcr.RepositoryException {
        return node.getCorrespondingNodePath(a0);
    }

    @Override
    public javax.jcr.NodeIterator getSharedSet() throws javax.jcr.RepositoryException {
        return node.getSharedSet();
    }

    @Override
    public void removeSharedSet() throws javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        node.removeSharedSet();
    }

    @Override
    public void removeShare() throws javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        node.removeShare();
    }

    @Override
    public boolean isCheckedOut() throws javax.jcr.RepositoryException {
        return node.isCheckedOut();
    }

    @Override
    public void restore(javax.jcr.version.Version a0, java.lang.String a1, boolean a2) throws javax.jcr.PathNotFoundException, javax.jcr.ItemExistsException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.restore(a0, a1, a2);
    }

    @Override
    public void restore(java.lang.String a0, boolean a1) throws javax.jcr.version.VersionException, javax.jcr.ItemExistsException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.restore(a0, a1);
    }

    @Override
    public void restore(javax.jcr.version.Version a0, boolean a1) throws javax.jcr.version.VersionException, javax.jcr.ItemExistsException, javax.jcr.InvalidItemStateException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.restore(a0, a1);
    }

    @Override
    public void restoreByLabel(java.lang.String a0, boolean a1) throws javax.jcr.version.VersionException, javax.jcr.ItemExistsException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.restoreByLabel(a0, a1);
    }

    @Override
    public javax.jcr.version.VersionHistory getVersionHistory() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        return node.getVersionHistory();
    }

    @Override
    public javax.jcr.version.Version getBaseVersion() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        return node.getBaseVersion();
    }

    @Override
    public javax.jcr.lock.Lock getLock() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.AccessDeniedException, javax.jcr.RepositoryException {
        return node.getLock();
    }

    @Override
    public void followLifecycleTransition(java.lang.String a0) throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.InvalidLifecycleTransitionException, javax.jcr.RepositoryException {
        node.followLifecycleTransition(a0);
    }

    @Override
    public java.lang.String[] getAllowedLifecycleTransistions() throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        return node.getAllowedLifecycleTransistions();
    }

    @Override
    public void remove() throws javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.AccessDeniedException, javax.jcr.RepositoryException {
        node.remove();
    }

    @Override
    public void accept(javax.jcr.ItemVisitor a0) throws javax.jcr.RepositoryException {
        node.accept(a0);
    }

    @Override
    public void save() throws javax.jcr.AccessDeniedException, javax.jcr.ItemExistsException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.InvalidItemStateException, javax.jcr.ReferentialIntegrityException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.RepositoryException {
        node.save();
    }

    @Override
    public int getDepth() throws javax.jcr.RepositoryException {
        return node.getDepth();
    }

    @Override
    public javax.jcr.Item getAncestor(int a0) throws javax.jcr.ItemNotFoundException, javax.jcr.AccessDeniedException, javax.jcr.RepositoryException {
        return node.getAncestor(a0);
    }

    @Override
    public boolean isNode() {
        return node.isNode();
    }

    @Override
    public boolean isNew() {
        return node.isNew();
    }

    @Override
    public boolean isModified() {
        return node.isModified();
    }

    @Override
    public boolean isSame(javax.jcr.Item a0) throws javax.jcr.RepositoryException {
        return node.isSame(a0);
    }

    @Override
    public void refresh(boolean a0) throws javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.refresh(a0);
    }
}
