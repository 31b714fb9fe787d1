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
    public org.selveno.services.content.JCRPropertyWrapper getProperty(java.lang.String relPath) throws javax.jcr.RepositoryException {
        return node.getProperty(relPath);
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
    public org.selveno.services.content.JCRNodeWrapper getNode(java.lang.String relPath) throws javax.jcr.RepositoryException {
        return node.getNode(relPath);
    }

    @Override
    public org.selveno.services.content.JCRNodeIteratorWrapper getNodes() throws javax.jcr.RepositoryException {
        return node.getNodes();
    }

    @Override
    public org.selveno.services.content.JCRNodeWrapper addNode(java.lang.String relPath, java.lang.String primaryNodeTypeName) throws javax.jcr.RepositoryException {
        return node.addNode(relPath, primaryNodeTypeName);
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
    public javax.jcr.lock.Lock lock(boolean isDeep, boolean isSessionScoped) throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.AccessDeniedException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        return node.lock(isDeep, isSessionScoped);
    }

    @Override
    public void update(java.lang.String srcWorkspace) throws javax.jcr.NoSuchWorkspaceException, javax.jcr.AccessDeniedException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.update(srcWorkspace);
    }

    @Override
    public javax.jcr.NodeIterator merge(java.lang.String srcWorkspace, boolean bestEffort) throws javax.jcr.NoSuchWorkspaceException, javax.jcr.AccessDeniedException, javax.jcr.MergeException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        return node.merge(srcWorkspace, bestEffort);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, double value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, boolean value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, javax.jcr.Binary value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.io.InputStream value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.util.Calendar value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, javax.jcr.Node value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, long value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.math.BigDecimal value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, javax.jcr.Value[] values, int type) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, values, type);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, javax.jcr.Value[] values) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, values);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, javax.jcr.Value value, int type) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value, type);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, javax.jcr.Value value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.lang.String value, int type) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value, type);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.lang.String value) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, value);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.lang.String[] values, int type) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, values, type);
    }

    @Override
    public javax.jcr.Property setProperty(java.lang.String name, java.lang.String[] values) throws javax.jcr.ValueFormatException, javax.jcr.version.VersionException, javax.jcr.lock.LockException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.RepositoryException {
        return node.setProperty(name, values);
    }

    @Override
    public javax.jcr.PropertyIterator getProperties() throws javax.jcr.RepositoryException {
        return node.getProperties();
    }

    @Override
    public javax.jcr.PropertyIterator getProperties(java.lang.String[] nameGlobs) throws javax.jcr.RepositoryException {
        return node.getProperties(nameGlobs);
    }

    @Override
    public javax.jcr.PropertyIterator getProperties(java.lang.String namePattern) throws javax.jcr.RepositoryException {
        return node.getProperties(namePattern);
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
    public boolean hasNode(java.lang.String relPath) throws javax.jcr.RepositoryException {
        return node.hasNode(relPath);
    }

    @Override
    public org.selveno.services.content.JCRNodeIteratorWrapper getNodes(java.lang.String namePattern) throws javax.jcr.RepositoryException {
        return node.getNodes(namePattern);
    }

    @Override
    public javax.jcr.NodeIterator getNodes(java.lang.String[] nameGlobs) throws javax.jcr.RepositoryException {
        return node.getNodes(nameGlobs);
    }

    @Override
    public JCRNodeWrapper addNode(java.lang.String relPath) throws javax.jcr.ItemExistsException, javax.jcr.PathNotFoundException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        return node.addNode(relPath);
    }

    @Override
    public boolean hasProperty(java.lang.String relPath) throws javax.jcr.RepositoryException {
        return node.hasProperty(relPath);
    }

    @Override
    public org.selveno.services.content.nodetypes.ExtendedNodeType getPrimaryNodeType() throws javax.jcr.RepositoryException {
        return node.getPrimaryNodeType();
    }

    @Override
    public boolean isNodeType(java.lang.String nodeTypeName) throws javax.jcr.RepositoryException {
        return node.isNodeType(nodeTypeName);
    }

    @Override
    public void addMixin(java.lang.String mixinName) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.addMixin(mixinName);
    }

    @Override
    public void removeMixin(java.lang.String mixinName) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.removeMixin(mixinName);
    }

    @Override
    public void orderBefore(java.lang.String srcChildRelPath, java.lang.String destChildRelPath) throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.ItemNotFoundException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.orderBefore(srcChildRelPath, destChildRelPath);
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
    public javax.jcr.PropertyIterator getReferences(java.lang.String name) throws javax.jcr.RepositoryException {
        return node.getReferences(name);
    }

    @Override
    public javax.jcr.PropertyIterator getWeakReferences(java.lang.String name) throws javax.jcr.RepositoryException {
        return node.getWeakReferences(name);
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
    public void setPrimaryType(java.lang.String nodeTypeName) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.setPrimaryType(nodeTypeName);
    }

    @Override
    public boolean canAddMixin(java.lang.String mixinName) throws javax.jcr.nodetype.NoSuchNodeTypeException, javax.jcr.RepositoryException {
        return node.canAddMixin(mixinName);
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
    public void doneMerge(javax.jcr.version.Version version) throws javax.jcr.version.VersionException, javax.jcr.InvalidItemStateException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        node.doneMerge(version);
    }

    @Override
    public void cancelMerge(javax.jcr.version.Version version) throws javax.jcr.version.VersionException, javax.jcr.InvalidItemStateException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.RepositoryException {
        node.cancelMerge(version);
    }

    @Override
    public java.lang.String getCorrespondingNodePath(java.lang.String workspaceName) throws javax.jcr.ItemNotFoundException, javax.jcr.NoSuchWorkspaceException, javax.jcr.AccessDeniedException, javax.jcr.RepositoryException {
        return node.getCorrespondingNodePath(workspaceName);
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
    public void restore(javax.jcr.version.Version version, java.lang.String relPath, boolean removeExisting) throws javax.jcr.PathNotFoundException, javax.jcr.ItemExistsException, javax.jcr.version.VersionException, javax.jcr.nodetype.ConstraintViolationException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.restore(version, relPath, removeExisting);
    }

    @Override
    public void restore(java.lang.String versionName, boolean removeExisting) throws javax.jcr.version.VersionException, javax.jcr.ItemExistsException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.restore(versionName, removeExisting);
    }

    @Override
    public void restore(javax.jcr.version.Version version, boolean removeExisting) throws javax.jcr.version.VersionException, javax.jcr.ItemExistsException, javax.jcr.InvalidItemStateException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.RepositoryException {
        node.restore(version, removeExisting);
    }

    @Override
    public void restoreByLabel(java.lang.String versionLabel, boolean removeExisting) throws javax.jcr.version.VersionException, javax.jcr.ItemExistsException, javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.lock.LockException, javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.restoreByLabel(versionLabel, removeExisting);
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
    public void followLifecycleTransition(java.lang.String transition) throws javax.jcr.UnsupportedRepositoryOperationException, javax.jcr.InvalidLifecycleTransitionException, javax.jcr.RepositoryException {
        node.followLifecycleTransition(transition);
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
    public void accept(javax.jcr.ItemVisitor visitor) throws javax.jcr.RepositoryException {
        node.accept(visitor);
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
    public javax.jcr.Item getAncestor(int depth) throws javax.jcr.ItemNotFoundException, javax.jcr.AccessDeniedException, javax.jcr.RepositoryException {
        return node.getAncestor(depth);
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
    public boolean isSame(javax.jcr.Item otherItem) throws javax.jcr.RepositoryException {
        return node.isSame(otherItem);
    }

    @Override
    public void refresh(boolean keepChanges) throws javax.jcr.InvalidItemStateException, javax.jcr.RepositoryException {
        node.refresh(keepChanges);
    }
}
