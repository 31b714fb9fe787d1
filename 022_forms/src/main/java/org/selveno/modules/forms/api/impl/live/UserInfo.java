/*
 * Returns the live-session user's name, local path, root flag and j:email property as a JSON
 * string with status 200; guests get their own entry like any other user.
 */
package org.selveno.modules.forms.api.impl.live;

import javax.jcr.RepositoryException;
import javax.ws.rs.core.Response;

import org.selveno.modules.forms.api.impl.AbstractResource;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfo extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(UserInfo.class);

    public UserInfo(JCRTemplate jcrTemplate) {
        super(jcrTemplate, logger);
    }

    public Response userInfo(String language) throws RepositoryException, JSONException {
        JCRSessionWrapper session = getLiveSession(language);
        SelvenoUser user = session.getUser();
        JSONObject obj = new JSONObject();
        obj.put("name", user.getName());
        obj.put("path", user.getLocalPath());
        obj.put("isRoot", user.isRoot());
        // When the property value is null, org.json's put leaves the "email" key out of the
        // response.
        obj.put("email", user.getProperty("j:email"));
        return Response.status(Response.Status.OK).entity(obj.toString()).build();
    }
}
