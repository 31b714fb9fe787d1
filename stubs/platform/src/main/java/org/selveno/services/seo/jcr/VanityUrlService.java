/* Stand-in of the platform: finds vanity URL mappings (jnt:vanityUrl nodes, j:url) in a workspace. */
package org.selveno.services.seo.jcr;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

import org.selveno.services.content.JCRTemplate;
import org.selveno.services.seo.VanityUrl;

public class VanityUrlService {

    /** The mappings of that URL, in the site when siteKey is not null, else in every site. */
    public List<VanityUrl> findExistingVanityUrls(String url, String siteKey, String workspace)
            throws RepositoryException {
        String root = siteKey == null ? "/sites/" : "/sites/" + siteKey + "/";
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session -> {
            Query query = session.getWorkspace().getQueryManager()
                    .createQuery("SELECT * FROM [jnt:vanityUrl] WHERE [j:url] = $url", Query.JCR_SQL2);
            query.bindValue("url", session.getValueFactory().createValue(url));
            List<VanityUrl> found = new ArrayList<>();
            for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext();) {
                Node node = nodes.nextNode();
                if (node.getPath().startsWith(root)) {
                    found.add(new VanityUrl(node.getPath(), url,
                            node.hasProperty("jcr:language") ? node.getProperty("jcr:language").getString() : null,
                            !node.hasProperty("j:active") || node.getProperty("j:active").getBoolean(),
                            node.hasProperty("j:file") && node.getProperty("j:file").getBoolean()));
                }
            }
            return found;
        });
    }
}
