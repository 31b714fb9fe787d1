/*
 * Applies repository change events, carried in an exchange's "events" header, to every localized
 * copy that uses the PUSH_ON_CHANGE strategy. process opens a single system session and sends each
 * event to a handler chosen by its type. Event types other than the five handled are skipped. Each
 * handler finds the copies whose loc:source points at the affected master through LocalSiteUtils,
 * builds each copy's context, and passes the work to LocalSiteServiceImpl. All changes are saved
 * once, after every event in the batch has been handled.
 */
package org.selveno.modules.localsite.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.selveno.modules.localsite.UpdateStrategy;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;

public class LocalSiteSyncProcessor implements Processor {

    /**
     * Receives the add, remove, rename, update and ordering work for each matching copy.
     */
    LocalSiteServiceImpl service;

    public LocalSiteSyncProcessor(LocalSiteServiceImpl service) {
        this.service = service;
    }

    public void process(Exchange exchange) throws Exception {
        JCRLocalSiteEvents events = exchange.getIn().getHeader("events", JCRLocalSiteEvents.class);
        // If the header is missing or the list is empty, no session is opened and nothing is
        // saved.
        if (events != null && events.getEvents().size() > 0) {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                for (JCRLocalSiteEvents.JCRLocalSiteEvent event : events.getEvents()) {
                    if (event.getType() == JCRLocalSiteEvents.EventType.ADDED) {
                        processNodeAdded(session, event);
                    } else if (event.getType() == JCRLocalSiteEvents.EventType.REMOVED) {
                        processNodeRemoved(session, event);
                    } else if (event.getType() == JCRLocalSiteEvents.EventType.MODIFIED) {
                        processPropertyChanged(session, event);
                    } else if (event.getType() == JCRLocalSiteEvents.EventType.MOVED) {
                        processNodeMoved(session, event);
                    } else if (event.getType() == JCRLocalSiteEvents.EventType.REORDERED) {
                        processOrdering(session, event);
                    }
                }
                // One save covers the whole batch, so changes made by earlier events are visible
                // to later handlers within the same session.
                session.save(13);
                return null;
            });
        }
    }

    /**
     * A newly added master has no copies yet, so this looks up the copies of its parent and asks
     * the service to add the master under each of them. If the path no longer exists when the
     * event is handled, the event is ignored.
     */
    private void processNodeAdded(JCRSessionWrapper session, JCRLocalSiteEvents.JCRLocalSiteEvent event) throws RepositoryException {
        if (session.itemExists(event.getPath())) {
            JCRNodeWrapper master = session.getNode(event.getPath());
            JCRNodeWrapper parent = master.getParent();

            Collection<JCRNodeWrapper> nodes = LocalSiteUtils.getAllLocalNodes(session, parent.getIdentifier(), UpdateStrategy.PUSH_ON_CHANGE);
            for (JCRNodeWrapper node : nodes) {
                service.synchronizeAdd(master, node, LocalSiteUtils.getLocalizedCopyContext(node));
            }
        }
    }

    /**
     * Unlike the other handlers, this one does no existence check and finds copies by the event's
     * identifier rather than its path.
     */
    private void processNodeRemoved(JCRSessionWrapper session, JCRLocalSiteEvents.JCRLocalSiteEvent event) throws RepositoryException {
        Collection<JCRNodeWrapper> nodes = LocalSiteUtils.getAllLocalNodes(session, event.getUuid(), UpdateStrategy.PUSH_ON_CHANGE);
        for (JCRNodeWrapper node : nodes) {
            service.synchronizeRemoval(node, LocalSiteUtils.getLocalizedCopyContext(node));
        }
    }

    /**
     * Copies of the moved node whose local root also holds a copy of the new parent are kept.
     * Non-root copies in any other local root are removed. Copy roots are renamed instead. Then
     * the master is handed to synchronizeAdd under every copy of the new parent. Example: the node
     * has copies under local roots R1 and R2, and the new parent has a copy only under R1; the R2
     * copy is removed and synchronizeAdd runs once, for the R1 parent copy.
     */
    private void processNodeMoved(JCRSessionWrapper session, JCRLocalSiteEvents.JCRLocalSiteEvent event) throws RepositoryException {
        if (session.itemExists(event.getPath())) {
            JCRNodeWrapper master = session.getNode(event.getPath());
            JCRNodeWrapper parent = master.getParent();
            // if the node has been moved we try to rename the local copy node if possible. If not possible we try to remove the local copy copy node
            // and add a new on.

            Collection<JCRNodeWrapper> nodes = LocalSiteUtils.getAllLocalNodes(session, event.getUuid(), UpdateStrategy.PUSH_ON_CHANGE);

            // Collects the local roots that will receive the master again, so the loop below
            // removes only the copies that would otherwise be left out.
            Collection<JCRNodeWrapper> parents = LocalSiteUtils.getAllLocalNodes(session, parent.getIdentifier(), UpdateStrategy.PUSH_ON_CHANGE);
            Set<String> allRootsAdded = new HashSet<>();
            for (JCRNodeWrapper localParent : parents) {
                allRootsAdded.add(LocalSiteUtils.getLocalizedCopyContext(localParent).getLocalRoot());
            }

            for (JCRNodeWrapper node : nodes) {
                // Check if local copy root
                if (node.isNodeType("locmix:localizedCopyRoot")) {
                    service.synchronizeRenaming(master, node);
                } else {
                    LocalizedCopyContext context = LocalSiteUtils.getLocalizedCopyContext(node);
                    if (!allRootsAdded.contains(context.getLocalRoot())) {
                        service.synchronizeRemoval(node, context);
                    }
                }
            }
            for (JCRNodeWrapper localParent : parents) {
                service.synchronizeAdd(master, localParent, LocalSiteUtils.getLocalizedCopyContext(localParent));
            }
        }
    }


    /**
     * Pushes the master's current state to each of its PUSH_ON_CHANGE copies, found by the
     * master's own identifier.
     */
    private void processPropertyChanged(JCRSessionWrapper session, JCRLocalSiteEvents.JCRLocalSiteEvent event) throws RepositoryException {
        if (session.itemExists(event.getPath())) {
            JCRNodeWrapper master = session.getNode(event.getPath());
            Collection<JCRNodeWrapper> nodes = LocalSiteUtils.getAllLocalNodes(session, master.getIdentifier(), UpdateStrategy.PUSH_ON_CHANGE);
            for (JCRNodeWrapper node : nodes) {
                service.synchronizeUpdate(master, node, LocalSiteUtils.getLocalizedCopyContext(node));
            }
        }
    }

    /**
     * Uses the same lookup as a property change, but asks the service to reproduce the master's
     * child order in each copy.
     */
    private void processOrdering(JCRSessionWrapper session, JCRLocalSiteEvents.JCRLocalSiteEvent event) throws RepositoryException {
        if (session.itemExists(event.getPath())) {
            JCRNodeWrapper master = session.getNode(event.getPath());
            Collection<JCRNodeWrapper> nodes = LocalSiteUtils.getAllLocalNodes(session, master.getIdentifier(), UpdateStrategy.PUSH_ON_CHANGE);
            for (JCRNodeWrapper node : nodes) {
                service.synchronizeOrdering(master, node, LocalSiteUtils.getLocalizedCopyContext(node));
            }
        }
    }

}
