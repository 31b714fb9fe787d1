package org.selveno.modules.formfactory.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.selveno.bin.Action;
import org.selveno.modules.formfactory.actions.models.Email;
import org.selveno.services.mail.MailService;

/**
 * A form Action that sends mail through the platform's mail service (set by Spring as mailService).
 */
public abstract class EmailAction extends Action {

    protected MailService mailService;

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    /**
     * The file names of a file upload's submitted value (JSON objects with a fileName, or a list of them), joined
     * with commas; the value itself when it holds none.
     */
    protected String createDisplayableFileUploadResult(String value) {
        List<String> names = new ArrayList<>();
        try {
            String text = value.trim();
            JSONArray files = text.startsWith("[") ? new JSONArray(text) : new JSONArray("[" + text + "]");
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                names.add(file.optString("originalFileName", file.optString("fileName", file.optString("name"))));
            }
        } catch (JSONException e) {
            return value;
        }
        names.removeIf(String::isEmpty);
        return names.isEmpty() ? value : String.join(", ", names);
    }

    /** Records where the submission came from: the submitter's address and the page that sent it. */
    protected void addMetaData(Email email, HttpServletRequest request) {
        email.getMetaData().put("ipAddress", request.getRemoteAddr());
        if (request.getHeader("Referer") != null) {
            email.getMetaData().put("referer", request.getHeader("Referer"));
        }
    }

    /**
     * Sends the mail as HTML, its body as written (with line breaks kept), the submitted values bound as formDatas
     * (label: values), then its metadata.
     */
    protected boolean sendEmailWithoutTemplate(Email email) {
        StringBuilder html = new StringBuilder("<html><body>").append(email.getBody().replace("\n", "<br/>"));
        Object formDatas = email.getBindings().get("formDatas");
        if (formDatas instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) formDatas).entrySet()) {
                html.append("<br/>").append(StringEscapeUtils.escapeHtml(String.valueOf(entry.getKey()))).append(": ")
                        .append(StringEscapeUtils.escapeHtml(String.valueOf(entry.getValue())));
            }
        }
        if (!email.getMetaData().isEmpty()) {
            html.append("<hr/>");
            for (Map.Entry<String, String> entry : email.getMetaData().entrySet()) {
                html.append(StringEscapeUtils.escapeHtml(entry.getKey())).append(": ")
                        .append(StringEscapeUtils.escapeHtml(entry.getValue())).append("<br/>");
            }
        }
        return mailService.sendMessage(email.getFrom(), email.getTo(), null, null, email.getSubject(), null,
                html.append("</body></html>").toString());
    }
}
