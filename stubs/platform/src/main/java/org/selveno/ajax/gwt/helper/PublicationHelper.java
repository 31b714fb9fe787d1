/* Stand-in of the platform: publication states of nodes for the edit UI. */
package org.selveno.ajax.gwt.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.ajax.gwt.client.data.publication.GWTSelvenoPublicationInfo;
import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRSessionWrapper;

public class PublicationHelper {

    private final ComplexPublicationService complexPublicationService = new ComplexPublicationService();

    public List<GWTSelvenoPublicationInfo> getFullPublicationInfos(List<String> uuids, Set<String> languages,
            JCRSessionWrapper session, boolean allSubTree, boolean checkForUnpublication) throws GWTSelvenoServiceException {
        List<GWTSelvenoPublicationInfo> infos = new ArrayList<>();
        try {
            for (String uuid : uuids) {
                infos.add(new GWTSelvenoPublicationInfo(uuid, complexPublicationService
                        .getAggregatedPublicationInfo(uuid, languages, false, allSubTree, session).getPublicationStatus()));
            }
        } catch (RepositoryException e) {
            throw new GWTSelvenoServiceException(e.getMessage());
        }
        return infos;
    }
}
