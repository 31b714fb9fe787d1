/*
 * Unchecked exception raised when a site's MailChimp settings node cannot be read;
 * MailChimpService.getSettingsNode throws it around a RepositoryException, and getSettings catches
 * it to return default settings.
 */
package org.selveno.modules.mailchimp.service.exceptions;

public class MailChimpNotConfiguredException extends RuntimeException {
  public MailChimpNotConfiguredException() {
  }

  public MailChimpNotConfiguredException(String message) {
    super(message);
  }

  public MailChimpNotConfiguredException(String message, Throwable cause) {
    super(message, cause);
  }

  public MailChimpNotConfiguredException(Throwable cause) {
    super(cause);
  }

  protected MailChimpNotConfiguredException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
