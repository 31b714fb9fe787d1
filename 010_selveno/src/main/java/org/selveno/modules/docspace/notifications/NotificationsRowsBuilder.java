package org.selveno.modules.docspace.notifications;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.taglibs.standard.functions.Functions;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLGenerator;
import org.selveno.utils.FileUtils;
import org.selveno.utils.WebUtils;
import org.selveno.utils.i18n.Messages;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to build a JSON object containing a list of notifications formated with their respective icon,
 * message and time
 *
 */
public class NotificationsRowsBuilder {

    private static final Logger logger = LoggerFactory.getLogger(NotificationsRowsBuilder.class);
    private RenderContext renderContext;
    private Resource resource;
    private URLGenerator url;

    /**
     * This size class is appended to every Font Awesome icon span built below.
     */
    private final String ICON_SIZE = "fa-3x";
    private final String BUNDLE_MESSAGE_PREFIX = "label.activityTypes.";
    private final String BUNDLE_MESSAGE_SUFFIX = ".message";

    // Activity Types
    private final String FILE_CONTENT_UPDATED = "docspace-filecontentupdated";
    private final String DOC_DESCRIPTION_UPDATED = "docspace-documentdescriptionupdated";
    private final String DOC_TITLE_UPDATED = "docspace-documenttitleupdated";
    private final String DOC_PUBLISHED = "docspace-documentpublished";
    private final String DOC_MOVED = "docspace-moved";
    private final String DOC_COMMENT = "docspace-newcomment";
    private final String DOC_NOTE_COMMENT = "docspace-newnotecomment";
    private final String DOC_LOCK = "docspace-lockeddoc";
    private final String DOC_RELEASE = "docspace-releasedoc";
    private final String DOC_REJECT_REVIEW = "docspace-rejectreview";
    private final String DOC_START_REVIEW = "docspace-startreview";
    private final String DOC_ACCEPT_REVIEW = "docspace-acceptreview";
    private final String DOC_NEW_NOTE = "docspace-newnote";
    private final String DOC_NEW_FILE = "docspace-newfile";
    private final String DOC_NEW_TASK = "docspace-newtask";
    private final String DOC_ASSIGN_TASK = "docspace-assigntask";
    private final String DOC_UNASSIGN_TASK = "docspace-unassigntask";
    private final String DOC_START_TASK = "docspace-starttask";
    private final String DOC_SUSPEND_TASK = "docspace-suspendtask";
    private final String DOC_FINISH_TASK = "docspace-finishtask";
    private final String DOC_OVERDUE_TASK = "docspace-overduetask";
    private final String DOC_MASS_IMPORT = "docspace-massimport";
    private final String DOC_TO_COLLECTION = "docspace-addedtocollection";
    private final String DOC_IN_COL_UPDATE = "docspace-docincollectionupdated";
    private final String DOC_MULTIPLE_TO_COL = "docspace-addedmultipletocollection";

    // Icons
    private final String MASS_UPLOAD_ICON = "massUpload";
    private final String DOC_UPLOAD_ICON = "docUpload";
    private final String TASK_ICON = "taskIcon";
    private final String COMMENT_ICON = "commentIcon";
    private final String WORKFLOW_ICON = "workflowIcon";
    private final String INFO_ICON = "infoIcon";

    public NotificationsRowsBuilder(RenderContext renderContext, Resource resource) {
        this.renderContext = renderContext;
        this.resource = resource;
        // All links are built from this generator, so an instance is tied to the render context
        // and resource it was created with. The message locale also comes from that resource.
        url = new URLGenerator(renderContext, resource);
    }


    /**
     * This function builds a json object given a list of notifications
     * The notifications for each row are split into 4 parts :  1] heading : contains a link to the user who
     * executed the action
     * 2] icon : can be a docSpaceIcon whether this icon depends on the action targetType
     * (such as notes, docx, pdf files, excel files...) or a thumbnail if the action executed on image
     * 3] message : each activity has a formated message (example: docx worksheet.docx has been updated. )
     * 4] lastModified time : to tell when this notification was last modified
     */
    public JSONObject buildJsonRows(List<Map<String, String>> notifications) {

        JSONObject obj = new JSONObject();
        JSONArray array = new JSONArray();

        for (Map<String, String> notification : notifications) {

            // The switch needs a non-null activityType; a missing one throws NullPointerException.
            // A type with no matching case adds no row, so the array can be shorter than the input
            // list, or empty.
            switch (notification.get("activityType")) {

                // File content updated
                case FILE_CONTENT_UPDATED :
                    array.put(docChangeMessage(notification, false));
                    break;
                // Document description updated
                case DOC_DESCRIPTION_UPDATED :
                    array.put(docChangeMessage(notification, false));
                    break;
                // Title updated
                case DOC_TITLE_UPDATED :
                    array.put(docChangeMessage(notification, false));
                    break;
                // doc published
                case DOC_PUBLISHED:
                    array.put(docChangeMessage(notification, false));
                    break;
                // doc moved
                case DOC_MOVED :
                    array.put(docChangeMessage(notification, true));
                    break;
                // New comment
                case DOC_COMMENT:
                    array.put(docCommentMessage(notification));
                    break;
                // New note comment
                case DOC_NOTE_COMMENT:
                    array.put(docCommentMessage(notification));
                    break;
                // Locked doc
                case DOC_LOCK:
                    array.put(docLockReleaseMessage(notification));
                    break;
                // Released doc
                case DOC_RELEASE:
                    array.put(docLockReleaseMessage(notification));
                    break;
                // Rejected review request
                case DOC_REJECT_REVIEW:
                    array.put(docReviewMessage(notification));
                    break;
                // New review request
                case DOC_START_REVIEW:
                    array.put(docReviewMessage(notification));
                    break;
                // Accepted review request
                case DOC_ACCEPT_REVIEW:
                    array.put(docReviewMessage(notification));
                    break;
                // created note
                case DOC_NEW_NOTE:
                    array.put(docNewMessage(notification));
                    break;
                // presaved file
                case DOC_NEW_FILE:
                    array.put(docNewMessage(notification));
                    break;
                // new task
                case DOC_NEW_TASK:
                    array.put(docTaskMessage(notification, false));
                    break;
                // assigned task
                case DOC_ASSIGN_TASK:
                    array.put(docTaskMessage(notification, false));
                    break;
                // unassigned task
                case DOC_UNASSIGN_TASK:
                    array.put(docTaskMessage(notification, false));
                    break;
                // start task
                case DOC_START_TASK:
                    array.put(docTaskMessage(notification, false));
                    break;
                // suspend task
                case DOC_SUSPEND_TASK:
                   array.put(docTaskMessage(notification, false));
                    break;
                // finish task
                case DOC_FINISH_TASK:
                    array.put(docTaskMessage(notification, false));
                    break;
                // overdue
                case DOC_OVERDUE_TASK:
                    array.put(docTaskMessage(notification, true));
                    break;
                // mass import
                case DOC_MASS_IMPORT:
                    array.put(docMassImportMessage(notification));
                    break;
                // doc added to collection
                case DOC_TO_COLLECTION:
                    array.put(docCollectionMessage(notification, false));
                    break;
                // doc updated in collection
                case DOC_IN_COL_UPDATE:
                    array.put(docCollectionMessage(notification, false));
                    break;
                // multiple docs added to collection
                case DOC_MULTIPLE_TO_COL:
                    array.put(docCollectionMessage(notification, true));
                    break;
            }

        }
        try {
            // If writing the array fails, the error is logged and an object without a
            // "notifications" entry is returned.
            obj.put("notifications", array);
        } catch (JSONException e) {
            logger.error("Failed to write to json : (buildJsonRows) " + e.getMessage());
        }

        return obj;
    }

    /**
     * Used to build notifications for changes [docContentUpdate, docMoved]
     * When moved, displayed message contains previusName and the new name of the file.
     */
    private Map<String, String> docChangeMessage(Map<String, String> notification, boolean moved) {
        // Every row builder returns the same four keys: heading, icon, message and lastModified.
        Map<String, String> map = new HashMap<>();
        String message;

        // The node path is first path-escaped for the URL and then XML-escaped, because it sits
        // inside a single-quoted href attribute.
        String param1 = "<a href='" + url.getContext() + url.getBasePreview() +
                Functions.escapeXml(WebUtils.escapePath(notification.get("targetNode"))) +
                ".workspace-document-details.html'>";
        // The name is unescaped before it is escaped, so input that is already escaped is not
        // escaped twice. For example "a &amp; b" becomes "a & b" and then "a &amp; b" again.
        param1 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("nodeName"))) + "</a>";

        if (moved) {
            // For a move, the previous name comes first and the link to the new location second,
            // to match the argument order of the bundle message.
            message = buildMessage(notification.get("activityType"),
                    new String[]{StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("previousName"))), param1});
        } else {
            message = buildMessage(notification.get("activityType"), new String[]{param1});
        }

        map.put("heading", heading(notification));
        map.put("icon", icon(INFO_ICON, notification));
        map.put("message", message);
        // lastModified is copied through unchanged, without formatting.
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Used to build comment notifications (doc, note)
     * Message : X has commented on Y
     * Param1 = display name of the comment
     * Param2 = url to the note or document to which the comment is added
     */
    private Map<String, String> docCommentMessage(Map<String, String> notification) {
        Map<String, String> map = new HashMap<>();
        String message;

        String param2 = "<a href='" + url.getContext() + url.getBasePreview() +
                Functions.escapeXml(WebUtils.escapePath(notification.get("grandParentPath"))) + ".workspace-";
        // grandParentType must be present; a missing value throws NullPointerException. Only
        // "docnt:note" links to the note view, and every other type links to the document view.
        param2 += (notification.get("grandParentType").equals("docnt:note")) ? "note" : "document";
        param2 += "-details.html'>";
        param2 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("grandParentName"))) + "</a>";
        String param1 = StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("displayName")));

        message = buildMessage(notification.get("activityType"), new String[]{param1, param2});

        map.put("heading", heading(notification));
        // Comment, workflow, task and mass-upload icons ignore the notification, so null is passed
        // for them.
        map.put("icon", icon(COMMENT_ICON, null));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Used to build lock/release notifications (doc, note)
     * Param1 = url to locked/released note or document
     */
    private Map<String, String> docLockReleaseMessage(Map<String, String> notification) {
        Map<String, String> map = new HashMap<>();
        String message;

        String param1 = "<a href='" + url.getContext() + url.getBasePreview() +
                Functions.escapeXml(WebUtils.escapePath(notification.get("targetNode"))) + ".workspace-";
        // targetType is required here too. Non-note targets always get the document details view.
        param1 += (notification.get("targetType").equals("docnt:note")) ? "note" : "document";
        param1 += "-details.html'>";
        param1 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("displayName"))) + "</a>";

        message = buildMessage(notification.get("activityType"), new String[]{param1});

        map.put("heading", heading(notification));
        map.put("icon", icon(INFO_ICON, notification));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Used to build review notifications : [accept, reject, startReview]
     * rejectRev message = heading (X has requested review rejection)
     * acceptRev message = heading (X has accepted reviewRequest)
     * startReview message = heading (X has requested a review)
     * Param1 = url to review document
     */
    private Map<String, String> docReviewMessage(Map<String, String> notification) {
        Map<String, String> map = new HashMap<>();
        String message;

        String param1 = "<a href='" + url.getContext() + url.getBasePreview() +
                Functions.escapeXml(WebUtils.escapePath(notification.get("targetNode"))) +
                ".workspace-document-details.html'>";
        param1 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("nodeName"))) + "</a>";

        message = buildMessage(notification.get("activityType"), new String[]{param1});

        // heading holds the four-character text "null", not a Java null value.
        map.put("heading", "null"); //No need for heading here since message includes points to the user and the doc
        map.put("icon", icon(WORKFLOW_ICON, null));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Used to build newNote and newFile notifications
     * Param1 = url to note or document which is created
     */
    private Map<String, String> docNewMessage(Map<String, String> notification) {
        Map<String, String> map = new HashMap<>();
        String message;

        String param1 = "<a href='" + url.getContext() + url.getBasePreview() +
                Functions.escapeXml(WebUtils.escapePath(notification.get("targetNode"))) + ".workspace-";
        param1 += (notification.get("targetType").equals("docnt:note")) ? "note" : "document";
        param1 += "-details.html'>";
        param1 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("nodeName"))) + "</a>";

        message = buildMessage(notification.get("activityType"), new String[]{param1});

        map.put("heading", heading(notification));
        map.put("icon", icon(DOC_UPLOAD_ICON, notification));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Used to build task notifications, some tasks are executed on certain docs, and others are just created
     * some tasks are assigned to certain users and others are not
     * It's important to use the right parameters in the corresponding place
     * Param1 = url to the task's note, document or calendar
     * Param2 (new task) = url to the grandparent node if it has a name, otherwise the workspace
     * Param2 (other task activities) = assignee
     */
    private Map<String, String> docTaskMessage(Map<String, String> notification, boolean overdue) {
        Map<String, String> map = new HashMap<>();
        String message;

        String param1 = "<a href='" + url.getContext() + url.getBasePreview() +
                Functions.escapeXml(WebUtils.escapePath(notification.get("grandParentPath")));

        // targetType must be present, since equals is called on it. A note or a docspace document
        // links to its details page, and anything else links to the calendar.
        if (notification.get("targetType").equals("docnt:note")) {
            param1 += ".workspace-note-details.html'>";
        } else if (notification.get("targetType").equals("docmix:docspaceDocument")) {
            param1 += ".workspace-document-details.html'>";
        } else {
            param1 += ".workspace-calendar.html'>";
        }

        param1 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("displayName"))) + "</a>";

        String param2;
        // This literal equals DOC_NEW_TASK. Only new tasks take the grandparent link; every other
        // task activity takes the assignee.
        if (notification.get("activityType").equals("docspace-newtask")) {
            // With no grandParentName, the workspace name from the render context is inserted as
            // plain text, without a link or escaping.
            if (notification.get("grandParentName") == null) {
                param2 = renderContext.getWorkspace();
            } else {
                param2 = "<a href='" + url.getContext() + url.getBasePreview() +
                        Functions.escapeXml(WebUtils.escapePath(notification.get("grandParentPath")));
                if (notification.get("targetType").equals("docnt:note")) {
                    param2 += ".workspace-note-details.html'>";
                } else if (notification.get("targetType").equals("docmix:docspaceDocument")) {
                    param2 += ".workspace-document-details.html'>";
                } else {
                    // For types other than note and document, the grandparent link ends in
                    // ".html". param1 above uses the calendar view for the same case.
                    param2 += ".html'>";
                }
                // Like the other names, this one is unescaped before it is escaped, so an
                // already-escaped name is not escaped a second time.
                param2 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("grandParentName"))) + "</a>";
            }
        } else {
            param2 = StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("assignee")));
        }

        message = buildMessage(notification.get("activityType"), new String[]{param1, param2});

        // Overdue tasks get no user link in the heading.
        if (overdue) {
            map.put("heading", "null");
        } else {
            map.put("heading", heading(notification));
        }
        map.put("icon", icon(TASK_ICON, null));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));
        System.out.println(map);

        return map;
    }

    /**
     * Used to build notifications for a mass import (imported, skipped and rejected file counts)
     */
    private Map<String, String> docMassImportMessage(Map<String, String> notification) {
        Map<String, String> map = new HashMap<>();
        String message;

        // The three counts are inserted as they arrive, escaped but not parsed as numbers.
        String param1 = StringEscapeUtils.escapeHtml(notification.get("nbFilesImported"));
        String param2 = StringEscapeUtils.escapeHtml(notification.get("nbFilesSkipped"));
        String param3 = StringEscapeUtils.escapeHtml(notification.get("nbFilesRejected"));

        message = buildMessage(notification.get("activityType"), new String[]{param1, param2, param3});

        map.put("heading", heading(notification));
        map.put("icon", icon(MASS_UPLOAD_ICON, null));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Used to build notifications for collections
     */
    private Map<String, String> docCollectionMessage(Map<String, String> notification, boolean multiple) {
        Map<String, String> map = new HashMap<>();
        String param1;

        // Multiple additions show a count instead of a document link. The count is HTML-escaped as
        // it stands.
        if (multiple) {
            param1 = StringEscapeUtils.escapeHtml(notification.get("numFilesAdded"));
            // Like the "null" heading elsewhere, the icon here is the text "null", so a
            // multiple-document row has no icon markup.
            map.put("icon", "null");
        } else {
            param1 = "<a href='" + url.getContext() + url.getBasePreview() +
                    Functions.escapeXml(WebUtils.escapePath(notification.get("targetNode"))) +
                    ".workspace-document-details.html'>";
            param1 += StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("nodeName"))) + "</a>";
            map.put("icon", icon(INFO_ICON, notification));
        }

        // The collection name is XML-escaped only. It is plain text, not a link.
        String param2 = Functions.escapeXml(notification.get("collectionName"));

        String message = buildMessage(notification.get("activityType"), new String[]{param1, param2});

        map.put("heading", heading(notification));
        map.put("message", message);
        map.put("lastModified", notification.get("lastModified"));

        return map;
    }

    /**
     * Returns a link to the user that executed the activity
     * For example <john> has modified notes, so john is put in this link
     */
    private String heading(Map<String, String> notification) {
        // The user link uses the live base, while the document and task links in messages use the
        // preview base.
        return "<span><strong><a href='" + url.getContext() + url.getBaseLive() +
                Functions.escapeXml(notification.get("activityUserUrl")) + "'>" +
                StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeHtml(notification.get("lastModifiedBy"))) +
                "</a></strong></span>&nbsp;";
    }

    /**
     * Returns the icon corresponding to the iconCase
     * Can be a docSpaceIcon (based on nodeType) or thumbnail (if it's an image)
     */
    private String icon(String iconCase, Map<String, String> notification) {
        switch (iconCase) {
            case DOC_UPLOAD_ICON :
                // This case is the only one that reads the notification, so callers that pass null
                // must never use DOC_UPLOAD_ICON. A thumbnail URL, when present, takes precedence
                // over the file-type icon.
                if (notification.get("thumbnailUrl") != null) {
                    return "<img src='" + Functions.escapeXml(notification.get("thumbnailUrl")) + "' class='NotificationIcon'>";
                } else {
                    return docIcon(notification.get("nodeName"), notification.get("targetNode"));
                }
            case MASS_UPLOAD_ICON :
                return "<span class='fa fa-fw fa-files-o " + ICON_SIZE + "'></span>";
            case TASK_ICON :
                return "<span class='fa fa-fw fa-calendar " + ICON_SIZE + "'></span>";
            case COMMENT_ICON :
                return "<span class='fa fa-fw fa-comment-o " + ICON_SIZE + "'></span>";
            case WORKFLOW_ICON:
                return "<span class='fa fa-fw fa-spinner " + ICON_SIZE + "'></span>";
            case INFO_ICON:
                return "<span class='fa fa-fw fa-info-circle " + ICON_SIZE + "'></span>";
            // Unknown icon cases fall back to the same info icon.
            default :
                return "<span class='fa fa-fw fa-info-circle " + ICON_SIZE + "'></span>";
        }
    }

    /**
     * Returns a formatted message with one to three params : 'X has done action Y', X is params[0] and Y is params[1]
     * Different action types meaning (example: modified, task started, comment added ...)
     * The deal is to use the adequate number of parameters
     */
    private String buildMessage(String activityType, String[] params) {
        // The bundle key is built from the activity type. For example "docspace-newnote" gives
        // "label.activityTypes.docspace-newnote.message".
        String key = BUNDLE_MESSAGE_PREFIX + activityType + BUNDLE_MESSAGE_SUFFIX;
        Locale locale = resource.getLocale();

        // The position of each entry in params decides which message argument it fills. With more
        // than three params only the first is passed. With none, the message is looked up without
        // arguments.
        if (params.length > 0) {
        switch (params.length) {
            case 1 :
                return Messages.getWithArgs("resources.workspace-factory", key, locale, params[0]);
            case 2 :
                return Messages.getWithArgs("resources.workspace-factory", key, locale, params[0], params[1]);
            case 3 :
                return Messages.getWithArgs("resources.workspace-factory", key, locale, params[0], params[1], params[2]);
            default:
                return Messages.getWithArgs("resources.workspace-factory", key, locale, params[0]);
        } }
        else {
            return Messages.get("resources.workspace-factory", key, locale);
        }
    }

    /**
     * This function is used to return the docSpaceIcon corresponding to the file type (doc, pdf, image, ...)
     * Generic files whose target node ends with gdoc, gsheet or gslides get the matching Google icon
     */
    private String docIcon(String nodeName, String targetNode) {
        String iconType = FileUtils.getFileIcon(nodeName);

        // The target node path is only checked when the file name maps to the generic "file" type.
        // The check is a plain suffix test, so any path ending in those letters matches, with or
        // without a dot.
        if (iconType.equals("file")) {
            if (targetNode.endsWith("gdoc")) {
                iconType = "gdoc";
            } else if (targetNode.endsWith("gsheet")) {
                iconType = "gsheet";
            } else if (targetNode.endsWith("gslides")) {
                iconType = "gslides";
            }
        }

        switch (iconType) {
            case "img" :
                return "<span class='fa fa-fw fa-file-image-o " + ICON_SIZE +"'></span>";
            case "video" :
                return "<span class='fa fa-fw fa-file-video-o " + ICON_SIZE +"'></span>";
            case "sound" :
                return "<span class='fa fa-fw fa-file-audio-o " + ICON_SIZE +"'></span>";
            case "pdf" :
                return "<span class='fa fa-fw fa-file-pdf-o " + ICON_SIZE +"' style='color: red;'></span>";
            case "zip" :
            case "rar" :
                return "<span class='fa fa-fw fa-file-zip-o " + ICON_SIZE +"' style='color: darkgoldenrod;'></span>";
            case "doc" :
                return "<span class='fa fa-fw fa-file-word-o " + ICON_SIZE +"' style='color: mediumblue;'></span>";
            case "gdoc" :
                return "<span class='fa fa-fw fa-file-text-o " + ICON_SIZE +"' style='color: mediumblue;'></span>";
            case "xls" :
                return "<span class='fa fa-fw fa-file-excel-o " + ICON_SIZE +"' style='color: green;'></span>";
            case "gsheet" :
                return "<span class='fa fa-fw fa-file-text-o " + ICON_SIZE +"' style='color: green;'></span>";
            case "ppt" :
                return "<span class='fa fa-fw fa-file-powerpoint-o " + ICON_SIZE +"' style='color: orangered;'></span>";
            case "gslides" :
                return "<span class='fa fa-fw fa-file-text-o " + ICON_SIZE +"' style='color: orangered;'></span>";
            case "java" :
            case "html" :
                return "<span class='fa fa-fw fa-file-code-o " + ICON_SIZE +"' style='color: mediumpurple'></span>";
            case "text" :
            case "txt" :
                return "<span class='fa fa-fw fa-file-text-o " + ICON_SIZE +"'></span>";
            case "folder" :
                return "<span class='fa fa-fw fa-folder " + ICON_SIZE +"'></span>";
            // File types without a dedicated icon get the generic file icon.
            default :
                return "<span class='fa fa-fw fa-file-o " + ICON_SIZE +"'></span>";
        }
    }

}
