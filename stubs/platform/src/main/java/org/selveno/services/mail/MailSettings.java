/* Stand-in of the platform: the mail settings (the administrator's address, the sender's). */
package org.selveno.services.mail;

public class MailSettings {

    private final String to;
    private final String from;

    public MailSettings(String to, String from) {
        this.to = to;
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }
}
