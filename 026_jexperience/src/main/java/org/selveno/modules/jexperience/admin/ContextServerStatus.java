/*
 * Tracks one context server's reachability as a status value, plus details of the failure that
 * first took it out of service. updateErrorStatus records the error data only when entering ERROR
 * or OFFLINE, so repeated failures keep the first timestamp and message. setOnlineStatus resets
 * status, flag and data together.
 */
package org.selveno.modules.jexperience.admin;

public class ContextServerStatus {
    public enum ServerStatus {
        OFFLINE,
        ONLINE,
        ERROR,
        UNKNOWN,
        SSL_NOT_SETUP,
        INCOMPATIBLE_VERSION,
        NOT_CONFIGURED
    }

    /**
     * Starts as UNKNOWN, so neither status check returns true until the first update.
     */
    private ServerStatus currentStatus = ServerStatus.UNKNOWN;

    private Long errorTimestamp;
    private Integer errorHttpStatus;
    private String errorMessage;
    private Throwable errorThrowable;
    private boolean isAlreadyInError = false;

    public boolean isContextServerOnErrorOrOffline() {
        return currentStatus.equals(ServerStatus.ERROR)
                || currentStatus.equals(ServerStatus.OFFLINE);
    }

    public boolean isContextServerOnline() {
        return currentStatus.equals(ServerStatus.ONLINE);
    }

    public void setCurrentStatus(ServerStatus currentStatus) {
        this.currentStatus = currentStatus;
    }

    public ServerStatus getCurrentStatus() {
        return currentStatus;
    }

    private void setErrorData(Integer httpStatus, String message, Throwable throwable) {
        this.errorTimestamp = System.currentTimeMillis();
        this.errorHttpStatus = httpStatus;
        this.errorMessage = message;
        this.errorThrowable = throwable;
    }

    /**
     * An HTTP exception maps to ERROR with its own status code; any other exception maps to
     * OFFLINE with 500. Example: a 503 HTTP exception while ONLINE gives ERROR and 503, and a
     * later exception changes nothing but the flag.
     */
    public void updateErrorStatus(Exception e) {
        // Any status other than ERROR or OFFLINE counts as a fresh failure, including UNKNOWN and
        // NOT_CONFIGURED.
        if (!currentStatus.equals(ServerStatus.ERROR) && !currentStatus.equals(ServerStatus.OFFLINE)) {
            if (e instanceof ContextServerHttpException) {
                ContextServerHttpException exception = (ContextServerHttpException) e;
                currentStatus = ServerStatus.ERROR;
                setErrorData(exception.getStatusCode(), exception.getMessage(), exception.getCause());
            } else {
                currentStatus = ServerStatus.OFFLINE;
                setErrorData(500, e.getMessage(), e.getCause());
            }
        }
        // Set even when the guard skipped recording, so callers can see this is a repeated
        // failure.
        isAlreadyInError = true;
    }

    public void setOnlineStatus() {
        currentStatus = ServerStatus.ONLINE;
        isAlreadyInError = false;
        setErrorData(null, null, null);
        // setErrorData always stamps the current time, so the timestamp must be reset afterwards.
        this.errorTimestamp = null;
    }

    public Long getErrorTimestamp() {
        return errorTimestamp;
    }

    public Integer getErrorHttpStatus() {
        return errorHttpStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Throwable getErrorThrowable() {
        return errorThrowable;
    }

    public boolean isAlreadyInError() {
        return isAlreadyInError;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
