/* Stand-in of the platform: a user, stored as /users/<name>. */
package org.selveno.services.usermanager;

import java.io.Serializable;
import java.security.Principal;
import java.util.Properties;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRTemplate;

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

    /** A property of the user's node, or null. */
    public String getProperty(String name) {
        return getProperties().getProperty(name);
    }

    /** The string properties of the user's node. */
    public Properties getProperties() {
        Properties properties = new Properties();
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
                if (session.nodeExists(getLocalPath())) {
                    for (PropertyIterator it = session.getNode(getLocalPath()).getProperties(); it.hasNext(); ) {
                        Property property = it.nextProperty();
                        if (!property.isMultiple()) {
                            properties.setProperty(property.getName(), property.getString());
                        }
                    }
                }
                return null;
            });
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
