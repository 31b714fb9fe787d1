package org.selveno.modules.forge.migration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.RBACUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the {@value #PERMISSION} permission to the {@value #ROLE_NAME} role, so that store administrators
 * can publish security advisories.
 *
 * <p>It runs once per module version when the module starts, recording itself with a marker file so each
 * later start of the same version is a no-op.</p>
 *
 * <p>A role listing its permissions by name gets the permission added by name; a role referencing
 * permission nodes gets the repository permission node granted.</p>
 */
@Component(immediate = true)
public class StoreAdministratorPublishMigration {

    static final String PERMISSION = "publish";

    private static final Logger LOGGER = LoggerFactory.getLogger(StoreAdministratorPublishMigration.class);

    private static final String ROLE_NAME = "store-administrator";
    private static final String ROLE_PATH = RolePermissions.rolePath(ROLE_NAME);

    private static final String PERMISSION_PATH = "/permissions/repository-permissions/" + PERMISSION;

    /** The file created on completion, suffixed with the module version, so a later upgrade runs again. */
    private static final String DONE_PREFIX = "store-administrator-publish-done-";

    /** What {@link #grantPublish} found, so each case can be reported differently. */
    enum Outcome {
        /** The permission was granted; the role was saved and Selveno's caches flushed. */
        ADDED,
        /** {@code publish} was already granted, nothing to do. */
        ALREADY_PRESENT,
        /** No {@code store-administrator} role, nothing to do. */
        NO_ROLE,
        /** The role has no permission list, it cannot be appended to. */
        NO_PERMISSION_LIST
    }

    private final JCRTemplate jcrTemplate;

    public StoreAdministratorPublishMigration() {
        // A null template makes template() fall back to the shared JCRTemplate instance.
        this(null);
    }

    /** Backs the migration with the given template instead of the shared one. */
    StoreAdministratorPublishMigration(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    @Activate
    public void activate(BundleContext context) {
        // The marker is keyed by bundle version, so 1.2.0 and 1.2.1 use distinct files and each
        // runs once. getDataFile returns null without file system support, and then the migration
        // runs at every start.
        File done = context.getDataFile(DONE_PREFIX + context.getBundle().getVersion());
        if (done != null && done.exists()) {
            return;
        }

        Outcome outcome = migrate();
        if (done != null && outcome != null && outcome != Outcome.NO_ROLE) {
            // A failure or a missing role is not recorded, so the migration runs again at the next start.
            markDone(done);
        }
    }

    /**
     * Grants the permission.
     *
     * <p>Never propagates a failure, so the rest of the module still starts.</p>
     */
    private Outcome migrate() {
        try {
            // Runs as the system user in the default workspace only, and the role is saved there.
            Outcome outcome = template().doExecuteWithSystemSessionAsUser(null, "default", null, StoreAdministratorPublishMigration::grantPublish);
            if (outcome == Outcome.ADDED) {
                LOGGER.info("Added the {} permission to role {}, so that store administrators can publish security advisories", PERMISSION, ROLE_NAME);
            } else if (outcome == Outcome.NO_PERMISSION_LIST) {
                LOGGER.warn("Role {} lists no permission; {} not added. Add it by hand in the role settings if store administrators must publish security advisories.", ROLE_PATH, PERMISSION);
            }
            return outcome;
        } catch (RepositoryException | RuntimeException e) {
            LOGGER.error("Could not add the {} permission to role {}: store administrators cannot publish security advisories. Add the {} permission to the role by hand (Administration > Roles and permissions > {}).", PERMISSION, ROLE_NAME, PERMISSION, ROLE_NAME, e);
            // Null tells activate that the run failed, so no marker is written.
            return null;
        }
    }

    private static void markDone(File done) {
        try {
            // createFile throws if the file already exists, and that case is only logged.
            Files.createFile(done.toPath());
        } catch (IOException e) {
            LOGGER.warn("Cannot record that the {} migration of role {} ran; it will run again at the next start", PERMISSION, ROLE_NAME, e);
        }
    }

    private static Outcome grantPublish(JCRSessionWrapper session) throws RepositoryException {
        // Returns before any write. Activate leaves this outcome unrecorded, so a role created
        // later still gets the permission.
        if (!session.nodeExists(ROLE_PATH)) {
            return Outcome.NO_ROLE;
        }

        JCRNodeWrapper role = session.getNode(ROLE_PATH);
        boolean added;
        // The name list takes precedence when a role has both properties.
        if (role.hasProperty(RolePermissions.PERMISSION_NAMES)) {
            // Permissions are listed by name here.
            String[] names = RolePermissions.names(role);
            String[] updated = withPublish(names);
            // withPublish returns the same array when publish is present, so an unchanged length
            // means nothing was added.
            added = updated.length != names.length;
            if (added) {
                role.setProperty(RolePermissions.PERMISSION_NAMES, updated);
            }
        } else if (role.hasProperty(RolePermissions.PERMISSIONS)) {
            // Permissions are referenced as nodes here.
            added = RBACUtils.grantPermissionToRole(PERMISSION_PATH, ROLE_PATH, session);
        } else {
            return Outcome.NO_PERMISSION_LIST;
        }

        if (!added) {
            return Outcome.ALREADY_PRESENT;
        }

        // Saving happens only when something changed, so an already migrated role causes no save
        // and no cache flush.
        RolePermissions.saveAndFlush(session);
        return Outcome.ADDED;
    }

    /** Returns {@code names} with {@value #PERMISSION} appended, or {@code names} itself when it is already granted. */
    static String[] withPublish(String[] names) {
        // The match is exact and case-sensitive, and duplicates already in names are kept.
        if (Arrays.asList(names).contains(PERMISSION)) {
            return names;
        }

        // Example: {"read", "edit"} becomes {"read", "edit", "publish"}.
        String[] updated = Arrays.copyOf(names, names.length + 1);
        updated[names.length] = PERMISSION;
        return updated;
    }

    private JCRTemplate template() {
        return jcrTemplate != null ? jcrTemplate : JCRTemplate.getInstance();
    }
}
