/* Stand-in of the platform: keeps the identifiers of the nodes a user worked on, newest first, in the HTTP session. */
package org.selveno.services.render.filter;

import java.util.LinkedList;

import javax.servlet.http.HttpSession;

public class HistoryTrackerBean {

    private String attributeName = "history";
    private int maxHistory = 10;

    @SuppressWarnings("unchecked")
    public void addHistoryNode(HttpSession session, String identifier) {
        LinkedList<String> history = (LinkedList<String>) session.getAttribute(attributeName);
        if (history == null) {
            history = new LinkedList<>();
        }
        history.remove(identifier);
        history.addFirst(identifier);
        while (history.size() > maxHistory) {
            history.removeLast();
        }
        session.setAttribute(attributeName, history);
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }
}
