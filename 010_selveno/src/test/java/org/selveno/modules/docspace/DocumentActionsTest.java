package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.live;
import static org.selveno.modules.docspace.DocspaceHost.post;
import static org.selveno.modules.docspace.DocspaceHost.read;
import static org.selveno.modules.docspace.DocspaceHost.status;
import static org.selveno.modules.docspace.DocspaceHost.upload;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jcr.NodeIterator;
import javax.jcr.version.VersionIterator;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.PublicationInfo;

/** Files of a space: uploading them and their new versions, tagging, renaming, notes turned into files. */
class DocumentActionsTest {

    private static String text(String path) throws Exception {
        return new String(read(session -> session.getNode(path).getFileContent().downloadFile()).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    private static long versions(String path) throws Exception {
        return read(session -> {
            VersionIterator versions = session.getWorkspace().getVersionManager().getVersionHistory(path)
                    .getAllVersions();
            return versions.getSize() - 1;
        });
    }

    @Test
    void uploadThenNewVersion() throws Exception {
        byte[] first = "first".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, upload("alice", SPACE, "uploadFile", "report.txt", first).statusCode());
        assertEquals("first", text(SPACE + "/report.txt"));
        assertEquals(1, versions(SPACE + "/report.txt"));
        assertEquals(Boolean.TRUE, read(session -> session.nodeExists(SPACE + "/report.txt/tasks")));

        byte[] second = "second".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, upload("alice", SPACE + "/report.txt", "uploadFile", "report.txt", second,
                "newVersion", "true").statusCode());
        assertEquals("second", text(SPACE + "/report.txt"));
        assertEquals(2, versions(SPACE + "/report.txt"));
        assertEquals("draft", read(session -> session.getNode(SPACE + "/report.txt").getPropertyAsString(
                "documentStatus")));

        // a new version of another type is refused
        HttpResponse<String> pdf = upload("alice", SPACE + "/report.txt", "uploadFile", "report.pdf", second,
                "newVersion", "true");
        assertEquals("negative", new JSONObject(pdf.body()).getJSONArray("responseStatus").get(0));
    }

    @Test
    void newVersionOfADocumentLockedByAnother() throws Exception {
        upload("alice", SPACE, "uploadFile", "locked.txt", "v1".getBytes(StandardCharsets.UTF_8));
        DocspaceHost.lock(SPACE + "/locked.txt", "alice");
        HttpResponse<String> refused = upload("bob", SPACE + "/locked.txt", "uploadFile", "locked.txt",
                "v2".getBytes(StandardCharsets.UTF_8), "newVersion", "true");
        assertEquals("Document is locked", new JSONObject(refused.body()).getString("error"));
        // the owner's own lock is released by the new version
        assertEquals(200, upload("alice", SPACE + "/locked.txt", "uploadFile", "locked.txt",
                "v2".getBytes(StandardCharsets.UTF_8), "newVersion", "true").statusCode());
        assertEquals("v2", text(SPACE + "/locked.txt"));
    }

    @Test
    void uploadWithoutFileIsABadRequest() throws Exception {
        assertEquals(400, post("alice", SPACE, "uploadFile").statusCode());
    }

    @Test
    void unzippingNeedsTheLicence() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("a".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(500, upload("alice", SPACE, "uploadFile", "archive.zip", zip.toByteArray(),
                "unzipArchives", "true").statusCode());
        assertEquals(Boolean.FALSE, read(session -> session.nodeExists(SPACE + "/a.txt")));
    }

    @Test
    void tagTwoDocumentsThenRemoveATag() throws Exception {
        String plan = read(session -> session.getNode(SPACE + "/plan.txt").getIdentifier());
        String budget = read(session -> session.getNode(SPACE + "/budget.txt").getIdentifier());
        HttpResponse<String> tagged = post("alice", SPACE, "multipleTag", "uuids", plan, "uuids", budget,
                "newTag", "q3", "newTag", "launch");
        assertEquals(2, new JSONObject(tagged.body()).getJSONArray("addedTags").length());
        assertEquals("q3 launch", read(session -> session.getNode(SPACE + "/budget.txt").getPropertyAsString(
                "j:tagList")));

        assertEquals(200, post("alice", SPACE, "multipleTag", "uuids", plan, "removeTag", "true",
                "oldTag", "q3").statusCode());
        HttpResponse<String> all = post("alice", SPACE, "multipleTag", "uuids", plan, "uuids", budget,
                "allTags", "true");
        assertEquals("[\"launch\",\"q3\"]", new JSONObject(all.body()).getJSONArray("tags").toString());
    }

    @Test
    void renameByNameAndByTitle() throws Exception {
        upload("alice", SPACE, "uploadFile", "draft.txt", "d".getBytes(StandardCharsets.UTF_8));
        upload("alice", SPACE, "uploadFile", "taken.txt", "t".getBytes(StandardCharsets.UTF_8));
        String id = read(session -> session.getNode(SPACE + "/draft.txt").getIdentifier());
        assertEquals(200, post("alice", SPACE, "renameItem", "uuid", id, "newName", "final.txt").statusCode());
        assertEquals(SPACE + "/final.txt", read(session -> session.getNodeByIdentifier(id).getPath()));

        // a name in use answers a conflict
        JSONObject conflict = new JSONObject(post("alice", SPACE, "renameItem", "uuid", id, "newName", "taken.txt")
                .body());
        assertEquals(409, conflict.getJSONArray("code").getInt(0));
        // so does an empty name, which is no name: the document stays in place
        assertEquals(409, new JSONObject(post("alice", SPACE, "renameItem", "uuid", id, "newName", "").body())
                .getJSONArray("code").getInt(0));
        assertEquals(SPACE + "/final.txt", read(session -> session.getNodeByIdentifier(id).getPath()));

        read(session -> {
            session.getNodeByIdentifier(id).setProperty("jcr:title", "Final Report");
            session.save();
            return null;
        });
        JSONObject renamed = new JSONObject(post("alice", SPACE + "/final.txt", "renameItem", "basedOnTitle", "true")
                .body());
        assertEquals("final-report", renamed.getString("newName"));
        assertEquals(500, post("alice", SPACE, "renameItem").statusCode());
    }

    @Test
    void publishSwappedNames() throws Exception {
        upload("alice", SPACE, "uploadFile", "left.csv", "l".getBytes(StandardCharsets.UTF_8));
        upload("alice", SPACE, "uploadFile", "right.csv", "r".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        String left = read(session -> session.getNode(SPACE + "/left.csv").getIdentifier());
        String right = read(session -> session.getNode(SPACE + "/right.csv").getIdentifier());
        live(session -> {
            session.getNode(SPACE + "/left.csv/tasks").addNode("review", "jnt:task");
            session.save();
            return null;
        });
        post("alice", SPACE, "renameItem", "uuid", left, "newName", "tmp.csv");
        post("alice", SPACE, "renameItem", "uuid", right, "newName", "left.csv");
        post("alice", SPACE, "renameItem", "uuid", left, "newName", "right.csv");
        assertEquals(200, post("root", SPACE, "publish").statusCode());
        // live follows the swap: each file keeps its content, the task made in live stays below its document
        assertEquals(right + " " + left + " r true", live(session -> session.getNode(SPACE + "/left.csv")
                .getIdentifier() + " " + session.getNode(SPACE + "/right.csv").getIdentifier() + " "
                + session.getNode(SPACE + "/left.csv/jcr:content").getProperty("jcr:data").getString() + " "
                + session.nodeExists(SPACE + "/right.csv/tasks/review")));
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
    }

    @Test
    void aDocumentMovedIntoAFolderAndANewOneAtItsPathArePublishedEachOnce() throws Exception {
        upload("alice", SPACE, "uploadFile", "sounding.csv", "old".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        String old = read(session -> {
            session.getNode(SPACE).addNode("charts", "jnt:folder");
            session.move(SPACE + "/sounding.csv", SPACE + "/charts/sounding.csv");
            session.save();
            return session.getNode(SPACE + "/charts/sounding.csv").getIdentifier();
        });
        upload("alice", SPACE, "uploadFile", "sounding.csv", "new".getBytes(StandardCharsets.UTF_8));
        String added = read(session -> session.getNode(SPACE + "/sounding.csv").getIdentifier());
        assertEquals(200, post("root", SPACE + "/sounding.csv", "publish").statusCode());
        assertEquals(200, post("root", SPACE + "/charts", "publish").statusCode());
        assertEquals(SPACE + "/sounding.csv new " + SPACE + "/charts/sounding.csv false", live(session ->
                session.getNodeByIdentifier(added).getPath() + " " + session.getNode(SPACE
                + "/sounding.csv/jcr:content").getProperty("jcr:data").getString() + " "
                + session.getNodeByIdentifier(old).getPath() + " "
                + session.nodeExists(SPACE + "/sounding.csv[2]")));
    }

    @Test
    void aRenamedDocumentAndANewOneAtItsNameEachPublishedByItselfStandInLiveInEditsOrder() throws Exception {
        upload("alice", SPACE, "uploadFile", "egret.txt", "old".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        String id = read(session -> session.getNode(SPACE + "/egret.txt").getIdentifier());
        post("alice", SPACE, "renameItem", "uuid", id, "newName", "egret-2023.txt");
        upload("alice", SPACE, "uploadFile", "egret.txt", "new".getBytes(StandardCharsets.UTF_8));
        // the renamed document put back before the notes, the new one before it
        read(session -> {
            session.getNode(SPACE).orderBefore("egret-2023.txt", "notes");
            session.getNode(SPACE).orderBefore("egret.txt", "egret-2023.txt");
            session.save();
            return null;
        });
        assertEquals(200, post("root", SPACE + "/egret.txt", "publish").statusCode());
        assertEquals(200, post("root", SPACE + "/egret-2023.txt", "publish").statusCode());
        JCRCallback<String> egrets = session -> {
            StringJoiner names = new StringJoiner(" ");
            for (NodeIterator nodes = session.getNode(SPACE).getNodes("egret*|notes"); nodes.hasNext(); ) {
                names.add(nodes.nextNode().getName());
            }
            return names.toString();
        };
        assertEquals("egret.txt egret-2023.txt notes", read(egrets));
        assertEquals(read(egrets), live(egrets));
    }

    @Test
    void publicationStatusOfUploadedAndRenamedDocuments() throws Exception {
        upload("alice", SPACE, "uploadFile", "inflow.csv", "a,b".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        // live made the document's tasks before its content: a file does not order its sub-nodes
        assertEquals(PublicationInfo.PUBLISHED, status(SPACE + "/inflow.csv"));
        String id = read(session -> session.getNode(SPACE + "/inflow.csv").getIdentifier());
        post("alice", SPACE, "renameItem", "uuid", id, "newName", "inflow-2031.csv");
        assertEquals(PublicationInfo.MODIFIED, status(SPACE + "/inflow-2031.csv"));
        assertEquals(200, post("root", SPACE, "publish").statusCode());
        assertEquals(PublicationInfo.PUBLISHED, status(SPACE + "/inflow-2031.csv"));
    }

    @Test
    void aPropertyRemovedInLiveStaysRemovedThroughPublication() throws Exception {
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        String query = "mutation { jcr(workspace: LIVE) { mutateNode(pathOrId: \"" + SPACE + "/plan.txt\") {"
                + " mutateProperty(name: \"jcr:title\") { delete } } } }";
        HttpResponse<String> deleted = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + SelvenoHost.shared().getPort() + "/modules/graphql")).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("root:root1234".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        new JSONObject().put("query", query).toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(deleted.body().contains("\"delete\":true"), deleted.body());
        assertEquals(200, post("root", "/sites/wsfaccess", "publish").statusCode());
        assertEquals(Boolean.FALSE, live(session -> session.getNode(SPACE + "/plan.txt").hasProperty("jcr:title")));
    }

    @Test
    void noteToTextAndHtml() throws Exception {
        String note = read(session -> session.getNode(SPACE + "/notes/kickoff").getIdentifier());
        JSONObject txt = new JSONObject(post("alice", SPACE + "/notes", "convertNote", "uuids", note,
                "targetTypes", "txt", "keepNote", "yes").body());
        assertTrue(txt.getString("fileURL").endsWith(SPACE + "/kick-off-meeting.txt.html"));
        assertEquals("Meet on Monday at nine.", text(SPACE + "/kick-off-meeting.txt"));
        assertEquals(Boolean.TRUE, read(session -> session.nodeExists(SPACE + "/kick-off-meeting.txt/tasks")));

        post("alice", SPACE + "/notes", "convertNote", "uuids", note, "targetTypes", "html");
        assertEquals("<p>Meet on <b>Monday</b> at nine.</p>", text(SPACE + "/kick-off-meeting.html"));
        assertEquals("Kick-off meeting", read(session -> session.getNode(SPACE + "/kick-off-meeting.html")
                .getPropertyAsString("jcr:title")));
        // without keepNote the note is gone
        assertEquals(Boolean.FALSE, read(session -> session.nodeExists(SPACE + "/notes/kickoff")));
        assertEquals(400, post("alice", SPACE + "/notes", "convertNote", "uuids", note).statusCode());
    }
}
