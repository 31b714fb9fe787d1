/*
 * Mutable tally of one log replay: the entry count, the first and last entry dates, counters for
 * added, deleted and modified nodes, and a set of compare entries. ReplayAction reads it back to
 * build its JSON answer.
 */
package org.selveno.modules.remotepublish;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class ReplayInformation {
    private int logEntriesCount = 0;
    private Calendar firstEntryDate;
    private Calendar lastEntryDate;
    private int nodesAdded = 0;
    private int nodesDeleted = 0;
    private int nodesModified = 0;
    private Set<CompareInformationEntry> compareInformationEntries = new HashSet<>();

    public int getLogEntriesCount() {
        return logEntriesCount;
    }

    public void incrementLogEntriesCount() {
        this.logEntriesCount += 1;
    }

    public Calendar getFirstEntryDate() {
        return firstEntryDate;
    }

    public Calendar getLastEntryDate() {
        return lastEntryDate;
    }

    /**
     * The first call fixes firstEntryDate and every call moves lastEntryDate, so dates t1, t2, t3
     * give the range t1 to t3. A null on the first call leaves firstEntryDate for the next call to
     * fill.
     */
    public void setEntryDate(Calendar entryDate) {
        if (this.firstEntryDate == null) {
            this.firstEntryDate = entryDate;
        }
        this.lastEntryDate = entryDate;
    }

    public int getNodesAdded() {
        return nodesAdded;
    }

    public void incrementNodesAdded() {
        this.nodesAdded += 1;
    }

    public int getNodesDeleted() {
        return nodesDeleted;
    }

    public void incrementNodesDeleted() {
        this.nodesDeleted += 1;
    }

    public int getNodesModified() {
        return nodesModified;
    }

    public void incrementNodesModified() {
        this.nodesModified += 1;
    }

    /**
     * Returns the stored set itself, so callers can add entries to it directly; the setter
     * replaces the whole set.
     */
    public Set<CompareInformationEntry> getCompareInformationEntries() {
        return compareInformationEntries;
    }

    public void setCompareInformationEntries(Set<CompareInformationEntry> compareInformationEntries) {
        this.compareInformationEntries = compareInformationEntries;
    }
}
