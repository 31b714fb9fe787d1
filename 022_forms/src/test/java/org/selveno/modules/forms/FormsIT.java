package org.selveno.modules.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

/** The forms API on the host: the builder's jobs, the live form and its submission. */
class FormsIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String API = "/modules/forms-core/forms";
    private static String base;

    @BeforeAll
    static void host() throws Exception {
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        for (String site : new String[] {"formsite", "othersite"}) {
            send("POST", "/cms/render/default/en/sites.import.do", "<" + site
                    + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                    + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:defaultLanguage='en'"
                    + " j:installedModules='forms-core'/>", 200);
            send("POST", "/cms/render/default/en/sites/" + site + ".publish.do", "", 200);
        }
    }

    static HttpResponse<String> send(String method, String path, String body, int status) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("root:"
                        + SelvenoHost.shared().getSetting("root.password")).getBytes(StandardCharsets.UTF_8)));
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response.body());
        return response;
    }

    static String siteId(String site) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/" + site).getIdentifier());
    }

    static JSONObject field(String name, String label, String nodeType) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", nodeType)
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text")
                .put("wizard", "text").put("layoutUUID", name + "-layout")
                .put("definitionOptionsTranslatable", new JSONArray().put("label")).put("definitionOptions", new JSONArray())
                .put("label", label);
    }

    @Test
    void answersPing() throws Exception {
        assertTrue(send("GET", API + "/test", "", 200).body().contains("Hello from FFAPI"));
    }

    @Test
    void createsSavesAndLoadsAForm() throws Exception {
        JSONObject form = new JSONObject().put("formName", "Contact").put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition"))
                        .put(field("email", "Email", "fcnt:emailDefinition")))));
        JSONObject created = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body());
        assertEquals(2, created.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        created.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").put(field("message", "Message",
                "fcnt:textareaDefinition"));
        String id = created.getString("jcrId");
        JSONObject saved = new JSONObject(send("PUT", API + "/builder/form/" + id + "/en", created.toString(), 200).body());
        assertEquals(3, saved.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        JSONObject loaded = new JSONObject(send("GET", API + "/builder/form/" + id + "/en", "", 200).body());
        assertEquals("Message", loaded.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs")
                .getJSONObject(2).getString("label"));
    }
}
