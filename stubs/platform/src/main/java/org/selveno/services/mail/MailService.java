/*
 * Stand-in of the platform: the mail service. It sends with JavaMail through the SMTP server of the settings
 * (mail.smtp.host, mail.smtp.port; mail.from and mail.to are the default sender and administrator) and is enabled
 * when a host is set. A template is a script of the modules' class path (/modules/<module>/… is the resource
 * <module>/…), run by the script engine of its extension with the bindings; it sets subject and htmlBody (or
 * textBody) in them.
 */
package org.selveno.services.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.ScriptEngineUtils;

public class MailService {

    private final ScriptEngineUtils scriptEngineUtils = new ScriptEngineUtils();

    private static String setting(String key) {
        return SettingsBean.getInstance().getProperty(key);
    }

    public boolean isEnabled() {
        return StringUtils.isNotEmpty(setting("mail.smtp.host"));
    }

    public MailSettings getSettings() {
        return new MailSettings(setting("mail.from"), setting("mail.to"));
    }

    /** Sends the mail that the template makes of the bindings; an empty from is the default sender. */
    public void sendMessageWithTemplate(String template, Map<String, Object> boundObjects, String to, String from,
            String cc, String bcc, Locale locale, String templatePackageName)
            throws RepositoryException, ScriptException {
        String resource = StringUtils.removeStart(template, "/modules/");
        ScriptEngine engine = scriptEngineUtils.scriptEngine(StringUtils.substringAfterLast(resource, "."));
        Bindings bindings = engine.createBindings();
        bindings.putAll(boundObjects);
        bindings.put("locale", locale);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new ScriptException("No mail template " + template);
            }
            engine.eval(new InputStreamReader(in, StandardCharsets.UTF_8), bindings);
        } catch (IOException e) {
            throw new ScriptException(e);
        }
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", setting("mail.smtp.host"));
        smtp.put("mail.smtp.port", StringUtils.defaultString(setting("mail.smtp.port"), "25"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(smtp));
            message.setFrom(new InternetAddress(StringUtils.defaultIfEmpty(from, setting("mail.from"))));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(StringUtils.defaultString(cc)));
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(StringUtils.defaultString(bcc)));
            message.setSubject(String.valueOf(bindings.get("subject")), "UTF-8");
            if (bindings.get("htmlBody") != null) {
                message.setText(String.valueOf(bindings.get("htmlBody")), "UTF-8", "html");
            } else {
                message.setText(String.valueOf(bindings.get("textBody")), "UTF-8");
            }
            Transport.send(message);
        } catch (MessagingException e) {
            throw new RepositoryException("Mail to " + to + " not sent", e);
        }
    }
}
