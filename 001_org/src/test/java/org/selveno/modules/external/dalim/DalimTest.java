/*
 * Starts one DAM server on a free port for the whole class, with one user and a store of one
 * folder and three files. Sessions log in through DalimSession, always in the order
 * initHttpClient, getConnexionCookie, then dalimAPICall. The tests cover a search in the login
 * session, the renewal of a lapsed session, the exceptions thrown after a refused login or once
 * the server is gone, and the DalimCacher's search cache from start() to stop().
 */
package org.selveno.modules.external.dalim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.jcr.PathNotFoundException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.external.dalim.communication.DalimSession;
import org.selveno.services.cache.ehcache.EhCacheProvider;
import org.selveno.stubs.dalim.DalimServer;

/** The DAM calls and the search cache, run as the connector runs them, against the DAM stand-in. */
class DalimTest {

    /**
     * A single call wrapped in an array; its query "poster" matches beach-poster.jpg and
     * ski-POSTER.tif, so the match ignores case, and it matches neither the folder nor banner.png.
     */
    private static final String SEARCH = "[{\"id\": \"2\", \"method\": \"file.search\", \"params\": {\"query\": \"poster\"}}]";
    private static DalimServer dam;
    private static String url;

    @BeforeAll
    static void startDam() throws Exception {
        JSONArray store = new JSONArray("[{\"id\": \"1\", \"path\": \"/Summer\", \"folder\": true},"
                + "{\"id\": \"2\", \"path\": \"/Summer/beach-poster.jpg\"}, {\"id\": \"3\", \"path\": \"/Summer/banner.png\"},"
                + "{\"id\": \"4\", \"path\": \"/ski-POSTER.tif\"}]");
        // Port 0 lets the server take a free port, which getPort() reads back for the URL the
        // sessions use.
        dam = DalimServer.start(0, "dalim", "secret", 1, store);
        url = "http://127.0.0.1:" + dam.getPort();
    }

    @AfterAll
    static void stopDam() {
        dam.stop();
    }

    private static DalimSession loggedIn(String password) throws Exception {
        DalimSession session = new DalimSession("dalim", password, url);
        session.initHttpClient();
        session.getConnexionCookie();
        return session;
    }

    private static JSONObject call(DalimSession session, String methods) throws Exception {
        HttpResponse response = session.dalimAPICall(methods);
        // Each body is a JSON array with one answer per call sent; the tests send one call, so the
        // first answer is the one asked for.
        return new JSONArray(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)).getJSONObject(0);
    }

    @Test
    void searchRunsInTheLoginSession() throws Exception {
        DalimSession session = loggedIn("secret");
        assertEquals(1, session.getCookiesSize());
        JSONArray files = call(session, SEARCH).getJSONArray("result");
        assertEquals(2, files.length());
        assertEquals("/Summer/beach-poster.jpg", files.getJSONObject(0).getString("path"));
        // The second match is the file at the store's root, and its name is the last segment of
        // its path.
        assertEquals("ski-POSTER.tif", files.getJSONObject(1).getString("name"));
    }

    @Test
    void aLostSessionIsRenewedAndTheCallRetriedOnce() throws Exception {
        DalimSession session = loggedIn("secret");
        String first = session.getDalimCookie().getValue();
        // After 1.5 s of idleness the test expects file.get to succeed and the cookie value to
        // change, so the lapsed session is renewed and the call retried.
        Thread.sleep(1500);
        assertEquals("/Summer/banner.png", call(session, "[{\"id\": \"1\", \"method\": \"file.get\", "
                + "\"params\": {\"id\": \"3\"}}]").getJSONObject("result").getString("path"));
        assertNotEquals(first, session.getDalimCookie().getValue());
    }

    @Test
    void callsFailWhenTheLoginIsRefusedOrTheServerIsGone() throws Exception {
        DalimSession refused = loggedIn("wrong");
        // A refused login leaves no cookie, and any later call throws PathNotFoundException
        // instead of returning a response.
        assertEquals(0, refused.getCookiesSize());
        assertThrows(PathNotFoundException.class, () -> refused.dalimAPICall(SEARCH));

        DalimServer other = DalimServer.start(0, "dalim", "secret", 60, new JSONArray());
        DalimSession session = new DalimSession("dalim", "secret", "http://127.0.0.1:" + other.getPort());
        session.initHttpClient();
        session.getConnexionCookie();
        // Stopped after a successful login, so the failure that follows comes from the unreachable
        // server, not from the credentials.
        other.stop();
        assertThrows(PathNotFoundException.class, () -> session.dalimAPICall(SEARCH));
    }

    @Test
    void searchAnswersAreCachedUntilStop() throws Exception {
        DalimCacher cacher = new DalimCacher();
        EhCacheProvider provider = new EhCacheProvider();
        cacher.setBigEhCacheProvider(provider);
        cacher.start();
        // start() creates the search cache in the given provider with a time to live of 180
        // seconds.
        assertEquals(180, provider.getCacheManager().getCache("DalimSearchResultCache").getCacheConfiguration()
                .getTimeToLiveSeconds());
        // Entries are keyed by the query text: "poster" finds the stored answer, while "banner"
        // was never stored and gives null.
        cacher.cacheLastSearchResult(call(loggedIn("secret"), SEARCH), "poster");
        assertEquals(2, cacher.getLastSearchResultCacheEntry("poster").getJSONArray("result").length());
        assertNull(cacher.getLastSearchResultCacheEntry("banner"));
        cacher.stop();
        // stop() removes the cache from the provider's manager.
        assertNull(provider.getCacheManager().getCache("DalimSearchResultCache"));
    }
}
