package org.selveno.modules.remotepublish.webflow;

import java.io.Serializable;

/**
 * What the settings screen selects for a comparison ("subTree" of a path, else the whole site) or for journalling
 * a node anew (with its sub-pages or not, keeping the target's user-generated content or not).
 */
public class NodeSelection implements Serializable {

    private static final long serialVersionUID = 2219370386000398735L;

    private String comparisonScope = "site";
    private String path;
    private boolean includeSubPages;
    private boolean saveAndRestoreUGC;

    public String getComparisonScope() {
        return comparisonScope;
    }

    public void setComparisonScope(String comparisonScope) {
        this.comparisonScope = comparisonScope;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isIncludeSubPages() {
        return includeSubPages;
    }

    public void setIncludeSubPages(boolean includeSubPages) {
        this.includeSubPages = includeSubPages;
    }

    public boolean isSaveAndRestoreUGC() {
        return saveAndRestoreUGC;
    }

    public void setSaveAndRestoreUGC(boolean saveAndRestoreUGC) {
        this.saveAndRestoreUGC = saveAndRestoreUGC;
    }
}
