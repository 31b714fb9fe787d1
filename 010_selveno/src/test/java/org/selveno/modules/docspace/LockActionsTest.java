/*
 * Checks document locks in the space through HTTP actions posted as different users, then reads
 * the results back from the repository. A release request creates a task for the lock owner. The
 * owner's release unlocks the document, deletes that task and records an activity, while a release
 * by anyone else needs forcing rights. The last test publishes to live between steps to see which
 * edit-side lock values reach live.
 */
package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.activityTargets;
import static org.selveno.modules.docspace.DocspaceHost.live;
import static org.selveno.modules.docspace.DocspaceHost.lock;
import static org.selveno.modules.docspace.DocspaceHost.post;
import static org.selveno.modules.docspace.DocspaceHost.read;
import static org.selveno.modules.docspace.DocspaceHost.upload;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.selveno.services.content.JCRNodeWrapper;

/** Locks of documents: asking their owner to release them, releasing them, the tasks that this makes. */
class LockActionsTest {

    /**
     * Reads the lock state in a fresh read callback, so it reflects whatever is saved at that
     * moment.
     */
    private static boolean locked(String path) throws Exception {
        return read(session -> session.getNode(path).isLocked());
    }

    @Test
    void requestReleaseAsksTheLockOwnerOnce() throws Exception {
        lock(SPACE + "/plan.txt", "alice");
        // The second, identical request must not add a task: the listing afterwards holds exactly
        // one entry.
        assertEquals(200, post("bob", SPACE + "/plan.txt", "requestRelease").statusCode());
        assertEquals(200, post("bob", SPACE + "/plan.txt", "requestRelease").statusCode());
        String tasks = read(session -> {
            StringBuilder found = new StringBuilder();
            // Each task is written as type|assignee|title followed by ';'. The expected string
            // therefore also proves there is one task, assigned to the owner, with a title built
            // from the document's title.
            for (JCRNodeWrapper task : session.getNode(SPACE + "/plan.txt/tasks").getNodes()) {
                found.append(task.getPropertyAsString("type")).append('|').append(task.getPropertyAsString(
                        "assigneeUserKey")).append('|').append(task.getPropertyAsString("jcr:title")).append(';');
            }
            return found.toString();
        });
        assertEquals("releaseRequest|alice|Release of Launch plan requested;", tasks);

        // the owner releases it: unlocked, the release request gone, an activity recorded
        assertEquals(200, post("alice", SPACE + "/plan.txt", "release").statusCode());
        assertFalse(locked(SPACE + "/plan.txt"));
        // hasNodes being false means the release removed the request task and left no other task
        // under tasks.
        assertEquals(Boolean.FALSE, read(session -> session.getNode(SPACE + "/plan.txt/tasks").hasNodes()));
        assertEquals(List.of(SPACE + "/plan.txt"), activityTargets("alice", "docspace-releasedoc"));
    }

    @Test
    void onlyTheOwnerOrAForceUnlockerReleases() throws Exception {
        lock(SPACE + "/budget.txt", "alice");
        // bob holds no lock and may not force it
        assertEquals(500, post("bob", SPACE + "/budget.txt", "release").statusCode());
        assertTrue(locked(SPACE + "/budget.txt"));
        // root (all permissions) forces it
        assertEquals(200, post("root", SPACE + "/budget.txt", "release").statusCode());
        assertFalse(locked(SPACE + "/budget.txt"));
        // a document that is not locked
        assertEquals(500, post("bob", SPACE + "/budget.txt", "release").statusCode());
    }

    @Test
    void aReleaseInEditReachesLiveOverOneInLive() throws Exception {
        String doc = SPACE + "/marsh.csv";
        // A fresh document is uploaded and then locked for two users, so j:lockTypes holds both
        // entries before the first publish.
        upload("alice", SPACE, "uploadFile", "marsh.csv", "x".getBytes(StandardCharsets.UTF_8));
        lock(doc, "alice");
        lock(doc, "bob");
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        // bob's lock released in live: live keeps its locks as written there
        live(session -> {
            // Writing j:lockTypes directly in live acts as a release done there, and the next
            // publish must not overwrite it.
            session.getNode(doc).setProperty("j:lockTypes", new String[] {"alice:docspace"});
            session.save();
            return null;
        });
        // a change of edit that is discarded leaves live's value
        read(session -> {
            // refresh(false) discards the unsaved change, so edit keeps its earlier value and the
            // following publish leaves live at the single lock set there.
            session.getNode(doc).setProperty("j:lockTypes", new String[] {"carol:docspace"});
            session.refresh(false);
            return null;
        });
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        assertEquals("alice:docspace", live(session -> session.getNode(doc).getPropertyAsString("j:lockTypes")));
        // the owner's release in edit (all locks) reaches live
        assertEquals(200, post("alice", doc, "release").statusCode());
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        assertEquals(Boolean.FALSE, live(session -> session.getNode(doc).isLocked()));
    }
}
