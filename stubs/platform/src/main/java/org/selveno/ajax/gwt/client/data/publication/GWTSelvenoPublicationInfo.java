/* Stand-in of the platform: one node's publication state, as the edit UI receives it. */
package org.selveno.ajax.gwt.client.data.publication;

public class GWTSelvenoPublicationInfo {

    private final String uuid;
    private final int status;

    public GWTSelvenoPublicationInfo(String uuid, int status) {
        this.uuid = uuid;
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public int getStatus() {
        return status;
    }
}
