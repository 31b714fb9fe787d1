/* Stand-in of the platform: a user, stored as /users/<name>. */
package org.selveno.services.usermanager;

import java.io.Serializable;
import java.security.Principal;

public class SelvenoUser implements Principal, Serializable {

    private final String username;

    public SelvenoUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getName() {
        return username;
    }

    /** The key that names the user in jobs run on their behalf: the path of their node. */
    public String getUserKey() {
        return getLocalPath();
    }

    public boolean isRoot() {
        return "root".equals(username);
    }

    public String getLocalPath() {
        return "/users/" + username;
    }
}
