/* Stand-in of the platform's mail gateway module: a mail read into its text (or HTML) body and attached files. */
package org.selveno.modules.gateway.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MailContent {

    private String body = "";
    private boolean html;
    private final List<File> files = new ArrayList<>();

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isHtml() {
        return html;
    }

    public void setHtml(boolean html) {
        this.html = html;
    }

    public List<File> getFiles() {
        return files;
    }
}
