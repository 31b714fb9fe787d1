/*
 * Checked exception for this module's MailChimp failures; its five constructors mirror
 * Exception's, including the protected one that sets suppression and stack-trace writability.
 */
package org.selveno.modules.mailchimp.service.exceptions;

public class MailChimpException extends Exception {
  public MailChimpException() {
  }

  public MailChimpException(String message) {
    super(message);
  }

  public MailChimpException(String message, Throwable cause) {
    super(message, cause);
  }

  public MailChimpException(Throwable cause) {
    super(cause);
  }

  protected MailChimpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
