package org.selveno.modules.remotepublish;

import java.io.Serializable;

/**
 * Opens a log sent to a remote server: the node the log was made from (its identifier and path). The entries'
 * paths below sourcePath are replayed below the target node.
 */
public class LogBundle implements Serializable {

    private static final long serialVersionUID = -1880426937470418522L;

    private String sourceUuid;
    private String sourcePath;

    public String getSourceUuid() {
        return sourceUuid;
    }

    public void setSourceUuid(String sourceUuid) {
        this.sourceUuid = sourceUuid;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }
}
