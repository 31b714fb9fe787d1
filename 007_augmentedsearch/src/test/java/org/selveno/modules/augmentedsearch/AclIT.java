/*
 * Creates two roles, one holding jcr:read_default and one holding only comment, then grants alice
 * the first and bob the second on a single page. It indexes that site and checks that the page's
 * jgql:acl field lists exactly alice's user path. This shows that only principals whose roles read
 * the workspace become readers of the indexed document.
 */
package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.documents;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.system;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.waitUntil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/** The readers a document lists (jgql:acl): the principals granted a role that reads the workspace. */
class AclIT {

    @Test
    void aPageListsTheUsersWhoseRolesReadTheWorkspace() throws Exception {
        // The call is idempotent: only the first call in the JVM starts Elasticsearch and the
        // host, and later calls return the stored port.
        BehindTheLicenceCheck.start();
        system(session -> {
            // The check keeps the test from failing when an earlier test has already created
            // /roles in the shared repository.
            if (!session.nodeExists("/roles")) {
                session.getRootNode().addNode("roles", "nt:unstructured");
            }
            // Only proofreader carries the read permission, so alice should appear in the ACL and
            // bob should not.
            session.getNode("/roles").addNode("proofreader", "jnt:role").setProperty("j:permissionNames", new String[] {"jcr:read_default"});
            session.getNode("/roles").addNode("commenter", "jnt:role").setProperty("j:permissionNames", new String[] {"comment"});
            // Both users are created in the same system session, and the session.save below
            // persists them together with the roles.
            SelvenoUserManagerService.getInstance().createUser("alice", "secret", new Properties(), session);
            SelvenoUserManagerService.getInstance().createUser("bob", "secret", new Properties(), session);
            session.save();
            return null;
        });
        BehindTheLicenceCheck.importSite("<theta xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:inactiveLiveLanguages=''>"
                + "<draft jcr:primaryType='jnt:page' jcr:title='Draft'><j:acl jcr:primaryType='jnt:acl'>"
                + "<GRANT_u_alice jcr:primaryType='jnt:ace' j:principal='u:alice' j:aceType='GRANT' j:roles='proofreader'/>"
                + "<GRANT_u_bob jcr:primaryType='jnt:ace' j:principal='u:bob' j:aceType='GRANT' j:roles='commenter'/>"
                + "</j:acl><text jcr:primaryType='jnt:bigText' text='Draft text'/></draft></theta>");
        // The indexable mixin must be on the site before reindexing, just as
        // BehindTheLicenceCheck.indexSite orders these two steps.
        BehindTheLicenceCheck.addSite("theta");
        BehindTheLicenceCheck.esService().reIndexUsingJob("theta", null, false);
        // The page text appearing in the site's hits shows that the background job has written the
        // page document.
        waitUntil("the page indexed", () -> documents("en", "theta").toString().contains("Draft text"));

        // The site has a single page, so the test takes the first hit as that page.
        JSONObject draft = documents("en", "theta").getJSONObject("hits").getJSONArray("hits").getJSONObject(0).getJSONObject("_source");
        // List.of equality checks both that alice's path is there and that nothing else is, which
        // rules out bob.
        assertEquals(List.of("/users/alice"), strings(draft.getJSONArray("jgql:acl")));
    }

    /**
     * Turns the JSON array into plain strings so it can be compared with a List of String.
     */
    private static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<>();
        array.forEach(value -> strings.add(value.toString()));
        return strings;
    }
}
