// Runs the DAM connector's public calls against the DAM stand-in (README, 001_org): log in, search, cache the answer.
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.selveno.modules.external.dalim.DalimCacher;
import org.selveno.modules.external.dalim.communication.DalimSession;
import org.selveno.services.cache.ehcache.EhCacheProvider;

var dam = new DalimSession("dalim", "dalim1234", System.getProperty("dalim.url", "http://127.0.0.1:8091"));
dam.initHttpClient();
dam.getConnexionCookie();
var answer = EntityUtils.toString(dam.dalimAPICall("[{\"id\": \"1\", \"method\": \"file.search\", \"params\": {\"query\": \"poster\"}}]").getEntity());
System.out.println("search answer: " + answer);
var cacher = new DalimCacher();
cacher.setBigEhCacheProvider(new EhCacheProvider());
cacher.start();
cacher.cacheLastSearchResult(new JSONArray(answer).getJSONObject(0), "poster");
System.out.println("cached for 180 s: " + cacher.getLastSearchResultCacheEntry("poster"));
/exit
