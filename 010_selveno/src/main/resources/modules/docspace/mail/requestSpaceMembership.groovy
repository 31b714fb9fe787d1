// Mail to an owner of a space: a user asks to become a member of the space (sets the subject, answers the body).
subject = "Membership request for " + requestedSpace.getDisplayableName()
htmlBody = "<p>" + requestingUser.getName() + " asks to become a member of the space <a href=\"" + serverName +
        contextPath + "/cms/render/default/" + locale + requestedSpace.getPath() + ".html\">" +
        requestedSpace.getDisplayableName() + "</a>.</p>"
