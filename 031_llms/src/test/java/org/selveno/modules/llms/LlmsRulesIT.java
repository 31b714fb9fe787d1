package org.selveno.modules.llms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.llms.LlmsIT.GENERATE;
import static org.selveno.modules.llms.LlmsIT.graphql;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the files rest on: which pages are listed, in which sections, and what the settings may change. */
class LlmsRulesIT {

    private static final String SITE = "<rules xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
            + " jcr:primaryType='jnt:virtualsite' jcr:title='Rules' j:languages='en' j:defaultLanguage='en'>"
            + "<home jcr:primaryType='jnt:page' jcr:title='Start' j:isHomePage='true'>" + en()
            + "<flat jcr:primaryType='jnt:page' jcr:title='Flat'>" + en() + "</flat>"
            + "<branch jcr:primaryType='jnt:page' jcr:title='Branch'>" + en()
            + "<leaf jcr:primaryType='jnt:page' jcr:title='Leaf'>" + en() + "</leaf>"
            + "<article jcr:primaryType='nt:unstructured' jcr:mixinTypes='jmix:mainResource' jcr:title='Article'/>"
            + "</branch>"
            + "<menu jcr:primaryType='jnt:navMenuText' jcr:title='Menu'>"
            + "<grouped jcr:primaryType='jnt:page' jcr:title='Grouped'>" + en() + "</grouped></menu>"
            + "<hidden jcr:primaryType='jnt:page' jcr:title='Hidden' j:hideFromNavigationMenu='true'>" + en() + "</hidden>"
            + "<french jcr:primaryType='jnt:page' jcr:title='French only'>"
            + "<j:translation_fr jcr:primaryType='nt:unstructured'/></french>"
            + "<invalid jcr:primaryType='jnt:page' jcr:title='Invalid' j:invalidLanguages='en'>" + en() + "</invalid>"
            + "</home>"
            + "<other jcr:primaryType='jnt:page' jcr:title='Other'>" + en() + "</other>"
            + "</rules>";
    private static final String URL = "https://acme.example/cms/render/live/en/sites/rules";

    private static String en() {
        return "<j:translation_en jcr:primaryType='nt:unstructured'/>";
    }

    @BeforeAll
    static void site() throws Exception {
        LlmsIT.site();
        LlmsIT.importSite("rules", SITE);
    }

    private static JSONObject generate(boolean full) throws Exception {
        JSONObject llms = graphql("{ llms { " + GENERATE.formatted("rules", full) + " { content pages truncated cutBy } } }");
        assertFalse(llms.has("error"), llms.toString());
        return llms.getJSONObject("generate");
    }

    @Test
    void queriesDescribeTheSectionsRulesSettingsAndStatus() throws Exception {
        JSONObject llms = graphql("{ llms { sections(siteKey: \"rules\") { path title hasFiles }"
                + " rules(siteKey: \"rules\") { excludedTypes includedTypes maxPages maxDepth maxMainResources }"
                + " status(siteKey: \"rules\") { llms { served } } settings(siteKey: \"rules\") { key inherited } } }");
        JSONObject section = llms.getJSONArray("sections").getJSONObject(0);
        assertEquals(1, llms.getJSONArray("sections").length());
        assertEquals("/sites/rules/home/branch", section.getString("path"));
        assertEquals("Branch", section.getString("title"));
        assertFalse(section.getBoolean("hasFiles"));
        JSONObject rules = llms.getJSONObject("rules");
        // The default excluded types belong to modules this platform lacks, so none is in force.
        assertEquals("[]", rules.getJSONArray("excludedTypes").toString());
        assertEquals(200, rules.getInt("maxPages"));
        assertEquals(10, rules.getInt("maxDepth"));
        assertEquals(100, rules.getInt("maxMainResources"));
        assertFalse(llms.getJSONObject("status").getJSONObject("llms").getBoolean("served"));
        JSONObject first = llms.getJSONArray("settings").getJSONObject(0);
        assertEquals("maxPages", first.getString("key"));
        assertEquals("200", first.getString("inherited"));
    }

    @Test
    void listingFollowsTheMenuTreeAndLeavesOutWhatIsNotListed() throws Exception {
        assertEquals("# Rules\n"
                + "\n## Start\n\n- [Start](" + URL + "/home.html)\n- [Flat](" + URL + "/home/flat.html)\n"
                + "- [Grouped](" + URL + "/home/menu/grouped.html)\n"
                + "\n## Branch\n\n- [Branch](" + URL + "/home/branch.html)\n- [Leaf](" + URL + "/home/branch/leaf.html)\n"
                + "\n## Other\n\n- [Other](" + URL + "/other.html)\n"
                + "\n## Branch\n\n- [Article](" + URL + "/home/branch/article.html)\n",
                generate(false).getString("content"));
    }

    @Test
    void fullFileHoldsEveryListedPageUnderItsSource() throws Exception {
        JSONObject full = generate(true);
        assertEquals(7, full.getInt("pages"));
        for (String page : new String[] {"Start", "Flat", "Grouped", "Branch", "Leaf", "Other", "Article"}) {
            assertTrue(full.getString("content").contains("\n---\n\n# " + page + "\n\nSource: " + URL + "/"),
                    full.getString("content"));
        }
    }

    @Test
    void pageLimitCutsTheListingNearestTheHomeFirst() throws Exception {
        LlmsIT.setting("rules", "maxPages", "2");
        try {
            JSONObject cut = generate(false);
            assertTrue(cut.getBoolean("truncated"));
            assertEquals("pages", cut.getString("cutBy"));
            assertTrue(cut.getString("content").contains("- [Other]"), cut.getString("content"));
            assertFalse(cut.getString("content").contains("- [Flat]"), cut.getString("content"));
        } finally {
            LlmsIT.setting("rules", "maxPages", "");
        }
        assertFalse(generate(false).getBoolean("truncated"));
    }

    @Test
    void refusedSettingsComeBackWithTheirReasonAndNothingIsWritten() throws Exception {
        JSONArray answer = LlmsIT.saveSettings("rules", "[\"maxPages\", \"maxDepth\", \"keepImages\", \"includedNodeTypes\"]",
                "[\"lots\", \"11\", \"yes\", \"jmix:llmsListed, foo:bar\"]");
        Map<String, String> refused = new HashMap<>();
        for (int i = 0; i < answer.length(); i++) {
            JSONObject setting = answer.getJSONObject(i);
            refused.put(setting.getString("key"), setting.optString("error") + " " + setting.optString("detail"));
        }
        assertEquals("number ", refused.get("maxPages"));
        assertEquals("range ", refused.get("maxDepth"));
        assertEquals("flag ", refused.get("keepImages"));
        assertEquals("types foo:bar", refused.get("includedNodeTypes"));
        assertEquals(" ", refused.get("maxMainResources"));
        assertFalse(graphql("{ llms { settings(siteKey: \"rules\") { value } } }").toString().contains("lots"));
        assertEquals("Unknown setting", graphql("mutation { llms { saveSettings(siteKey: \"rules\", keys: [\"colour\"],"
                + " values: [\"red\"]) { key } } }").getString("error"));
    }
}
