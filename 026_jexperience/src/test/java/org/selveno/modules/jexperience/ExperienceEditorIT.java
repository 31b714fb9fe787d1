/*
 * Integration tests that drive the module's editor actions over HTTP against a shared host, on a
 * site imported once with a content list holding one item. The first test makes the list a
 * personalized list and wraps the item in a personalized content. It then adds and reorders
 * variants, removes the control variant and finally removes the experience. Results are checked
 * through the node lookup action, the editor's answers and a system session on live. The second
 * test checks the refusal message for wrapping the top-level list.
 */
package org.selveno.modules.jexperience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.jcr.NodeIterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

/** The editors' actions on the contents of a list, as the editors send them. */
class ExperienceEditorIT {

    /**
     * Fixed UUIDs, set as jcr:uuid at import, let the tests look up nodes by identifier and name
     * them in editor payloads.
     */
    private static final String ITEM = "22222222-0000-4000-8000-000000000001";
    private static final String OTHER = "22222222-0000-4000-8000-000000000002";
    private static final String LIST = "22222222-0000-4000-8000-000000000003";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // The item is referenceable, so its UUID is kept. The import must answer 200 before any
        // test runs.
        assertEquals(200, post(".import.do", "<jxedit xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<home jcr:primaryType='jnt:page'><news jcr:primaryType='jnt:contentList' jcr:uuid='" + LIST + "'><item jcr:primaryType='nt:unstructured'"
                + " jcr:mixinTypes='mix:referenceable' jcr:uuid='" + ITEM + "'/></news></home></jxedit>", "text/xml").statusCode());
    }

    private static HttpResponse<String> post(String path, String body, String type) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns the getNodeById action's JSON for an identifier; the tests read path and nodeTypes
     * from it.
     */
    private static JSONObject node(String id) throws Exception {
        return new JSONObject(post("/jxedit.getNodeById.do", "nodeId=" + id, "application/x-www-form-urlencoded").body());
    }

    @Test
    void aListContentBecomesAPersonalizationWhoseControlVariantFollowsRemovalsThenGivesWayToIt() throws Exception {
        assertEquals(200, post("/jxedit/home/news.transformToPersonalizedList.do", "", "text/plain").statusCode());
        // After the transformation, the list's item carries the wemmix:editItem mixin.
        assertTrue(node(ITEM).getJSONArray("nodeTypes").toString().contains("wemmix:editItem"));

        // the list item, wrapped in a personalized content whose control variant it is, gets a second variant
        assertEquals(200, post("/jxedit/home/news/item.addPersonalizedContent.do", "", "text/plain").statusCode());
        // The item now sits under a wrapper named after it, at wemperso-item/item.
        assertEquals("/sites/jxedit/home/news/wemperso-item/item", node(ITEM).getString("path"));
        // Importing into the wrapper adds a second child, with the same mixin as the item, which
        // becomes the second variant.
        assertEquals(200, post("/jxedit/home/news/wemperso-item.import.do", "<other xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='nt:unstructured' jcr:mixinTypes='wemmix:editItem mix:referenceable' jcr:uuid='" + OTHER
                + "'/>", "text/xml").statusCode());
        // The experience identifier is read from the wrapper's rendered view.
        String experience = id("/jxedit/home/news/wemperso-item");
        JSONObject editor = new JSONObject(post("/jxedit.initializePersonalizationEditor.do",
                new JSONObject().put("id", experience).toString(), "application/json").body()).getJSONObject("personalization");
        JSONArray variants = editor.getJSONArray("variants");
        assertEquals(2, variants.length());
        // The original item comes first and is the fallback; the imported node is not the
        // fallback.
        assertTrue(variants.getJSONObject(0).getBoolean("isFallback"));
        assertFalse(variants.getJSONObject(1).getBoolean("isFallback"));

        // reordered and published, the variants reach live in their new order
        assertEquals(200, post("/jxedit.publish.do", "", "text/plain").statusCode());
        // Variants, filters and deletedVariants travel as JSON text inside the JSON payload. The
        // new order puts the imported node first, and the item stays the fallback.
        JSONObject reordered = new JSONObject().put("id", experience).put("displayableName", "News item")
                .put("isActive", true).put("displayStrategy", "matching-first").put("isJavaScriptRendering", false)
                .put("deletedVariants", "[]").put("variants", new JSONArray().put(new JSONObject().put("id", OTHER)
                        .put("isFallback", false).put("tab", "no-condition").put("filters", "[]")).put(new JSONObject()
                        .put("id", ITEM).put("isFallback", true).put("tab", "no-condition").put("filters", "[]")).toString());
        // With publish set to true and no workflow, the change is pushed straight to live.
        assertEquals(200, post("/jxedit.updatePersonalizationContentOutContext.do", new JSONObject().put("personalization",
                reordered).put("publish", true).put("withWorkflow", false).toString(), "application/json").statusCode());
        String first = null;
        // Polls live up to 50 times at 100 ms until the wrapper's first child is named other, the
        // imported node.
        for (int i = 0; i < 50 && !"other".equals(first); i++) {
            Thread.sleep(100);
            first = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                    session.getNode("/sites/jxedit/home/news/wemperso-item").getNodes().nextNode().getName());
        }
        assertEquals("other", first);

        // once the control variant is removed, the remaining one is the control
        JSONObject personalization = new JSONObject().put("id", experience).put("displayableName", "News item")
                .put("isActive", true).put("displayStrategy", "matching-first").put("isJavaScriptRendering", false).put("deletedVariants",
                        new JSONArray().put(new JSONObject().put("id", ITEM)).toString()).put("variants", new JSONArray()
                        .put(new JSONObject().put("id", OTHER).put("isFallback", false).put("tab", "no-condition")
                                .put("filters", "[]")).toString());
        // This payload keeps only the other node, still marked not fallback, lists the item under
        // deletedVariants and does not publish.
        assertEquals(200, post("/jxedit.updatePersonalizationContentOutContext.do", new JSONObject().put("personalization",
                personalization).put("publish", false).put("withWorkflow", false).toString(), "application/json").statusCode());
        JSONObject fallback = null;
        // Polls the editor until its first variant reports isFallback; that variant must then be
        // the other node.
        for (int i = 0; i < 50 && (fallback == null || !fallback.getBoolean("isFallback")); i++) {
            Thread.sleep(100);
            fallback = new JSONObject(post("/jxedit.initializePersonalizationEditor.do", new JSONObject().put("id", experience)
                    .toString(), "application/json").body()).getJSONObject("personalization").getJSONArray("variants").getJSONObject(0);
        }
        assertEquals(OTHER, fallback.getString("id"));
        assertTrue(fallback.getBoolean("isFallback"));

        // removing the experience puts its control variant back in its place, and the list is no experience container
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            // Written and saved only in live; the final check expects it to survive the removal.
            session.getNode("/sites/jxedit/home/news").addNode("comment", "nt:unstructured"); // made in live
            session.save();
            return null;
        });
        assertEquals(200, post("/jxedit.removeExperience.do", "id=" + experience, "application/x-www-form-urlencoded").statusCode());
        // The other node, as the remaining control, ends up directly in the list under its own
        // name.
        assertEquals("/sites/jxedit/home/news/other", node(OTHER).getString("path"));
        assertFalse(node(LIST).getJSONArray("nodeTypes").toString().contains("wemmix:parentContainer"));
        // the list, published again, loses the experience in live too: the variant moves, what live made stays
        assertEquals("[comment, other]", JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            List<String> names = new ArrayList<>();
            for (NodeIterator nodes = session.getNode("/sites/jxedit/home/news").getNodes(); nodes.hasNext();) {
                names.add(nodes.nextNode().getName());
            }
            // Sorted so the check does not depend on child order. The item no longer appears, and
            // the node made in live is kept.
            Collections.sort(names);
            return names.toString();
        }));
    }

    @Test
    void aTopLevelListIsNotWrappedAndTheEditorIsToldWhy() throws Exception {
        // The refusal is read from the messageDisplay object of the action's JSON answer.
        JSONObject message = new JSONObject(post("/jxedit/home/news.addOptimizationTest.do", "", "text/plain").body())
                .getJSONObject("messageDisplay");
        assertEquals("A top-level list or a reference to an experience container cannot be A/B tested", message.getString("text"));
        // The list must be left without the experience container mixin.
        assertFalse(node(LIST).getJSONArray("nodeTypes").toString().contains("wemmix:parentContainer"));
    }

    /** The identifier of the experience at the path, from its view. */
    private static String id(String path) throws Exception {
        String view = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path + ".html")).header("Authorization", auth).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // 9 is the length of data-id=", so the value starts right after it and ends at the next
        // quote. For data-id="x1" the result is x1.
        return view.substring(view.indexOf("data-id=\"") + 9, view.indexOf("\"", view.indexOf("data-id=\"") + 9));
    }
}
