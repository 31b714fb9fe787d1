package org.selveno.modules.remotepublish;

/**
 * A remote server refused to prepare a replay: the error type it answered, with its details (text or a JSON array).
 */
public class PrepareReplayException extends Exception {

    private static final long serialVersionUID = -5203411876520339347L;

    private final RemotePublicationService.ErrorType errorType;
    private final Object details;

    public PrepareReplayException(RemotePublicationService.ErrorType errorType, Object details) {
        super(errorType + (details != null ? ": " + details : ""));
        this.errorType = errorType;
        this.details = details;
    }

    public RemotePublicationService.ErrorType getErrorType() {
        return errorType;
    }

    public Object getDetails() {
        return details;
    }
}
