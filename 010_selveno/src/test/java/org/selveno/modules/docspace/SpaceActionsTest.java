/*
 * Drives docspace actions over HTTP as named users through DocspaceHost.post, then checks the
 * repository through read, which runs a lambda on a session and returns its result. Each test sets
 * up what it needs, posts one or more actions and compares stored properties, JSON answers or
 * received mail. The tests share the SPACE node and the mail server MAIL. The membership test
 * changes the space title and puts it back in a finally block, so that every other test still sees
 * "Marketing".
 */
package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.docspace.DocspaceHost.MAIL;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.post;
import static org.selveno.modules.docspace.DocspaceHost.read;

import java.net.http.HttpResponse;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Tasks, collections, notifications, skills, polls, categories and membership requests of a space. */
class SpaceActionsTest {

    /**
     * Actions take nodes by identifier (uuids, nodeIdentifier, taskId, parent), so tests turn a
     * path into its identifier here.
     */
    private static String id(String path) throws Exception {
        return read(session -> session.getNode(path).getIdentifier());
    }

    private static String property(String path, String name) throws Exception {
        // Answers null when the node is gone, so a deletion is checked as a null value rather than
        // as a caught exception.
        return read(session -> session.nodeExists(path) ? session.getNode(path).getPropertyAsString(name) : null);
    }

    @Test
    void updateThenDeleteATask() throws Exception {
        // The task node is created straight in the repository and saved before the HTTP request,
        // so that the request's own session can find it by identifier.
        String task = read(session -> {
            String identifier = session.getNode(SPACE + "/budget.txt/tasks").addNode("review", "jnt:task")
                    .getIdentifier();
            session.save();
            return identifier;
        });
        assertEquals(200, post("alice", SPACE, "manageTasks", "actionType", "updateTask", "taskId", task,
                "jcr:title", "Review the budget", "dueDate", "2030-01-31T00:00:00.000Z", "priority", "high", "description", "Q3",
                "assigneeUserKey", "/users/bob").statusCode());
        String path = SPACE + "/budget.txt/tasks/review";
        // The five values are joined with "|" into one string, so a failure shows every stored
        // value at once.
        assertEquals("Review the budget|2030-01-31T00:00:00.000Z|high|Q3|/users/bob", property(path, "jcr:title") + "|"
                + property(path, "dueDate") + "|" + property(path, "priority") + "|" + property(path, "description")
                + "|" + property(path, "assigneeUserKey"));
        // the platform's task type: its due date is a date, as the overdue job compares it
        assertEquals(javax.jcr.PropertyType.DATE, (int) read(session -> session.getNode(path).getProperty("dueDate")
                .getType()));
        // archiveTask is expected to be refused with 400, while updateTask and deleteTask are
        // accepted with 200.
        assertEquals(400, post("alice", SPACE, "manageTasks", "actionType", "archiveTask", "taskId", task)
                .statusCode());
        assertEquals(200, post("alice", SPACE, "manageTasks", "actionType", "deleteTask", "taskId", task)
                .statusCode());
        // After deleteTask the task node no longer exists, so the property helper answers null.
        assertEquals(null, property(path, "jcr:title"));
    }

    @Test
    void collectionsOfAMember() throws Exception {
        // The collection node is named from its title ("To read" becomes to-read). Each member is
        // a child named after the document, whose j:node holds the document's identifier.
        String plan = id(SPACE + "/plan.txt");
        JSONObject added = new JSONObject(post("bob", SPACE, "manageCollection", "action", "addCollection",
                "jcr:title", "To read", "uuids", plan).body());
        String collection = added.getString("collection");
        assertEquals(plan, property("/users/bob/collections/to-read/plan.txt", "j:node"));
        // getCollection answers a JSON object keyed by collection identifier, each key holding an
        // array of member identifiers.
        JSONObject found = new JSONObject(post("bob", SPACE, "manageCollection", "action", "getCollection",
                "uuids", plan).body());
        assertEquals(plan, found.getJSONArray(collection).getString(0));

        // subscribing is done on the user's own node
        post("bob", "/users/bob", "manageCollection", "action", "subscribe", "subscribe", collection);
        assertEquals(collection, property("/users/bob/collections", "subscribedCollections"));
        post("bob", "/users/bob", "manageCollection", "action", "unsubscribe", "unsubscribe", collection);
        // After unsubscribing, the property is kept but emptied, so "" is expected rather than
        // null.
        assertEquals("", property("/users/bob/collections", "subscribedCollections"));

        // editCollection with uuidsRemoveCollections takes the document out of that collection,
        // which removes its member node.
        post("bob", SPACE, "manageCollection", "action", "editCollection", "uuids", plan,
                "uuidsRemoveCollections", collection);
        assertEquals(null, property("/users/bob/collections/to-read/plan.txt", "j:node"));
        // without docspace-collections-add (bob has none on the site itself)
        assertEquals(400, post("bob", "/sites/wsfaccess", "manageCollection", "action", "addCollection",
                "uuids", plan).statusCode());

        // Deletion addresses the collection by its path, not by the identifier returned when it
        // was added.
        assertEquals(200, post("bob", SPACE, "deleteCollection", "collectionPath", "/users/bob/collections/to-read")
                .statusCode());
        assertEquals(Boolean.FALSE, read(session -> session.nodeExists("/users/bob/collections/to-read")));
    }

    @Test
    void subscriptionsAndNotifications() throws Exception {
        String budget = id(SPACE + "/budget.txt");
        post("bob", "/users/bob", "manageNotifications", "action", "subscribe", "nodeIdentifier", budget);
        JSONObject list = new JSONObject(post("bob", "/users/bob", "manageNotifications", "action",
                "subscriptionList").body());
        assertTrue(list.toString().contains("\"nodePath\":\"" + SPACE + "/budget.txt\""), list.toString());

        // alice releases the document: bob is notified
        DocspaceHost.lock(SPACE + "/budget.txt", "alice");
        // The document is locked for alice first, which is the state this release is made from.
        post("alice", SPACE + "/budget.txt", "release");
        JSONObject count = new JSONObject(post("bob", "/users/bob", "manageNotifications", "action",
                "newNotificationsCount").body());
        // At least one is asserted, as the count is not limited to the release event.
        assertTrue(count.getJSONArray("newNotificationsCount").getInt(0) >= 1);
        JSONObject rows = new JSONObject(post("bob", "/users/bob", "manageNotifications", "action",
                "notificationsList", "page", "0").body());
        // A request for page "0" is answered with page 1.
        assertEquals(1, rows.getInt("page"));
        // The regular expression needs the message to start with "has released" and to name
        // budget.txt before any quote closes it.
        assertTrue(rows.toString().matches(".*\"message\":\"has released [^\"]*budget.txt.*"), rows.toString());

        post("bob", "/users/bob", "manageNotifications", "action", "unsubscribe", "nodeIdentifier", budget);
        // Once bob has unsubscribed, the path appears nowhere in the subscription list.
        assertFalse(post("bob", "/users/bob", "manageNotifications", "action", "subscriptionList").body()
                .contains(SPACE + "/budget.txt"));
    }

    @Test
    void membershipRequestMailsTheOwner() throws Exception {
        // The request names the space by identifier and answers with a 302 redirect to the user
        // page given in redirectToUser.
        HttpResponse<String> answer = post("bob", SPACE, "requestSpaceMembership", "requestedSpaces", id(SPACE),
                "redirectToUser", "/users/bob.html", "from", "me");
        assertEquals(302, answer.statusCode());
        // Waits up to 5000 ms for one message, so the assertions below never read an empty
        // mailbox.
        assertTrue(MAIL.waitForIncomingEmail(5000, 1));
        MimeMessage mail = MAIL.getReceivedMessagesForDomain("example.com")[0];
        assertEquals("alice@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("bob@example.com", mail.getFrom()[0].toString());
        assertEquals("Membership request for Marketing", mail.getSubject());
        assertTrue(String.valueOf(mail.getContent()).contains("bob asks to become a member"));

        // a space title with markup stays text in the mail
        MAIL.purgeEmailFromAllMailboxes();
        // The mailbox was purged just before, so the wait and index [0] below refer to this second
        // request's mail only.
        read(session -> {
            session.getNode(SPACE).setProperty("jcr:title", "Marketing & <Sales>");
            session.save();
            return null;
        });
        // The finally block restores the title even when an assertion fails, so later tests still
        // see "Marketing" in subjects and content.
        try {
            post("bob", SPACE, "requestSpaceMembership", "requestedSpaces", id(SPACE), "redirectToUser", "/users/bob.html");
            assertTrue(MAIL.waitForIncomingEmail(5000, 1));
            String content = String.valueOf(MAIL.getReceivedMessagesForDomain("example.com")[0].getContent());
            // &, < and > of the title must arrive escaped inside the link text.
            assertTrue(content.contains(">Marketing &amp; &lt;Sales&gt;</a>"), content);
        } finally {
            read(session -> {
                session.getNode(SPACE).setProperty("jcr:title", "Marketing");
                session.save();
                return null;
            });
        }
    }

    @Test
    void skillsOfAUser() throws Exception {
        // The skill node is named from the lower-cased skill name, so edit and remove address it
        // as "java", not "Java".
        post("bob", "/users/bob", "manageSkill", "action", "add", "skillName", "Java");
        assertEquals("Java", property("/users/bob/j:skills/java", "jcr:title"));
        post("bob", "/users/bob", "manageSkill", "action", "edit", "skillName", "java", "level", "expert");
        assertEquals("expert", property("/users/bob/j:skills/java", "level"));
        post("bob", "/users/bob", "manageSkill", "action", "remove", "skillName", "java");
        assertEquals(null, property("/users/bob/j:skills/java", "jcr:title"));
    }

    @Test
    void pollAndCategory() throws Exception {
        // pollAnswer is repeated once per answer. The poll node takes its name from the question
        // ("Which day" becomes which-day), and each answer node takes its name from its label.
        assertEquals(200, post("alice", SPACE, "createPoll", "pollQuestion", "Which day", "pollAnswer", "Monday",
                "pollAnswer", "Friday", "pollEnd", "2030-06-30").statusCode());
        assertEquals("Friday", property(SPACE + "/which-day/answers/friday", "label"));
        // startsWith is used because the stored end date carries a time part after the day.
        assertTrue(property(SPACE + "/which-day", "endDate").startsWith("2030-06-30"));

        // The parent category is given by identifier; the new node is named finance after the
        // lower-cased name.
        post("alice", SPACE, "createCategory", "categoryName", "Finance", "parent", id("/sites/wsfaccess/categories"));
        assertEquals("Finance", property("/sites/wsfaccess/categories/finance", "jcr:title"));
    }
}
