/*
 * Tests the module's content rules and its scheduled job. Changes are saved or actions posted as
 * users, then the repository is polled until the rules' effects appear, because the rules run
 * after the save that fed them. Covered are a task that releases a locked note and the
 * subscriptions it adds, subscriptions that follow a renamed note, a single collection activity
 * per rename, and the job flagging only overdue tasks. Subscriptions are checked as space
 * separated paths in the user's notificationsSubscribed property.
 */
package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.activityTargets;
import static org.selveno.modules.docspace.DocspaceHost.lock;
import static org.selveno.modules.docspace.DocspaceHost.post;
import static org.selveno.modules.docspace.DocspaceHost.read;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;

/** The module's rules on content events and its scheduled job. */
class RulesAndJobsTest {

    /** Waits for the rules, which run after the save that fed them. */
    private static void eventually(Callable<Boolean> condition) throws Exception {
        // Checks at most 100 times with 100 ms pauses, then asserts once more, so a condition
        // still false after about ten seconds fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** Saves what the callback does in a session of the user. */
    private static void as(String user, JCRCallback<Object> callback) throws Exception {
        // Unlike the read helper, this runs as the named user and saves after the callback. The
        // change is therefore saved in that user's session, which is what feeds the rules.
        JCRTemplate.getInstance().doExecute(new SelvenoUser(user), "default", null, session -> {
            callback.doInJCR(session);
            session.save();
            return null;
        });
    }

    private static String subscriptions(String user) throws Exception {
        // A trailing space is appended so that searching for 'path ' matches a whole entry, not a
        // longer path that starts with it, such as the note's tasks child.
        return read(session -> session.getNode("/users/" + user).getPropertyAsString("notificationsSubscribed")) + " ";
    }

    private static boolean locked(String path) throws Exception {
        return read(session -> session.getNode(path).isLocked());
    }

    @Test
    void aTaskAddedToALockedDocumentReleasesIt() throws Exception {
        String doc = SPACE + "/notes/agenda";
        as("alice", session -> session.getNode(SPACE + "/notes").addNode("agenda", "docnt:note")
                .setProperty("jcr:title", "Agenda"));
        lock(doc, "alice");
        // a release request only asks the owner
        post("bob", doc, "requestRelease");
        // After half a second the note is still locked, showing that the request alone does not
        // release it.
        Thread.sleep(500);
        assertTrue(locked(doc));

        // Another user adding a task to the note is what makes the rule release the lock.
        as("bob", session -> session.getNode(doc + "/tasks").addNode("proofread", "jnt:task")
                .setProperty("assigneeUserKey", "/users/bob"));
        eventually(() -> !locked(doc));
        // the release request is gone; the assignee follows the task, its author and the note's author the note
        eventually(() -> !read(session -> session.nodeExists(doc + "/tasks/release-agenda")));
        eventually(() -> subscriptions("bob").contains(doc + "/tasks/proofread"));
        // The note's path followed by a space must be a whole entry for both the task's author and
        // the note's author.
        eventually(() -> subscriptions("bob").contains(doc + " ") && subscriptions("alice").contains(doc + " "));
    }

    @Test
    void aMovedDocumentIsFollowedByItsSubscribers() throws Exception {
        as("alice", session -> session.getNode(SPACE + "/notes").addNode("minutes", "docnt:note")
                .setProperty("jcr:title", "Minutes"));
        String id = read(session -> session.getNode(SPACE + "/notes/minutes").getIdentifier());
        // The other user subscribes to the note by its identifier, and the note joins a collection
        // before the rename, so the rename concerns a collection member.
        post("bob", "/users/bob", "manageNotifications", "action", "subscribe", "nodeIdentifier", id);
        post("alice", SPACE, "manageCollection", "action", "addCollection", "jcr:title", "Minutes", "uuids", id);
        post("alice", SPACE, "renameItem", "uuid", id, "newName", "minutes-2030");
        // The subscription is rewritten to the new name, and the old path followed by a space must
        // no longer appear.
        eventually(() -> read(session -> session.getNode("/users/bob").getPropertyAsString("notificationsSubscribed")
                .contains(SPACE + "/notes/minutes-2030")));
        // the rules see a rename once: its collection gets one activity
        eventually(() -> activityTargets("alice", "docspace-docincollectionupdated").contains(SPACE + "/notes/minutes-2030"));
        // The pause gives any second rule run time to finish before the test counts exactly one
        // activity for the new path.
        Thread.sleep(500);
        assertEquals(1, activityTargets("alice", "docspace-docincollectionupdated").stream()
                .filter((SPACE + "/notes/minutes-2030")::equals).count());
        assertEquals(Boolean.FALSE, read(session -> (" " + session.getNode("/users/bob").getPropertyAsString(
                "notificationsSubscribed") + " ").contains(SPACE + "/notes/minutes ")));
        // the renamer, who follows it as its creator, lists it once
        assertEquals(1, subscriptions("alice").split(SPACE + "/notes/minutes-2030 ", -1).length - 1, subscriptions("alice"));
    }

    @Test
    void theJobFlagsOverdueTasks() throws Exception {
        String task = SPACE + "/plan.txt/tasks/late";
        read(session -> {
            // One task is due a day ago and one a day ahead, so the job must tell them apart by
            // due date.
            Calendar due = Calendar.getInstance();
            due.add(Calendar.DAY_OF_MONTH, -1);
            session.getNode(SPACE + "/plan.txt/tasks").addNode("late", "jnt:task").setProperty("dueDate", due);
            Calendar later = Calendar.getInstance();
            later.add(Calendar.DAY_OF_MONTH, 1);
            session.getNode(SPACE + "/plan.txt/tasks").addNode("ontime", "jnt:task").setProperty("dueDate", later);
            session.save();
            return null;
        });
        ((SchedulerService) SpringContextSingleton.getBean("schedulerService")).getScheduler()
                .triggerJob("overDueTaskCollectionJob", "docspace");
        // The job is triggered by name and group instead of waiting for its schedule. The overdue
        // mixin appears later, hence the poll.
        eventually(() -> read(session -> session.getNode(task).isNodeType("docmix:overduetask")));
        assertEquals(Boolean.FALSE, read(session -> session.getNode(SPACE + "/plan.txt/tasks/ontime").isNodeType(
                "docmix:overduetask")));
        // Exactly one overdue activity for the late task is expected among root's activities.
        assertEquals(1, activityTargets("root", "docspace-overduetask").stream().filter(task::equals).count());
    }
}
