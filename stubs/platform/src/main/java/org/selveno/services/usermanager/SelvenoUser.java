/* Stand-in of the platform: a user, stored as /users/<name>. */
package org.selveno.services.usermanager;

import java.security.Principal;

public class SelvenoUser implements Principal {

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

    /** The user's key: the path of the user node. */
    public String getUserKey() {
        return getLocalPath();
    }

    public String getLocalPath() {
        return "/users/" + username;
    }
}
