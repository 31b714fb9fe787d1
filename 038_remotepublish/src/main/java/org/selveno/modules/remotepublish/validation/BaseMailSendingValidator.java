package org.selveno.modules.remotepublish.validation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.script.ScriptException;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.services.mail.MailService;
import org.selveno.services.templates.SelvenoModuleAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base validator, that will send mail notifications to administrator about failed validation.
 * 
 * <p>To configure the #mailService, #mailTemplatePath and #sendEmailOnValidationError properties in Spring file, use:
 * <pre> &lt;bean class="org.selveno.modules.remotepublish.validation.DefinitionValidator"&gt; &lt;property name=
 * "mailService" ref="mailService" /&gt; &lt;property name="mailTemplatePath"
 * value="/modules/remote-publication/scripts/mail/errorMail.groovy" /&gt; &lt;property name=
 * "sendEmailOnValidationError" value="${remotepublish.sendEmailOnValidationError}" /&gt; &lt;/bean&gt; </pre>
 * 
 * @see DefinitionValidator
 * @see ModuleValidator
 */
public abstract class BaseMailSendingValidator implements Validator, SelvenoModuleAware {

    private static final Logger logger = LoggerFactory.getLogger(BaseMailSendingValidator.class);

    private MailService mailService;
    private String mailTemplatePath;
    private SelvenoTemplatesPackage module;
    /**
     * Defaults to true, so mail is sent unless this is set to false or the mail service is
     * disabled.
     */
    private boolean sendEmailOnValidationError = true;

    /**
     * Returns InetAddress.toString(), which has the form "hostname/address". It falls back to
     * "localhost" when the local host name cannot be resolved. The result is only used as text in
     * logs and mail bindings.
     */
    protected String getCurrentLocalHost() {
        try {
            return (InetAddress.getLocalHost() != null ? InetAddress.getLocalHost().toString() : "localhost");
        } catch (UnknownHostException e) {
            // nothing is more to be done here
            return "localhost";
        }
    }

    /**
     * Returns <code>true</code> if email should be sent on validation error. The flag returned by this method is derived
     * from the corresponding setting and requires the mail service to be enabled.
     * 
     * @return <code>true</code> if email should be sent on validation error; otherwise we'll skip sending it
     */
    protected boolean isSendEmailOnValidationError() {
        // Both conditions are required, so a disabled mail service suppresses mail even when the
        // flag is true. mailService must be injected before this is called.
        return sendEmailOnValidationError && mailService.isEnabled();
    }

    protected void sendMail(Map<String, Object> bindings) {
        try {
            // Recipient and sender always come from the mail service settings, and the locale is
            // fixed to English. Script or repository failures are logged, not rethrown, so
            // handleError still completes.
            mailService.sendMessageWithTemplate(mailTemplatePath, bindings, mailService.getSettings().getTo(),
                    mailService.getSettings().getFrom(), null, null, Locale.ENGLISH, module.getName());
        } catch (ScriptException | RepositoryException e) {
            logger.error("Error will sending mail to administrator about failing remote publication", e);
        }
    }

    @Override
    public void setSelvenoModule(SelvenoTemplatesPackage module) {
        // Set through SelvenoModuleAware; sendMail dereferences it, so it must be set before any
        // mail is sent.
        this.module = module;
    }

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    /**
     * Sets the template to be used for creating mail to be sent out about failed validation on the target server. Typically
     * a Groovy template script is used here as shown below: <code>&lt;property name="mailTemplatePath"
     * value="/modules/remote-publication/scripts/mail/errorMail.groovy" /&gt;</code>
     * 
     * @param mailTemplatePath sets the template to be used for creating mail to be sent out about failed validation on the
     *            target server
     */
    public void setMailTemplatePath(String mailTemplatePath) {
        this.mailTemplatePath = mailTemplatePath;
    }

    /**
     * <code>true</code> will enable sending emails when a validation error takes place; if <code>false</code> will skip
     * sending email and will just log the validation failure
     *
     * @param sendEmailOnValidationError <code>true</code> will enable sending emails when a validation error takes place; if
     *        <code>false</code> will skip sending email and will just log the validation failure
     */
    public void setSendEmailOnValidationError(boolean sendEmailOnValidationError) {
        this.sendEmailOnValidationError = sendEmailOnValidationError;
    }

}
