/*
 * Mutable record of one difference found while comparing content: the kind of difference, the
 * remote path involved, and the identifiers on the source and remote sides.
 */
package org.selveno.modules.remotepublish;

public class CompareInformationEntry {

    /**
     * The three kinds of difference an entry can report; the enum carries no behaviour of its own.
     */
    public enum CompareType {
        WRONG_PATH,
        NODE_NOT_FOUND,
        HASH_NOT_EQUALS
    };

    private CompareType compareType;

    private String remotePath;

    private String sourceIdentifier;

    private String remoteIdentifier;

    /**
     * Stores all four values exactly as given, with no checks, so any of them may be null.
     */
    public CompareInformationEntry(CompareType compareType, String remotePath, String sourceIdentifier, String remoteIdentifier) {
        this.compareType = compareType;
        this.remotePath = remotePath;
        this.sourceIdentifier = sourceIdentifier;
        this.remoteIdentifier = remoteIdentifier;
    }

    public CompareType getCompareType() {
        return compareType;
    }

    public void setCompareType(CompareType compareType) {
        this.compareType = compareType;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getSourceIdentifier() {
        return sourceIdentifier;
    }

    public void setSourceIdentifier(String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
    }

    public String getRemoteIdentifier() {
        return remoteIdentifier;
    }

    public void setRemoteIdentifier(String remoteIdentifier) {
        this.remoteIdentifier = remoteIdentifier;
    }
}
