package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;

/** What a user gets on the host: the licence is refused, so the admin GraphQL answers the refusal. */
class LicenceRefusalIT {

    @Test
    void adminQueriesAndMutationsAnswerTheLicenceRefusal() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        for (String query : new String[] {"{ admin { search { listSites { connectionId } } } }",
                "mutation { admin { search { addSite(siteKey: \"mysite\") } } }"}) {
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + host.getPort() + "/modules/graphql")).header("Authorization", auth)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("query", query).toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            String message = new JSONObject(answer.body()).getJSONArray("errors").getJSONObject(0).getString("message");
            assertTrue(message.contains("not authorized by your license"), message);
        }
    }
}
