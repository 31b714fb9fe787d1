/*
 * Holds a status report for one localized copy, naming its local path, its master path and its
 * Status. A report can nest further reports, one for each descendant. GqlLocalizedCopyInfo reads
 * these reports to decide whether a copy can be synchronized, and walks infoList to expose the
 * nested details. The parent link is never set by a constructor and stays null until setParent is
 * called.
 */
package org.selveno.modules.localsite;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalizedCopyInfo {
    private Status status;
    private String localCopy;
    private String master;
    /**
     * Null when the three-argument constructor is used; toString then omits the nested part.
     */
    private List<LocalizedCopyInfo> infoList;
    private boolean containsLocalChanges;
    /**
     * Back-reference filled only through setParent. GqlLocalizedCopyInfo reads it to inspect the
     * status of the enclosing copy.
     */
    private LocalizedCopyInfo parent;

    public LocalizedCopyInfo(String localCopy, String master, Status status) {
        this.status = status;
        this.localCopy = localCopy;
        this.master = master;
    }

    public LocalizedCopyInfo(String localCopy, String master, Status status, List<LocalizedCopyInfo> infoList, boolean containsLocalChanges) {
        this.status = status;
        this.localCopy = localCopy;
        this.master = master;
        this.infoList = infoList;
        this.containsLocalChanges = containsLocalChanges;
    }

    public Status getStatus() {
        return status;
    }
    
    public String getLocalCopy() {
        return localCopy;
    }
    
    public String getMaster() {
        return master;
    }
    
    public List<LocalizedCopyInfo> getInfoList() {
        return infoList;
    }
    
    public boolean isContainsLocalChanges() {
        return containsLocalChanges;
    }
    
    public LocalizedCopyInfo getParent() {
        return parent;
    }
    
    public void setParent(LocalizedCopyInfo parent) {
        this.parent = parent;
    }
    
    @Override
    public String toString() {
        String sub = "";
        if (infoList != null) {
            sub = StringUtils.join(infoList, '\n');
            // The multiline anchor puts two spaces before every line, including lines already
            // indented by nested toString calls. A grandchild therefore ends up four spaces deep.
            sub = sub.replaceAll("(?m)^", "  ");
            sub = ", infoList=\n" + sub;
        }

        return "LocalizedCopyInfo{" +
                "status=" + status +
                ", localCopy=" + localCopy +
                ", master=" + master +
                ", containsLocalChanges=" + containsLocalChanges +
                sub +
                '}';
    }
}
