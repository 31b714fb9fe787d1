/*
 * Stand-in of the platform: the mail service. It sends with JavaMail to the SMTP server of the settings
 * (mail.smtp.host, mail.smtp.port); without a host, mail is off; without a sender, mail.from sends. A mail template is a script on the class path
 * (language by its extension; a module's "<module>:/<path>" is the resource <path>) run with the given bindings: it
 * sets the binding "subject" and answers the HTML body, or writes it (a Velocity template).
 * sendMessage sends a message as it is.
 */
package org.selveno.services.mail;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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
import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.selveno.settings.SettingsBean;

public class MailService {

    public boolean isEnabled() {
        return StringUtils.isNotEmpty(SettingsBean.getInstance().getProperty("mail.smtp.host"));
    }

    public MailSettings getSettings() {
        SettingsBean settings = SettingsBean.getInstance();
        return new MailSettings(settings.getProperty("mail.to"), settings.getProperty("mail.from"));
    }

    /** Sends a message, as HTML when htmlBody is set, else as text; false when it could not be sent. */
    public boolean sendMessage(String from, String to, String cc, String bcc, String subject, String textBody,
            String htmlBody) {
        if (!isEnabled()) {
            return false;
        }
        Properties smtp = new Properties();
        smtp.setProperty("mail.smtp.host", SettingsBean.getInstance().getProperty("mail.smtp.host"));
        smtp.setProperty("mail.smtp.port", SettingsBean.getInstance().getProperty("mail.smtp.port"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(smtp));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtils.defaultString(to)));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(StringUtils.defaultString(cc)));
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(StringUtils.defaultString(bcc)));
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
        ScriptEngine engine = new ScriptEngineManager(getClass().getClassLoader())
                .getEngineByExtension(StringUtils.substringAfterLast(template, "."));
        Bindings bindings = engine.createBindings();
        bindings.putAll(boundObjects);
        bindings.put("locale", locale);
        Object body;
        StringWriter written = new StringWriter();
        engine.getContext().setWriter(written);
        String resource = template.contains(":/") ? StringUtils.substringAfter(template, ":") : template;
        try (Reader script = new InputStreamReader(getClass().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            body = engine.eval(script, bindings);
            body = written.getBuffer().length() > 0 ? written : body;
        } catch (java.io.IOException e) {
            throw new ScriptException(e);
        }
        Properties smtp = new Properties();
        smtp.setProperty("mail.smtp.host", SettingsBean.getInstance().getProperty("mail.smtp.host"));
        smtp.setProperty("mail.smtp.port", SettingsBean.getInstance().getProperty("mail.smtp.port"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(smtp));
            message.setFrom(new InternetAddress(StringUtils.defaultIfEmpty(fromMail,
                    SettingsBean.getInstance().getProperty("mail.from"))));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toMail));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(StringUtils.defaultString(ccList)));
            message.setRecipients(Message.RecipientType.BCC,
                    InternetAddress.parse(StringUtils.defaultString(bcclist)));
            message.setSubject(String.valueOf(bindings.get("subject")), "UTF-8");
            message.setContent(String.valueOf(body), "text/html; charset=UTF-8");
            Transport.send(message);
        } catch (MessagingException e) {
            throw new IllegalStateException("Mail from template " + template + " not sent", e);
        }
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
