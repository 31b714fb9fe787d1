/*
 * Exercises mass imports in two ways. Through the HTTP actions on the running host, the licence
 * check refuses them. Alternatively, the import service is built directly with a tagging service,
 * so its import and tag methods run inside a user's session. Zip bytes are assembled in memory by
 * a helper, and results are read back from the repository and from the activity node the mount
 * action writes. The tests share one repository, so each creates its own target folder or node
 * under the space.
 */
package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.post;
import static org.selveno.modules.docspace.DocspaceHost.read;
import static org.selveno.modules.docspace.DocspaceHost.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.bin.ActionResult;
import org.selveno.modules.docspace.actions.MountImportAction;
import org.selveno.modules.sociallib.SocialService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.docspace.FilesImportService;
import org.selveno.services.render.Resource;
import org.selveno.services.tags.TaggingService;
import org.selveno.services.usermanager.SelvenoUser;

/** Mass imports: refused by the licence on the host, then tried from behind the licence check. */
class ImportTest {

    /**
     * Each entry's content is its own name in UTF-8, so a file read back after the import can be
     * checked against its path. Called with no names, it yields an empty archive.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the zip stream in try-with-resources writes the archive's central directory. The
        // byte array is complete only after that, which is why toByteArray comes after the block.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.toByteArray();
    }

    /** The service as it is once its licence check has passed (the stand-in refuses the licence). */
    private static FilesImportService licensed() {
        // Created with new rather than fetched from the context, and only the tagging service is
        // set, so the service carries just that one collaborator.
        FilesImportService service = new FilesImportService();
        service.setTaggingService((TaggingService) SpringContextSingleton.getBean("taggingService"));
        return service;
    }

    @BeforeAll
    static void host() throws Exception {
        // Calls the read helper with a callback that does nothing, only so that the shared host
        // helper runs before the first test posts to the host.
        read(session -> null);
    }

    @Test
    void theActionsAnswerTheLicenceRefusal() throws Exception {
        // Both actions answer with 500 under the licence refusal. A mountImport post without its
        // mountPoint parameter is answered with 400 instead.
        assertEquals(500, upload("alice", SPACE, "filesImport", "docs.zip", zip("a.txt")).statusCode());
        assertEquals(500, post("alice", SPACE, "mountImport", "mountPoint", "/mounts").statusCode());
        assertEquals(400, post("alice", SPACE, "mountImport").statusCode());
    }

    @Test
    void zipImportBehindTheLicence() throws Exception {
        FilesImportService.ImportedZipFileResults results = JCRTemplate.getInstance().doExecute(
                new SelvenoUser("alice"), "default", null, session -> {
                    // An empty a.txt is created in the target before the import, so with
                    // OverwriteMode.SKIP the archive's a.txt is skipped rather than added.
                    JCRNodeWrapper target = session.getNode(SPACE).addNode("archive", "jnt:folder");
                    target.uploadFile("a.txt", new ByteArrayInputStream(new byte[0]), "text/plain");
                    session.save();
                    try {
                        // The ignore list is lower case while the entry is '__MACOSX/c.txt', yet
                        // that entry is expected among the ignored files, so the prefix match
                        // ignores case.
                        return licensed().importZipFile(session, target, new ByteArrayInputStream(zip("a.txt",
                                "sub/b.txt", "__MACOSX/c.txt")), StandardCharsets.UTF_8, "imported",
                                List.of("__macosx"), FilesImportService.OverwriteMode.SKIP);
                    } catch (Exception e) {
                        // Checked exceptions cannot leave the lambda, so they are rethrown
                        // unchecked and fail the test.
                        throw new IllegalStateException(e);
                    }
                });
        // Expected split: sub/b.txt is added, creating the folder sub on the way; a.txt is skipped
        // as already present; __MACOSX/c.txt is ignored.
        assertEquals(List.of("sub/b.txt"), results.getAddedFiles());
        assertEquals(List.of("a.txt"), results.getSkippedFiles());
        assertEquals(List.of("__MACOSX/c.txt"), results.getIgnoredFiles());
        assertEquals("sub/b.txt", new String(read(session -> session.getNode(SPACE + "/archive/sub/b.txt")
                .getFileContent().downloadFile()).readAllBytes(), StandardCharsets.UTF_8));
        // The folder made by the import carries the space's folder mixin, and the imported file
        // gets a tasks child.
        assertEquals(Boolean.TRUE, read(session -> session.getNode(SPACE + "/archive/sub").isNodeType("docmix:docspaceFolder")));
        assertEquals(Boolean.TRUE, read(session -> session.nodeExists(SPACE + "/archive/sub/b.txt/tasks")));
    }

    @Test
    void mountImportBehindTheLicenceRecordsItsCounts() throws Exception {
        read(session -> {
            // Builds a plain nt:folder tree under /mounts with one file at the top and one in a
            // subfolder. Each file holds one byte of data with a text/plain MIME type, so the
            // import has to walk into the subfolder.
            JCRNodeWrapper share = session.getNode("/mounts").addNode("share", "nt:folder");
            share.addNode("one.txt", "nt:file").addNode("jcr:content", "nt:resource").setProperty("jcr:data",
                    session.getValueFactory().createBinary(new ByteArrayInputStream(new byte[] {1})));
            share.getNode("one.txt/jcr:content").setProperty("jcr:mimeType", "text/plain");
            share.addNode("more", "nt:folder").addNode("two.txt", "nt:file").addNode("jcr:content", "nt:resource")
                    .setProperty("jcr:data", session.getValueFactory().createBinary(new ByteArrayInputStream(
                            new byte[] {2})));
            share.getNode("more/two.txt/jcr:content").setProperty("jcr:mimeType", "text/plain");
            session.getNode(SPACE).addNode("mounted", "jnt:folder");
            session.save();
            return null;
        });
        // The action is built by hand with the directly made service and the module's social
        // service, then run in the user's session without going through HTTP.
        MountImportAction action = new MountImportAction();
        action.setFilesImportService(licensed());
        action.setSocialService((SocialService) SpringContextSingleton.getBeanInModulesContext("socialService"));
        ActionResult result = JCRTemplate.getInstance().doExecute(new SelvenoUser("alice"), "default", null,
                session -> {
                    try {
                        // The request and URL resolver are passed as null. The mountPoint
                        // parameter is a one-element list because action parameters are
                        // multi-valued.
                        return action.doExecute(null, null, new Resource(session.getNode(SPACE + "/mounted"), "html",
                                null, "page"), session, Map.of("mountPoint", List.of("/mounts/share")), null);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
        // Two files, one at the top level and one nested, give nbImportedFiles 2. The activity
        // must record the same count with nothing skipped.
        assertEquals(2, result.getJson().getInt("nbImportedFiles"));
        assertEquals(Boolean.TRUE, read(session -> session.nodeExists(SPACE + "/mounted/more/two.txt")));
        JSONObject activity = read(session -> {
            // The activity is found with a JCR-SQL2 query on its activity type, and nextNode takes
            // the first match.
            JCRNodeWrapper node = (JCRNodeWrapper) session.getWorkspace().getQueryManager().createQuery(
                    "SELECT * FROM [docnt:docspaceActivity] WHERE [j:activityType] = 'docspace-massimport'",
                    javax.jcr.query.Query.JCR_SQL2).execute().getNodes().nextNode();
            return new JSONObject().put("imported", node.getPropertyAsString("nbFilesImported"))
                    .put("skipped", node.getPropertyAsString("nbFilesSkipped"));
        });
        assertEquals("2", activity.getString("imported"));
        assertEquals("0", activity.getString("skipped"));
    }

    @Test
    void tagsAsReferencesBehindTheLicence() throws Exception {
        String tags = JCRTemplate.getInstance().doExecute(new SelvenoUser("alice"), "default", null, session -> {
            JCRNodeWrapper plan = session.getNode(SPACE + "/budget.txt");
            // The tag string holds a duplicate 'finance' and an empty item between two commas, yet
            // the result has two values, so empties and duplicates are dropped. The true argument
            // stores references, so the first value is the identifier of the site's finance tag
            // node.
            licensed().tag(session, plan, "finance, 2030,,finance", "wsfaccess", true);
            session.save();
            // Returns the count and the comparison joined into one string, so a single assertion
            // checks both as '2 true'.
            return plan.getProperty("j:tags").getValues().length + " " + plan.getProperty("j:tags").getValues()[0]
                    .getString().equals(session.getNode("/sites/wsfaccess/tags/finance").getIdentifier());
        });
        assertEquals("2 true", tags);
    }
}
