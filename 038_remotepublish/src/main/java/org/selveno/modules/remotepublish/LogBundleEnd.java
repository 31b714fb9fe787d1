/*
 * Serializable marker written to close a bundle of journal entries, carrying the bundle's date as
 * a Calendar.
 */
package org.selveno.modules.remotepublish;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * this class indicates the end of a bundle.
 * 
 */ 
public class LogBundleEnd implements Serializable {
    private static final long serialVersionUID = 7593098529317421093L;

    private Calendar date;

    public LogBundleEnd() {
        super();
    }

    public LogBundleEnd(Calendar date) {
        this();
        this.date = date;
    }

    /**
     * Turns epoch milliseconds into a GregorianCalendar in the default time zone. The no-argument
     * constructor leaves date null.
     */
    public LogBundleEnd(long date) {
        this();
        this.date = new GregorianCalendar();
        this.date.setTimeInMillis(date);
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }
    
}
