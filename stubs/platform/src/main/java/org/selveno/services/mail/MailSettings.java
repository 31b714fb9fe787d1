/* Stand-in of the platform: the mail settings (default sender and administrator address). */
package org.selveno.services.mail;

public class MailSettings {

    private final String from;
    private final String to;

    public MailSettings(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
