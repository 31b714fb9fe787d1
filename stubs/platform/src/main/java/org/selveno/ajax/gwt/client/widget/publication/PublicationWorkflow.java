/* Stand-in of the platform: the publication details handed to a publication workflow. */
package org.selveno.ajax.gwt.client.widget.publication;

import java.util.List;

import org.selveno.ajax.gwt.client.data.publication.GWTSelvenoPublicationInfo;

public class PublicationWorkflow {

    private final List<GWTSelvenoPublicationInfo> publicationInfos;

    public PublicationWorkflow(List<GWTSelvenoPublicationInfo> publicationInfos) {
        this.publicationInfos = publicationInfos;
    }

    public List<GWTSelvenoPublicationInfo> getPublicationInfos() {
        return publicationInfos;
    }
}
