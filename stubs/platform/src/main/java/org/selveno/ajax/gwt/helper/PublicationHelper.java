/* Stand-in of the platform: the publication details of nodes, by language. */
package org.selveno.ajax.gwt.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.services.content.ComplexPublicationService;
import org.selveno.ajax.gwt.client.data.publication.GWTSelvenoPublicationInfo;
import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.PublicationInfo;

public class PublicationHelper {

    public Map<String, List<PublicationInfo>> getFullPublicationInfosByLanguage(List<String> uuids,
            Set<String> languages, JCRSessionWrapper session, boolean allSubTree) throws GWTSelvenoServiceException {
        Map<String, List<PublicationInfo>> infos = new HashMap<>();
        try {
            for (String language : languages) {
                List<PublicationInfo> list = new ArrayList<>();
                for (String uuid : uuids) {
                    list.addAll(JCRPublicationService.getInstance().getPublicationInfo(uuid, languages, false,
                            allSubTree, false, session.getWorkspace().getName(), "live"));
                }
                infos.put(language, list);
            }
        } catch (RepositoryException e) {
            throw new GWTSelvenoServiceException(e.getMessage());
        }
        return infos;
    }

    /** The publication state of each node, as the edit UI shows it. */
    public List<GWTSelvenoPublicationInfo> getFullPublicationInfos(List<String> uuids, Set<String> languages,
            JCRSessionWrapper session, boolean allSubTree, boolean checkForUnpublication) throws GWTSelvenoServiceException {
        List<GWTSelvenoPublicationInfo> infos = new ArrayList<>();
        try {
            for (String uuid : uuids) {
                infos.add(new GWTSelvenoPublicationInfo(uuid, new ComplexPublicationService()
                        .getAggregatedPublicationInfo(uuid, languages, false, allSubTree, session).getPublicationStatus()));
            }
        } catch (RepositoryException e) {
            throw new GWTSelvenoServiceException(e.getMessage());
        }
        return infos;
    }
}
