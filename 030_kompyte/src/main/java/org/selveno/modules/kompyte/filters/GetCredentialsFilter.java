/*
 * A render filter that exposes a site's stored credentials to templates. For resources whose
 * template name contains the settings name, it reads `directLoginId` and `userId` from
 * `/sites/<siteKey>/kompyte` in a system session. It puts them, with a signed direct-access URL,
 * into request attributes. The signature key is a static field set through an instance setter. It
 * is shared by every instance and read by the static `getURL`, which the save action also calls.
 */
package org.selveno.modules.kompyte.filters;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class GetCredentialsFilter extends AbstractFilter implements InitializingBean {
    /**
     * logger
     */
    private static final transient Logger logger = LoggerFactory.getLogger(GetCredentialsFilter.class);

    /**
     * The field is static so that the static `getURL` can read it. A call to `setSignatureKey` on
     * any instance changes the key used by all callers.
     */
    private static String signatureKey;

    public String getSignatureKey() {
        return signatureKey;
    }

    public void setSignatureKey(String signatureKey) {
        GetCredentialsFilter.signatureKey = signatureKey;
    }

    private JCRTemplate jcrTemplate;

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        JCRSessionWrapper jcrSession = renderContext.getMainResource().getNode().getSession();
        final String siteKey = renderContext.getSite().getSiteKey();
        final String SETTINGS_NODE_NAME = "kompyte";
        // Only resources whose template name contains this substring trigger the lookup; all
        // others pass through with no request attributes added.
        if (resource.getTemplate().contains("kompyte")) {
            Map<String, String> attr = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Map<String, String>>() {
                @Override
                public Map<String, String> doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRNodeWrapper settingsNode = null;
                    try {
                        Map<String, String> attributes = new HashMap<String, String>();
                        // If either the node or one of the two properties is missing, JCR throws
                        // `PathNotFoundException`. The callback then returns null and no
                        // attributes are set.
                        settingsNode = session.getNode("/sites/" + siteKey + "/" + SETTINGS_NODE_NAME);
                        String login = settingsNode.getProperty("directLoginId").getString();
                        String userId = settingsNode.getProperty("userId").getString();
                        attributes.put("kompytedirectLogin", login);
                        attributes.put("kompyteUserId", userId);
                        return attributes;
                    } catch (PathNotFoundException e) {
                        return null;
                    }
                }
            });
            // `isNotEmpty` treats the null from the missing-node case the same as an empty map.
            if (MapUtils.isNotEmpty(attr)) {
                HttpServletRequest request = renderContext.getRequest();
                request.setAttribute("kompyteURL", getURL(attr.get("kompyteUserId"), attr.get("kompytedirectLogin"), new Date().getTime()));
                // The map key `kompytedirectLogin` is exposed under the request attribute name
                // `kompyteDirectLogin`, with a capital D. Templates must use the attribute
                // spelling.
                request.setAttribute("kompyteDirectLogin", attr.get("kompytedirectLogin"));
                request.setAttribute("kompyteUserId", attr.get("kompyteUserId"));
            }
        }
        // Returns null in every case; the filter's only effect is the request attributes set
        // above.
        return null;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    // Builds the direct-access link, signed with the MD5 hex of login, timestamp and signature key
    public static String getURL(String userId, String directLoginID, long timeStamp) throws NoSuchAlgorithmException {
        // `MessageDigest.getInstance` throws `NoSuchAlgorithmException` if MD5 is unavailable,
        // which propagates to both the filter and the save action.
        MessageDigest digester = MessageDigest.getInstance("MD5");
        // The signed string joins login, timestamp and key with `::`. For example, login `abc` at
        // time `1000` gives `abc::1000::` followed by the key; `userId` is not part of it.
        String connectionString = directLoginID + "::" + timeStamp + "::" + signatureKey;
        // `getBytes()` uses the JVM's default charset, so logins with non-ASCII characters can
        // hash differently on servers with different default encodings.
        digester.update(connectionString.getBytes(), 0, connectionString.getBytes().length);
        byte[] mdbytes = digester.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++) {
            // Each byte is masked to 0–255, then 0x100 is added to force three hex digits, and the
            // first digit is dropped. For example, 0x0a becomes 266, which is `10a`, which becomes
            // `0a`. The 16-byte digest therefore yields 32 lowercase hex characters.
            sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        // The path order is login, `userId`, timestamp, then the hash, so the timestamp in the
        // link is the same value that was signed.
        return "https://my.kompyte.com/v1/access/direct/" + directLoginID + "/" + userId + "/" + timeStamp + "/" + sb.toString();
    }
}
