/*
 * Declares the operations for creating and maintaining localized copies of master content. These
 * cover creating a copy, synchronizing it from its master, changing its update strategy, detaching
 * it, restoring inherited properties, and reporting status. Each schedule variant takes the same
 * arguments as its direct counterpart but also declares Quartz's SchedulerException, so callers
 * must handle a failure to queue the work as well as repository errors. Copies and masters are
 * identified by repository path strings.
 */
package org.selveno.modules.localsite;

import java.util.Collection;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.quartz.SchedulerException;

public interface LocalSiteService {
    void createLocalizedCopy(String master, String target, String orderBefore, UpdateStrategy strategy, Set<String> languages, boolean allSubTree, boolean overwrite) throws RepositoryException;

    /**
     * Same arguments as createLocalizedCopy. The GraphQL localize mutation calls this variant and
     * maps a ValidationException to client error details.
     */
    void scheduleLocalizedCopy(String master, String target, String orderBefore, UpdateStrategy strategy, Set<String> languages, boolean allSubTree, boolean overwrite) throws RepositoryException, SchedulerException;

    void synchronize(String localPath, boolean allSubTree) throws RepositoryException;

    void scheduleSynchronize(String localPath, boolean allSubTree) throws RepositoryException, SchedulerException;

    /**
     * Works from the master side: one master path is pushed to each of the given local root paths.
     */
    void synchronize(String masterPath, Collection<String> localRootPaths, boolean allSubTree) throws RepositoryException;

    void scheduleSynchronize(String masterPath, Collection<String> localRoots, boolean allSubTree) throws RepositoryException, SchedulerException;

    void setStrategy(String localRootPath, UpdateStrategy strategy) throws RepositoryException;

    void detachFromSynchronization(String localPath, boolean allSubTree) throws RepositoryException;

    void restoreInheritance(String path, Set<String> propertyNames) throws RepositoryException;

    String getMasterNodePath(String localNode) throws RepositoryException;

    /**
     * Returns the status of the copy at localNode; with includeSubPages the result also covers its
     * descendants.
     */
    LocalizedCopyInfo getLocalizedCopyInfo(String localNode, boolean includeSubPages) throws RepositoryException;
}
