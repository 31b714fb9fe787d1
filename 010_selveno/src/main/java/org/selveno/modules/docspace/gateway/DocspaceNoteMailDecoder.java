/*
 * Turns an incoming e-mail into a JSON description of a "docnt:note" node created under the space
 * path plus "/notes". It returns null when the user lacks the note-adding permission or the check
 * fails. The title comes from the mail content, falling back to the subject. Tags are included
 * only when the user may also manage categories. HTML bodies lose their head, base and img
 * elements, while plain text is HTML-escaped and wrapped in a paragraph, with line matches turned
 * into "<br />".
 */
package org.selveno.modules.docspace.gateway;

import javax.jcr.RepositoryException;
import javax.mail.Message;
import javax.mail.MessagingException;

import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.modules.gateway.decoders.BaseMailDecoder;
import org.selveno.modules.gateway.mail.MailContent;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.usermanager.SelvenoUser;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocspaceNoteMailDecoder extends DocspaceDocumentMailDecoder {

    /**
     * Immutable holder for the title, body and tags extracted from one mail.
     */
    private static class NoteInfo {
        String body;
        String tags;
        String title;

        public NoteInfo(String title, String body, String tags) {
            this.title = title;
            this.body = body;
            this.tags = tags;
        }

        public String getBody() {
            return body;
        }

        public String getTags() {
            return tags;
        }

        public String getTitle() {
            return title;
        }
    }

    private static Logger logger = LoggerFactory.getLogger(DocspaceNoteMailDecoder.class);

    /**
     * The title and tags are read before the delimiter is removed, and the body is parsed
     * afterwards. A blank title or blank tags become null, and other values are trimmed.
     */
    protected NoteInfo getNoteInfo(MailContent parsedMailContent) {
        String title = retrieveTitle(parsedMailContent);
        String tags = retrieveTags(parsedMailContent);
        removeDelimiter(parsedMailContent);
        Source source = new Source(parsedMailContent.getBody());
        OutputDocument outputDocument = new OutputDocument(source);
        outputDocument.remove(source.getAllElements("head"));
        outputDocument.remove(source.getAllElements("base"));

        return new NoteInfo(StringUtils.isNotBlank(title) ? title.trim() : null, outputDocument.toString(),
                StringUtils.isNotBlank(tags) ? tags.trim() : null);
    }

    @Override
    protected String getTargetSubPath() {
        return "/notes";
    }

    @Override
    protected JSONObject parseEmail(MailContent parsedMailContent, Message originalMessage, SpaceInfo space, SelvenoUser user)
            throws JSONException, MessagingException {

        // For a space path "/sites/s1", the target is "/sites/s1/notes", and the same path is
        // written again as "path" below.
        String targetPath = space.path + getTargetSubPath();

        try {
            if (!isAuthorized(targetPath, space.locale, user, "docspace-note-add")) {
                logger.warn("User {} does not have docspace-note-add permission on the target folder {}. Refusing incoming e-mail.", user.getUsername(), targetPath);
                return null;
            }
        } catch (RepositoryException e) {
            logger.warn("Could not check docspace-note-add permission for user {} on the target folder {}. Refusing incoming e-mail.", user.getUsername(), targetPath);
            return null;
        }

        NoteInfo noteInfo = getNoteInfo(parsedMailContent);
        String title = noteInfo.getTitle();
        // A title that is null or whitespace falls back to the original message's subject.
        if (StringUtils.isBlank(title)) {
            title = originalMessage.getSubject();
        }
        JSONObject json = new JSONObject();

        json.put("nodetype", "docnt:note");

        // The node name is generated from the final title with 32 as the length argument.
        json.put("name", JCRContentUtils.generateNodeName(title, 32));

        json.put("locale", space.locale);
        json.put("workspace", "default");
        json.put("path", space.path + getTargetSubPath());
        json.put("saveFileUnderNewlyCreatedNode", true);

        if (user != null) {
            json.put("username", user.getUsername());
        }

        String tags = noteInfo.getTags();
        // A failed or refused category check only logs and drops the tags, and the note is still
        // created.
        if (tags != null) {
            try {
                if (!isAuthorized(targetPath, space.locale, user, "docspace-manageCategory")) {
                    logger.warn("User {} does not have permissions to add tags on the target folder {}. Tags in e-mail are ignored.",
                            user.getUsername(), space.path);
                } else {
                    json.put("tags", tags);
                }
            } catch (RepositoryException e) {
                logger.warn("Could not check docspace-manageCategory permission for user {} on the target folder {}. Tags in e-mail are ignored.",
                        user.getUsername(), space.path);
            }
        }

        JSONObject jsonNote = new JSONObject();
        jsonNote.put("jcr:title", title);
        if (parsedMailContent.isHtml()) {
            // The regex removes both opening and closing img tags with their attributes, so '<img
            // src="a.png"/>' disappears while the surrounding text stays.
            jsonNote.put("body", noteInfo.getBody().replaceAll("[<](/)?img[^>]*[>]",""));
        } else {
            // Escaping happens before the line replacement, so a body "a<b" becomes
            // "<p>a&lt;b</p>" and the inserted "<br />" tags are not escaped.
            jsonNote.put("body",
                    "<p>" + BaseMailDecoder.LINE_PATTERN.matcher(StringEscapeUtils.escapeHtml(noteInfo.getBody())).replaceAll("<br />") + "</p>");
        }
        json.put("properties", jsonNote);

        // The "files" key is omitted when the mail has no attachments.
        if (!parsedMailContent.getFiles().isEmpty()) {
            json.put("files", BaseMailDecoder.toJSON(parsedMailContent.getFiles()));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed data into JSON object: {}", json);
        }
        return json;

    }
}
