/*
 * Tracks whether one context server is reachable, as a status value plus the details of the first
 * failure seen. Callers report failures through updateErrorStatus and recovery through
 * setOnlineStatus. The error fields are filled only by the first call and cleared by the second.
 * Readers such as the settings action check isContextServerOnErrorOrOffline before reading those
 * fields.
 */
package org.selveno.modules.marketingfactory.admin;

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
    private ServerStatus currentStatus = ServerStatus.UNKNOWN;
    private Long errorTimestamp;
    private Integer errorHttpStatus;
    private String errorMessage;
    private Throwable errorThrowable;
    /**
     * Set on every reported failure, repeated ones included, and cleared only by setOnlineStatus.
     */
    private boolean isAlreadyInError = false;

    public boolean isContextServerOnErrorOrOffline() {
        return currentStatus.equals(ServerStatus.ERROR) || currentStatus.equals(ServerStatus.OFFLINE);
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

    /**
     * The timestamp is taken at call time.
     */
    private void setErrorData(Integer httpStatus, String message, Throwable throwable) {
        this.errorTimestamp = System.currentTimeMillis();
        this.errorHttpStatus = httpStatus;
        this.errorMessage = message;
        this.errorThrowable = throwable;
    }

    public void updateErrorStatus(Exception e) {
        // Only the first failure after a non-error state is recorded. A ContextServerHttpException
        // with status 404 gives ERROR and httpStatus 404, and any other exception gives OFFLINE
        // and 500. A later failure while the status is ERROR or OFFLINE keeps that first status
        // and its data.
        if (!this.currentStatus.equals(ServerStatus.ERROR) && !this.currentStatus.equals(ServerStatus.OFFLINE)) {
            if (e instanceof ContextServerHttpException) {
                ContextServerHttpException exception = (ContextServerHttpException) e;
                this.currentStatus = ServerStatus.ERROR;
                setErrorData(exception.getStatusCode(), exception.getMessage(), exception.getCause());
            } else {
                this.currentStatus = ServerStatus.OFFLINE;
                setErrorData(500, e.getMessage(), e.getCause());
            }
        }
        this.isAlreadyInError = true;
    }

    public void setOnlineStatus() {
        this.currentStatus = ServerStatus.ONLINE;
        this.isAlreadyInError = false;
        setErrorData(null, null, null);
        // setErrorData stamps the current time, so the timestamp is reset afterwards to leave none
        // on an online status.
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
