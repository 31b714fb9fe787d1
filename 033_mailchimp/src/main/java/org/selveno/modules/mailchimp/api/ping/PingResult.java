package org.selveno.modules.mailchimp.api.ping;

import com.ecwid.mailchimp.MailChimpObject;

/**
 * Answer of helper/ping: msg is "Everything's Chimpy!" when the key is good, else the reason it was refused.
 */
public class PingResult extends MailChimpObject {

    public static final String OK_MESSAGE = "Everything's Chimpy!";

    @MailChimpObject.Field
    public String msg;

    public boolean isOk() {
        return OK_MESSAGE.equals(msg);
    }
}
