// Mail to an owner of a space: a user asks to become a member of the space (sets the subject, answers the body).
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

subject = "Membership request for " + requestedSpace.getDisplayableName()
htmlBody = "<p>" + escapeHtml(requestingUser.getName()) + " asks to become a member of the space <a href=\"" +
        escapeHtml(serverName + contextPath + "/cms/render/default/" + locale + requestedSpace.getPath() + ".html") +
        "\">" + escapeHtml(requestedSpace.getDisplayableName()) + "</a>.</p>"
