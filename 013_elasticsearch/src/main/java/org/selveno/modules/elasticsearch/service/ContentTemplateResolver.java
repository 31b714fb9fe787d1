/*
 * Caches, per site key, the names of all registered node types that are one of the indexed main
 * resource types, or extend one. The names are computed once with a system session and kept sorted
 * in a TreeSet. The computation does not use the key, so every site's entry holds the same set. A
 * flush clears every entry, and the next call recomputes.
 */
package org.selveno.modules.elasticsearch.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;

import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRTemplate;

/**
 * Resolves, per site, the node types that a search may show as main resources: the indexed main resource types
 * and the registered types that extend them. Kept per site until flushed (modules or configuration changed).
 */
public class ContentTemplateResolver {

    private final Map<String, Collection<String>> indexableMainResourceTypesPerSite = new ConcurrentHashMap<>();

    private ESService esService;

    public Collection<String> getDisplayableMainResourceNodeTypes(String siteKey) {
        // computeIfAbsent runs the computation at most once per key. If the computation throws,
        // nothing is stored and the next call tries again.
        return indexableMainResourceTypesPerSite.computeIfAbsent(siteKey, key -> {
            try {
                Set<String> mainResourceTypes = esService.getIndexedMainResourceNodeTypes();
                return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                    Set<String> types = new TreeSet<>();
                    for (NodeTypeIterator it = session.getWorkspace().getNodeTypeManager().getAllNodeTypes(); it.hasNext();) {
                        NodeType type = it.nextNodeType();
                        // isNodeType is true for the type itself and for its subtypes, so a type
                        // extending an indexed main resource type is listed too.
                        if (mainResourceTypes.stream().anyMatch(type::isNodeType)) {
                            types.add(type.getName());
                        }
                    }
                    return types;
                });
            } catch (RepositoryException | ESNotConfiguredException e) {
                // Both repository and configuration failures become unchecked, because the mapping
                // function cannot throw checked exceptions.
                throw new SelvenoRuntimeException(e);
            }
        });
    }

    public void flushIndexableMainResourceTypesPerSite() {
        // Clears every site at once; there is no per-site flush.
        indexableMainResourceTypesPerSite.clear();
    }

    public void setEsService(ESService esService) {
        this.esService = esService;
    }
}
