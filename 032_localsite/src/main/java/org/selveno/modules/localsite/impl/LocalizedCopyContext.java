/*
 * Holds the settings of one localized copy subtree, read from its copy root: master and local root
 * paths, update strategy, allowed languages and whether all sub-pages are included. Only the local
 * root can be changed after construction.
 */
package org.selveno.modules.localsite.impl;

import java.util.Set;

import org.selveno.modules.localsite.UpdateStrategy;

public class LocalizedCopyContext {

    /**
     * Null when the copy root's master cannot be resolved.
     */
    private String masterRoot;
    private String localRoot;
    private UpdateStrategy strategy;
    /**
     * Null means no language restriction.
     */
    private Set<String> languages;
    private boolean includeAllSubTree;


    public LocalizedCopyContext(String masterRoot, String localRootPath, UpdateStrategy strategy, Set<String> languages, boolean includeAllSubTree) {
        this.masterRoot = masterRoot;
        this.localRoot = localRootPath;
        this.strategy = strategy;
        this.languages = languages;
        this.includeAllSubTree = includeAllSubTree;
    }


    public String getMasterRoot() {
        return masterRoot;
    }

    public String getLocalRoot() {
        return localRoot;
    }
    public void setLocalRoot(String localRoot) {
        this.localRoot = localRoot;
    }

    public UpdateStrategy getStrategy() {
        return strategy;
    }

    public Set<String> getLanguages() {
        return languages;
    }

    public boolean isIncludeAllSubTree() {
        return includeAllSubTree;
    }
}
