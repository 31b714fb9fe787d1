package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.documents;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.es;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.system;
import static org.selveno.modules.augmentedsearch.BehindTheLicenceCheck.waitUntil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Site indexation from behind the licence check: addSite, then startIndex (the ReindexJob of the site) fills the
 * indices; the content listener then keeps them up to date.
 */
class IndexingIT {

    private static final String SITE = "<acme xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
            + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:inactiveLiveLanguages=''>"
            + "<home jcr:primaryType='jnt:page' jcr:title='Home' j:isHomePage='true'><intro jcr:primaryType='jnt:bigText' text='Welcome to our elastic universe'/></home>"
            + "<news jcr:primaryType='jnt:page' jcr:title='Company news'><results jcr:primaryType='jnt:bigText' text='Quarterly results are excellent'/></news>"
            + "<about jcr:primaryType='jnt:page' jcr:title='About us'><team jcr:primaryType='jnt:bigText' text='Our team'/></about></acme>";

    @Test
    void addSiteThenStartIndexFillsTheIndicesAndEditsReachThem() throws Exception {
        BehindTheLicenceCheck.start();
        BehindTheLicenceCheck.importSite(SITE);
        BehindTheLicenceCheck.addSite("acme");
        BehindTheLicenceCheck.esService().reIndexUsingJob("acme", null, false);
        waitUntil("the pages and their content indexed", () -> documents("en", "acme").getJSONObject("hits")
                .getJSONObject("total").getInt("value") == 3 && page("/sites/acme/news").has("jgql:nodes")
                && page("/sites/acme/about").has("jgql:nodes"));

        // indices <prefix>__<language|file>__<timestamp>, read and written through their aliases
        JSONObject aliases = es("GET", "/_alias/selveno__*", null);
        assertEquals(2, aliases.length(), aliases.toString());
        for (String index : aliases.keySet()) {
            assertTrue(index.matches("selveno__(en|file)__\\d+"), index);
            String kind = index.split("__")[1];
            assertEquals(Set.of("selveno__" + kind + "__read", "selveno__" + kind + "__write"),
                    aliases.getJSONObject(index).getJSONObject("aliases").keySet());
        }
        JSONObject news = page("/sites/acme/news");
        assertEquals("Company news", news.getString("jgql:title"));
        assertEquals("default", news.getString("jgql:workspace"));
        assertTrue(news.getJSONArray("jgql:nodes").getJSONObject(0).getString("jgql:all").contains("Quarterly results are excellent"));
        // what the repository maintains (the identifier) and a boolean (the home page flag) stay out of the text
        String results = system(session -> session.getNode("/sites/acme/news/results").getIdentifier());
        assertFalse(news.getJSONArray("jgql:nodes").getJSONObject(0).getString("jgql:all").contains(results));
        assertFalse(page("/sites/acme/home").optString("jgql:all").contains("true"));

        // editing a page's content updates its document
        system(session -> {
            session.getNode("/sites/acme/news/results").setProperty("text", "Quarterly results are disappointing");
            session.save();
            return null;
        });
        waitUntil("the edit indexed", () -> text("/sites/acme/news").contains("disappointing"));

        // pages whose names are rotated in one save are found at their new paths
        system(session -> {
            session.move("/sites/acme/home", "/sites/acme/tmp");
            session.move("/sites/acme/about", "/sites/acme/home");
            session.move("/sites/acme/news", "/sites/acme/about");
            session.move("/sites/acme/tmp", "/sites/acme/news");
            session.save();
            return null;
        });
        waitUntil("the rotation indexed", () -> text("/sites/acme/home").contains("Our team")
                && text("/sites/acme/about").contains("disappointing") && text("/sites/acme/news").contains("Welcome")
                && page("/sites/acme/tmp") == null);

        // a moved page is found at its new path
        system(session -> {
            session.move("/sites/acme/about", "/sites/acme/home/about");
            session.save();
            return null;
        });
        waitUntil("the move indexed", () -> page("/sites/acme/home/about") != null && page("/sites/acme/about") == null);

        // a deleted page leaves the index
        system(session -> {
            session.getNode("/sites/acme/news").remove();
            session.save();
            return null;
        });
        waitUntil("the deletion indexed", () -> page("/sites/acme/news") == null);

        // a page marked to skip indexation, without a skip mode, leaves the index with its subtree
        system(session -> {
            session.getNode("/sites/acme/home").addMixin("jmix:skipESIndexation");
            session.save();
            return null;
        });
        waitUntil("the skipped page removed", () -> page("/sites/acme/home") == null && page("/sites/acme/home/about") == null);
    }

    /** The text of the content of the page at the path in the English index, empty when it has none. */
    private static String text(String path) throws Exception {
        JSONObject page = page(path);
        return page == null || !page.has("jgql:nodes") ? ""
                : page.getJSONArray("jgql:nodes").getJSONObject(0).optString("jgql:all");
    }

    /** The document of the page at the path in the English index, or null. */
    private static JSONObject page(String path) throws Exception {
        JSONArray hits = documents("en", "acme").getJSONObject("hits").getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            JSONObject source = hits.getJSONObject(i).getJSONObject("_source");
            if (source.getString("jgql:nodePath").equals(path)) {
                return source;
            }
        }
        return null;
    }
}
