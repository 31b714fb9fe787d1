package org.selveno.modules.forge.security;

import java.time.Clock;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.modules.forge.actions.ActionSecurityUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRStoreService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.interceptor.BaseInterceptor;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.usermanager.SelvenoUser;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restricts the security information recorded on module version nodes to the module owner
 * and the store administrators, and records who wrote it.
 *
 * <p>On every write of a security property by a non-system session, the interceptor stamps
 * {@code securityFlaggedBy} with the authenticated caller and {@code securityFlaggedDate}
 * with the current date. The stamps cannot be set to another value nor removed by a
 * non-system session.</p>
 *
 * <p>A system session writes freely.</p>
 */
@Component(service = SecurityFlagInterceptor.class, immediate = true)
public class SecurityFlagInterceptor extends BaseInterceptor {

    static final String VERSION_TYPE = "jnt:forgeModuleVersion";

    static final String FLAGGED_BY = "securityFlaggedBy";

    static final String FLAGGED_DATE = "securityFlaggedDate";

    /** The permission that allows writing the security information of any module. */
    static final String MODERATE_PERMISSION = "selvenoForgeModerateModule";

    /** The properties whose writes are reserved to the module owner and the administrators. */
    static final Set<String> FLAG_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "securityFix",
            "securitySeverity",
            "securityReferences",
            "securityNote")));

    /** The properties whose values are always set by this interceptor. */
    static final Set<String> STAMP_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            FLAGGED_BY,
            FLAGGED_DATE)));

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityFlagInterceptor.class);

    private static final String OWNER_ROLE = "owner";

    private static final String USER_PRINCIPAL_PREFIX = "u:";

    private static final String GRANT = "GRANT";

    private static final String DENY = "DENY";

    private static final String REFUSED = "Only the owner of this module or a store administrator can change the security information of its versions";

    private final JCRTemplate jcrTemplate;

    private final Clock clock;

    private JCRStoreService store;

    public SecurityFlagInterceptor() {
        this(JCRTemplate.getInstance(), Clock.systemUTC());
    }

    SecurityFlagInterceptor(JCRTemplate jcrTemplate, Clock clock) {
        this.jcrTemplate = jcrTemplate;
        this.clock = clock;
    }

    @Activate
    void activate() {
        register(JCRStoreService.getInstance());
    }

    // removes any previous registration first so that the interceptor is never added twice
    void register(JCRStoreService jcrStoreService) {
        store = jcrStoreService;
        // Removing first keeps a repeated activation from registering the interceptor twice.
        jcrStoreService.removeInterceptor(this);
        jcrStoreService.addInterceptor(this);
    }

    @Deactivate
    void deactivate() {
        if (store != null) {
            store.removeInterceptor(this);
            store = null;
        }
    }

    @Override
    public boolean canApplyOnProperty(JCRNodeWrapper node, ExtendedPropertyDefinition definition)
            throws RepositoryException {
        String name = definition.getName();
        // Only these property names, and only on version nodes, reach the before* hooks below.
        return (FLAG_PROPERTIES.contains(name) || STAMP_PROPERTIES.contains(name))
                && node.isNodeType(VERSION_TYPE);
    }

    @Override
    public Value beforeSetValue(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value originalValue)
            throws RepositoryException {
        JCRSessionWrapper session = node.getSession();
        // System sessions, including the ones this class opens, bypass both the checks and the
        // stamping.
        if (session.isSystem()) {
            return originalValue;
        }

        // Authorization runs before the stamp branch, so a caller who is not allowed is refused
        // for every property, stamps included.
        String writer = authorizedWriter(node, name);
        if (STAMP_PROPERTIES.contains(name)) {
            // A stamp cannot be cleared, and always gets the caller and the current date
            if (originalValue == null) {
                throw refused(node, name, writer);
            }
            // Whatever value the caller sent, the stamp gets the caller's name or the current
            // date. The writes made by stamp() come back through here as stamp writes, and this
            // branch does not call stamp() again.
            return FLAGGED_BY.equals(name)
                    ? session.getValueFactory().createValue(writer)
                    : session.getValueFactory().createValue(now());
        }

        stamp(node, writer);
        return originalValue;
    }

    @Override
    public Value[] beforeSetValues(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition, Value[] originalValues)
            throws RepositoryException {
        if (node.getSession().isSystem()) {
            return originalValues;
        }

        String writer = authorizedWriter(node, name);
        if (STAMP_PROPERTIES.contains(name)) {
            // Multi-valued writes to a stamp are always refused, even for an authorized writer.
            throw refused(node, name, writer);
        }
        stamp(node, writer);
        return originalValues;
    }

    @Override
    public void beforeRemove(JCRNodeWrapper node, String name, ExtendedPropertyDefinition definition)
            throws RepositoryException {
        if (node.getSession().isSystem()) {
            return;
        }

        String writer = authorizedWriter(node, name);
        // Removing a stamp is refused even for the owner. Removing a flag property still records
        // who removed it.
        if (STAMP_PROPERTIES.contains(name)) {
            throw refused(node, name, writer);
        }
        stamp(node, writer);
    }

    /**
     * The calling user, if and only if it is allowed to write in this version : it needs the
     * moderate permission on the module or to be the module's owner.
     *
     * @return the name of the caller, to record as the writer
     */
    private String authorizedWriter(JCRNodeWrapper version, String property) throws RepositoryException {
        SelvenoUser user = version.getSession().getUser();
        String username = user == null ? null : user.getUsername();
        // Anonymous and guest callers are refused before any repository read.
        if (username == null || "guest".equals(username)) {
            throw refused(version, property, username);
        }

        JCRNodeWrapper module;
        try {
            // A parent the caller cannot read ends in the same refusal as a missing permission,
            // not in a different error.
            module = version.getParent();
        } catch (ItemNotFoundException | AccessDeniedException e) {
            // The caller may not read the version's module
            throw refused(version, property, username);
        }

        // The moderate permission is checked first, through the caller's session; the owner check,
        // which opens a system session, runs only when that permission is missing.
        if (!module.hasPermission(MODERATE_PERMISSION) && !ownsModule(module, username, version.getSession())) {
            throw refused(version, property, username);
        }
        return username;
    }

    /**
     * Whether the caller owns the version's module, read through a system session in the
     * caller's workspace.
     */
    private boolean ownsModule(JCRNodeWrapper module, String username, JCRSessionWrapper callerSession)
            throws RepositoryException {
        String identifier = module.getIdentifier();
        String workspace = callerSession.getWorkspace().getName();
        // A system session reads the ACL even when the caller cannot. It uses the caller's
        // workspace, so ownership follows the content being written. A null result counts as not
        // the owner.
        Boolean owner = jcrTemplate.doExecuteWithSystemSessionAsUser(null, workspace, null,
                system -> {
                    try {
                        return isOwner(system.getNodeByIdentifier(identifier).getAclEntries(), username);
                    } catch (ItemNotFoundException e) {
                        return false;
                    }
                });
        return Boolean.TRUE.equals(owner);
    }

    /**
     * Whether the entries of a module's ACL make the caller its owner : the first
     * {@code owner} entry of the user decides, a grant making it the owner.
     */
    static boolean isOwner(Map<String, List<String[]>> aclEntries, String username) {
        // ACL entries are keyed by principal. For example, username "editor" is looked up as
        // "u:editor", and each row holds the grant type at index 1 and the role at index 2.
        List<String[]> rows = aclEntries == null ? null : aclEntries.get(USER_PRINCIPAL_PREFIX + username);
        if (rows == null) {
            return false;
        }
        for (String[] row : rows) {
            // Short tuples are ignored rather than failing the check
            if (row.length > 2 && OWNER_ROLE.equals(row[2])) {
                // The first owner row decides. A DENY row before a GRANT row gives false, and rows
                // with other grant types are skipped.
                if (GRANT.equals(row[1])) {
                    return true;
                }
                if (DENY.equals(row[1])) {
                    return false;
                }
            }
        }
        // No owner row for the user means not the owner.
        return false;
    }

    private void stamp(JCRNodeWrapper version, String writer) throws RepositoryException {
        version.setProperty(FLAGGED_BY, writer);
        version.setProperty(FLAGGED_DATE, now());
    }

    private Calendar now() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The injected clock sets the time, so stamps can be given a fixed date; the calendar is
        // in UTC.
        calendar.setTimeInMillis(clock.millis());
        return calendar;
    }

    private static AccessDeniedException refused(JCRNodeWrapper version, String property, String username) {
        // The path and username are sanitized before logging. A null username is logged as "null".
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("JSTORE-SEC-017: refused a write of {} on {} by {}"
                            + " (only the module owner or a store administrator writes the security"
                            + " information, and only Selveno removes its stamps)",
                    property, ActionSecurityUtils.sanitizeForLog(version.getPath()),
                    ActionSecurityUtils.sanitizeForLog(String.valueOf(username)));
        }
        // The message sent to the caller names neither the property nor the user; those go only to
        // the log.
        return new AccessDeniedException(REFUSED);
    }
}
