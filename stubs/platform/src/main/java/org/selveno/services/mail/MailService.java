/*
 * Stand-in of the platform: the mail service. It is enabled when the settings name an SMTP host (mail.smtp.host,
 * mail.smtp.port, sender mail.from) and sends with JavaMail; templates are not rendered by the stand-in.
 */
package org.selveno.services.mail;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.jcr.RepositoryException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.script.ScriptException;

import org.selveno.settings.SettingsBean;

public class MailService {

    public boolean isEnabled() {
        String host = setting("mail.smtp.host");
        return host != null && !host.isBlank();
    }

    public MailSettings getSettings() {
        return new MailSettings(setting("mail.from"));
    }

    private static String setting(String key) {
        return SettingsBean.getInstance() == null ? null : SettingsBean.getInstance().getProperty(key);
    }

    /** Sends a message, as HTML when htmlBody is set, else as text; false when it could not be sent. */
    public boolean sendMessage(String from, String to, String cc, String bcc, String subject, String textBody,
            String htmlBody) {
        if (!isEnabled()) {
            return false;
        }
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", setting("mail.smtp.host"));
        properties.setProperty("mail.smtp.port", setting("mail.smtp.port"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(from != null ? from : getSettings().getFrom()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null && !cc.isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (bcc != null && !bcc.isEmpty()) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }
            message.setSubject(subject, "UTF-8");
            if (htmlBody != null) {
                message.setContent(htmlBody, "text/html; charset=UTF-8");
            } else {
                message.setText(textBody, "UTF-8");
            }
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            return false;
        }
    }

    public void sendMessageWithTemplate(String template, Map<String, Object> boundObjects, String toMail,
            String fromMail, String ccList, String bcclist, Locale locale, String templatePackageName)
            throws RepositoryException, ScriptException {
        throw new IllegalStateException("Mail templates are not rendered by the stand-in");
    }
}
