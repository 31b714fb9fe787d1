/*
 * Stand-in of the platform's mail gateway module: a decoder turns a mail into the JSON description of the node to
 * store (nodetype, name, path, workspace, locale, username, properties, tags, files), or null to refuse it.
 */
package org.selveno.modules.gateway.decoders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selveno.modules.gateway.mail.MailContent;

public abstract class BaseMailDecoder {

    /** A line break of a plain text body. */
    public static final Pattern LINE_PATTERN = Pattern.compile("\r?\n");

    public abstract JSONObject decode(Message message) throws Exception;

    /** The text of the mail (its HTML part when it has one) and its attachments, saved as temporary files. */
    protected static MailContent parseMailContent(Part part) throws MessagingException, IOException {
        MailContent content = new MailContent();
        read(part, content);
        return content;
    }

    private static void read(Part part, MailContent content) throws MessagingException, IOException {
        if (part.getFileName() != null && Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            File file = new File(Files.createTempDirectory("mail").toFile(), new File(part.getFileName()).getName());
            Files.copy(part.getInputStream(), file.toPath());
            content.getFiles().add(file);
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart child = multipart.getBodyPart(i);
                if (!(multipart.getContentType().toLowerCase().startsWith("multipart/alternative")
                        && content.isHtml() && child.isMimeType("text/plain"))) {
                    read(child, content);
                }
            }
        } else if (part.isMimeType("text/html")) {
            content.setBody((String) part.getContent());
            content.setHtml(true);
        } else if (part.isMimeType("text/plain") && !content.isHtml()) {
            content.setBody((String) part.getContent());
        }
    }

    /** The files as [{"name": …, "path": …}]. */
    public static JSONArray toJSON(List<File> files) {
        JSONArray json = new JSONArray();
        for (File file : files) {
            json.put(new JSONObject().put("name", file.getName()).put("path", file.getAbsolutePath()));
        }
        return json;
    }
}
