/* Stand-in of the platform: the publication details handed to a publication workflow. */
package org.selveno.ajax.gwt.client.widget.publication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.selveno.services.content.PublicationInfo;

public class PublicationWorkflow implements Serializable {

    private final List<PublicationInfo> publicationInfos;

    public PublicationWorkflow(List<? extends PublicationInfo> publicationInfos) {
        this.publicationInfos = new ArrayList<>(publicationInfos);
    }

    public List<PublicationInfo> getPublicationInfos() {
        return publicationInfos;
    }
}
