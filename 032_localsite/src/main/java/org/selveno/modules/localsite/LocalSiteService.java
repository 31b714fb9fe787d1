package org.selveno.modules.localsite;

import java.util.Collection;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.quartz.SchedulerException;

/**
 * Operations that create localized copies of master content and keep them in step. Each schedule
 * method takes the same arguments as its direct counterpart and can also fail with
 * SchedulerException.
 */
public interface LocalSiteService {
    void createLocalizedCopy(String masterPath, String relativePath, String orderBefore, UpdateStrategy strategy, Set<String> languages, boolean allSubTree, boolean overwrite) throws RepositoryException;

    void scheduleLocalizedCopy(String masterPath, String relativePath, String orderBefore, UpdateStrategy strategy, Set<String> languages, boolean allSubTree, boolean overwrite) throws RepositoryException, SchedulerException;

    void synchronize(String path, boolean allSubTree) throws RepositoryException;

    void scheduleSynchronize(String path, boolean allSubTree) throws RepositoryException, SchedulerException;

    void synchronize(String path, Collection<String> targets, boolean allSubTree) throws RepositoryException;

    void scheduleSynchronize(String path, Collection<String> targets, boolean allSubTree) throws RepositoryException, SchedulerException;

    void setStrategy(String path, UpdateStrategy strategy) throws RepositoryException;

    void detachFromSynchronization(String path, boolean allSubTree) throws RepositoryException;

    void restoreInheritance(String path, Set<String> propertyNames) throws RepositoryException;

    String getMasterNodePath(String path) throws RepositoryException;

    /**
     * Returns the status of the copy at relativePath; with allSubTree the result also covers its
     * descendants.
     */
    LocalizedCopyInfo getLocalizedCopyInfo(String relativePath, boolean allSubTree) throws RepositoryException;
}
