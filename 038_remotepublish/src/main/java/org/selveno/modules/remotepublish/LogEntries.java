/*
 * Serializable marker announcing that a set of log entries follows, stamped with the date of those
 * entries.
 */
package org.selveno.modules.remotepublish;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * this class indicates that a set of entries is following.
 * 
 */ 
public class LogEntries implements Serializable {
    /**
     * The reading side can only deserialize this class while this value matches the one it was
     * written with.
     */
    private static final long serialVersionUID = 6322065984113394517L;

    private Calendar entriesDate;

    public LogEntries() {
        super();
    }

    public LogEntries(Calendar entriesDate) {
        this();
        this.entriesDate = entriesDate;
    }

    /**
     * Builds a GregorianCalendar in the default time zone from epoch milliseconds. With the
     * no-argument constructor, entriesDate stays null until setEntriesDate is called.
     */
    public LogEntries(long date) {
        this();
        this.entriesDate = new GregorianCalendar();
        this.entriesDate.setTimeInMillis(date);
    }

    public Calendar getEntriesDate() {
        return entriesDate;
    }

    public void setEntriesDate(Calendar entriesDate) {
        this.entriesDate = entriesDate;
    }

}
