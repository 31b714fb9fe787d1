/*
 * Maps a Kibana mount point between a JCR node and a plain object. The node constructor reads the
 * node name, its identifier, and the url, username and password string properties.
 * getOrCreateMountPoint writes an object's values back under /mounts, reusing the child named by
 * the system name or adding one of the mount node type. Both directions use the same property
 * keys, so values written by one are the ones the other reads.
 */
package org.selveno.modules.kibana.dashboard.provider.impl.edp;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information about a Kibana mountpoint.
 */
public class KibanaMountPoint {

    /**
     * Node type given only to newly added mount nodes; an existing node is reused without checking
     * its type.
     */
    public static final String NODETYPE = "kibanant:mountPoint";
    public static final String NODETYPE_PROPERTY_URL = "url";
    private static final Logger LOGGER = LoggerFactory.getLogger(KibanaMountPoint.class);
    private static final String NODETYPE_PROPERTY_USERNAME = "username";
    private static final String NODETYPE_PROPERTY_PASSWORD = "password";
    /**
     * Stays null unless read from a node or set explicitly; getOrCreateMountPoint neither reads
     * nor updates it.
     */
    private String id;
    private String systemname;
    private String url;
    private String username;
    private String password;

    /**
     * Empty Default-Constructor with default values.
     */
    public KibanaMountPoint() {
        systemname = "kibana";
        username = "elastic";
        password = "password";
    }

    /**
     * Get the mountpoint from the jcr node.
     *
     * @param mountNode the node with the information
     */
    public KibanaMountPoint(JCRNodeWrapper mountNode)  {
        // The node name becomes the system name, which getOrCreateMountPoint uses as the child
        // name under /mounts.
        this.systemname = mountNode.getName();
        try {
            this.id = mountNode.getIdentifier();
        } catch (RepositoryException e) {
            // A missing identifier only logs a warning, and the url and credentials are still
            // read.
            LOGGER.warn("Mountpoint has no ID.", e);
            this.id = null;
        }
        this.url = mountNode.getPropertyAsString(NODETYPE_PROPERTY_URL);
        this.username = mountNode.getPropertyAsString(NODETYPE_PROPERTY_USERNAME);
        this.password = mountNode.getPropertyAsString(NODETYPE_PROPERTY_PASSWORD);
    }

    /**
     * Get or create a mount point in the JCR and store its settings.
     * @param mountPoint mountPoint for KIBANA to save.
     *
     * @throws RepositoryException on JCR error
     */
    public static void getOrCreateMountPoint(KibanaMountPoint mountPoint) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // This parent path is not created here: when no child exists, getNode is called on it
            // directly, so it must already exist.
            final String systemMountPath = "/".concat("mounts");
            JCRNodeWrapper storeNode;
            // Example: system name "kibana" looks up /mounts/kibana; an existing node there keeps
            // its identity and only has its three properties overwritten.
            if (session.nodeExists(systemMountPath.concat("/").concat(mountPoint.getSystemname()))) {
                storeNode = session.getNode(systemMountPath.concat("/").concat(mountPoint.getSystemname()));
            }
            else {
                storeNode = session.getNode(systemMountPath).addNode(mountPoint.getSystemname(), NODETYPE);
            }

            storeNode.setProperty(NODETYPE_PROPERTY_URL, mountPoint.getUrl());
            storeNode.setProperty(NODETYPE_PROPERTY_USERNAME, mountPoint.getUsername());
            storeNode.setProperty(NODETYPE_PROPERTY_PASSWORD, mountPoint.getPassword());
            // Saving inside the system-session callback persists the changes; the node returned
            // from the callback is discarded by this method.
            storeNode.saveSession();
            return storeNode;
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSystemname() {
        return systemname;
    }

    public void setSystemname(String systemname) {
        this.systemname = systemname;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
