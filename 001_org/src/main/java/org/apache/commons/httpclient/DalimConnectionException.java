/*
 * Checked exception for a failed Dalim HTTP call. The one-argument constructor replaces the stack
 * trace with just the given frame.
 */
package org.apache.commons.httpclient;

public class DalimConnectionException extends Exception {
    public DalimConnectionException() {
    }

    public DalimConnectionException(StackTraceElement stacktrace) {
        StackTraceElement[] stacktraces = new StackTraceElement[1];
        stacktraces[0] = stacktrace;
        setStackTrace(stacktraces);
    }
}
