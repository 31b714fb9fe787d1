/* Stand-in of the platform: one node's publication state, as the edit UI receives it. */
package org.selveno.ajax.gwt.client.data.publication;

import java.util.List;

import org.selveno.services.content.PublicationInfo;

public class GWTSelvenoPublicationInfo extends PublicationInfo {

    private static final long serialVersionUID = 1L;

    private final int status;

    public GWTSelvenoPublicationInfo(String uuid, int status) {
        super(uuid, List.of(uuid));
        this.status = status;
    }

    public String getUuid() {
        return getRootUuid();
    }

    public int getStatus() {
        return status;
    }
}
