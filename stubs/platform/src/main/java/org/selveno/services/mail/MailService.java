/* Stand-in of the platform: the mail service. */
package org.selveno.services.mail;

import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.script.ScriptException;

public class MailService {

    public boolean isEnabled() {
        return false;
    }

    public MailSettings getSettings() {
        return new MailSettings();
    }

    public void sendMessageWithTemplate(String template, Map<String, Object> boundObjects, String toMail,
            String fromMail, String ccList, String bcclist, Locale locale, String templatePackageName)
            throws RepositoryException, ScriptException {
        throw new IllegalStateException("Mail is not enabled");
    }

    /** The sender of the settings. */
    public String defaultSender() {
        return getSettings().getFrom();
    }

    /** The administrator's address of the settings. */
    public String defaultRecipient() {
        return getSettings().getTo();
    }
}
