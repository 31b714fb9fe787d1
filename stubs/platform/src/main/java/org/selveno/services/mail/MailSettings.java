/* Stand-in of the platform: the mail settings. */
package org.selveno.services.mail;

public class MailSettings {

    private String to;
    private String from;

    public MailSettings() {
    }

    public MailSettings(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }
}
