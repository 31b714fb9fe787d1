package org.selveno.modules.mailchimp.service.exceptions;

/**
 * A subscription change that was refused; the status names the reason and its message key
 * (jmcim.subscriptions.msg.&lt;STATUS&gt;).
 */
public class MailChimpSubscriptionException extends Exception {

    public enum Status {
        MISSING_ID, INVALID_EMAIL, NOT_SUBSCRIBED
    }

    private final Status status;

    public MailChimpSubscriptionException(Status status, String message) {
        super(message);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
