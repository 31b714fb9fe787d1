/*
 * Drools rule consequence: it takes the node carried by the added-node fact, looks up its
 * docmix:docspaceDocument parent and passes that document to the injected ReleaseDocumentService
 * for unlocking.
 */
package org.selveno.modules.docspace.lock;

import javax.jcr.RepositoryException;

import org.drools.core.spi.KnowledgeHelper;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.rules.AddedNodeFact;

public class ReleaseDocumentRuleService {

    private ReleaseDocumentService releaseDocumentService;

    public void unlock(AddedNodeFact nodeFact, KnowledgeHelper drools) throws RepositoryException {
        JCRNodeWrapper task = nodeFact.getNode();
        JCRNodeWrapper node = JCRContentUtils.getParentOfType(task, "docmix:docspaceDocument");
        // Nodes outside any docspace document are skipped, so the service is never called with
        // null.
        if (node != null) {
            releaseDocumentService.unlock(node);
        }
    }

    public void setReleaseDocumentService(ReleaseDocumentService releaseDocumentService) {
        this.releaseDocumentService = releaseDocumentService;
    }
}
