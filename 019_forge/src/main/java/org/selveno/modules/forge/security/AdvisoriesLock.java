package org.selveno.modules.forge.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps {@code store-developer} denied on the security advisories folder of each site.
 *
 * <p>Every principal granted {@code store-developer} by an ACL entry not set on the folder itself gets the
 * role denied on the folder; a denial whose principal is no longer granted the role is removed. The grants
 * are collected on every workspace and the denials applied on each of them.</p>
 *
 * <p>It runs for every site at startup, and for a single site on request.</p>
 */
@Component(service = AdvisoriesLock.class, immediate = true)
public class AdvisoriesLock {

    public static final String ROLE = "store-developer";

    private static final Logger LOGGER = LoggerFactory.getLogger(AdvisoriesLock.class);

    /**
     * Both workspaces are read and written, so the denial also holds on the published copy.
     */
    private static final List<String> WORKSPACES = Arrays.asList("default", "live");

    private static final String GRANT = "GRANT";
    private static final String DENY = "DENY";
    private static final String REMOVE = "REMOVE";

    private static final String SITE_TYPE = "jnt:virtualsite";

    /** Set while {@link #sync(String)} runs, so its own acl saves do not trigger a new one. */
    private static final ThreadLocal<Boolean> SYNCING = new ThreadLocal<>();

    private final JCRTemplate jcrTemplate;

    public AdvisoriesLock() {
        this(null);
    }

    /** Backs the lock with the given template instead of the shared one. */
    AdvisoriesLock(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Activate
    public void activate() {
        try {
            syncAllSites();
        } catch (RepositoryException | RuntimeException e) {
            // The listeners keep working, only the startup pass is missed.
            LOGGER.error("Cannot lock the security advisories folders of the sites", e);
        }
    }

    /** Synchronises the lock of the advisories of {@code siteKey}. */
    public static void syncSite(String siteKey) throws RepositoryException {
        // Uses a new instance backed by the shared template, not this component instance.
        new AdvisoriesLock().sync(siteKey);
    }

    /** Denies {@code store-developer} on the advisories of {@code siteKey} to each principal granted it, on every workspace. */
    public void sync(String siteKey) throws RepositoryException {
        // This is a per-thread guard. A nested call on the same thread returns at once, and other
        // threads are not blocked.
        if (Boolean.TRUE.equals(SYNCING.get())) {
            return;
        }

        SYNCING.set(Boolean.TRUE);
        try {
            // The grants are collected from every workspace before any of them is changed.
            String folderPath = AdvisoriesFolder.path(siteKey);
            Set<String> granted = new TreeSet<>();
            for (String workspace : WORKSPACES) {
                granted.addAll(template().doExecuteWithSystemSessionAsUser(null, workspace, null, session -> grantedPrincipals(session, folderPath)));
            }

            // Every workspace gets the same union, so a grant present only in live still yields a
            // denial in default.
            for (String workspace : WORKSPACES) {
                template().doExecuteWithSystemSessionAsUser(null, workspace, null, session -> {
                    apply(session, workspace, folderPath, granted);
                    return null;
                });
            }
        } finally {
            // The value is removed rather than set to false, so a pooled thread does not keep it.
            SYNCING.remove();
        }
    }

    void syncAllSites() throws RepositoryException {
        List<String> siteKeys = template().doExecuteWithSystemSessionAsUser(null, "default", null, AdvisoriesLock::siteKeys);
        for (String siteKey : siteKeys) {
            // A failure on one site is logged, and the next site is still synced.
            try {
                sync(siteKey);
            } catch (RepositoryException | RuntimeException e) {
                LOGGER.error("Cannot lock the security advisories folder of site {}", siteKey, e);
            }
        }
    }

    private static List<String> siteKeys(JCRSessionWrapper session) throws RepositoryException {
        List<String> keys = new ArrayList<>();
        JCRNodeIteratorWrapper sites = session.getNode("/sites").getNodes();
        while (sites.hasNext()) {
            JCRNodeWrapper site = sites.nextNode();
            if (site.isNodeType(SITE_TYPE)) {
                keys.add(site.getName());
            }
        }
        return keys;
    }

    /** The principals granted {@code store-developer} by an ACL entry not set on the folder itself. */
    private static Set<String> grantedPrincipals(JCRSessionWrapper session, String folderPath) throws RepositoryException {
        // A workspace without the folder adds no grants, but the other workspace may still have
        // it.
        if (!session.nodeExists(folderPath)) {
            return Collections.emptySet();
        }

        Set<String> granted = new TreeSet<>();
        for (Map.Entry<String, List<String[]>> entry : aclEntries(session.getNode(folderPath)).entrySet()) {
            for (String[] row : entry.getValue()) {
                // As read here, row[0] is the path the entry is set on, row[1] its type and row[2]
                // the role. A grant set on the folder itself is excluded, so it is never denied
                // back.
                if (!folderPath.equals(row[0]) && GRANT.equals(row[1]) && ROLE.equals(row[2])) {
                    granted.add(entry.getKey());
                }
            }
        }
        return granted;
    }

    /** Whose denial of {@code store-developer} is set directly on the folder. */
    private static Set<String> deniedPrincipals(JCRNodeWrapper folder, String folderPath) throws RepositoryException {
        Set<String> denied = new TreeSet<>();
        for (Map.Entry<String, List<String[]>> entry : aclEntries(folder).entrySet()) {
            for (String[] row : entry.getValue()) {
                // Only denials set on the folder count, so a denial inherited from a parent is
                // never released here.
                if (folderPath.equals(row[0]) && DENY.equals(row[1]) && ROLE.equals(row[2])) {
                    denied.add(entry.getKey());
                }
            }
        }
        return denied;
    }

    /**
     * A null map means the ACL could not be read, it must not be taken for one without any entry,
     * which would release every denial.
     */
    private static Map<String, List<String[]>> aclEntries(JCRNodeWrapper node) throws RepositoryException {
        Map<String, List<String[]>> entries = node.getAclEntries();
        if (entries == null) {
            throw new RepositoryException("Cannot read the ACL of " + node.getPath());
        }
        return entries;
    }

    private static void apply(JCRSessionWrapper session, String workspace, String folderPath, Set<String> granted) throws RepositoryException {
        if (!session.nodeExists(folderPath)) {
            return;
        }

        JCRNodeWrapper folder = session.getNode(folderPath);
        Set<String> denied = deniedPrincipals(folder, folderPath);

        // Example: granted {a, b} and denied {b, c} give toDeny {a} and toRelease {c}.
        Set<String> toDeny = new TreeSet<>(granted);
        toDeny.removeAll(denied);
        Set<String> toRelease = new TreeSet<>(denied);
        toRelease.removeAll(granted);
        // With no change there is no save, so a resync that finds the lock in place raises no acl
        // event.
        if (toDeny.isEmpty() && toRelease.isEmpty()) {
            return;
        }

        for (String principal : toDeny) {
            folder.denyRoles(principal, Collections.singleton(ROLE));
        }
        for (String principal : toRelease) {
            folder.changeRoles(principal, Collections.singletonMap(ROLE, REMOVE));
        }
        // A failure here propagates out of sync before any later workspace is applied.
        session.save();
        LOGGER.info("Security advisories lock on {} ({} workspace): denied {} to {}, removed the denial for {}", folderPath, workspace, ROLE, toDeny, toRelease);
    }

    private JCRTemplate template() {
        return jcrTemplate != null ? jcrTemplate : JCRTemplate.getInstance();
    }
}
