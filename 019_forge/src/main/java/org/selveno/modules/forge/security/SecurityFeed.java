/*
 * Builds the JSON security feed of a site's modules-repository folder: build checks the node, then
 * fills an ordered map with the schema version, the advisories and the flagged module versions,
 * and serializes it with Jackson. Advisories are read from the site's advisories folder through
 * nested system sessions on the live and default workspaces, the default session serving
 * LiveChangeDetector as reference; each listed advisory becomes a map whose fixes are grouped per
 * component, with an optional introducedIn bound. Flagged versions come from a JCR-SQL2 query in
 * the workspace of the request node's session, filtered on their parent module and on the
 * securityFlaggedBy stamp written by SecurityFlagInterceptor. An invalid advisory fails the whole
 * build with a RepositoryException, while a rejected introducedIn value or an unstamped flagged
 * version is logged and left out.
 */
package org.selveno.modules.forge.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.selveno.modules.forge.visibility.StoreVisibility;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.JCRValueWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the security feed of a site as a JSON document.
 *
 * <p>The feed lists :</p>
 * <ul>
 *   <li>every <strong>published</strong> security advisory
 *       ({@code jnt:forgeSecurityAdvisory}) ;</li>
 *   <li>every <strong>published</strong> module version flagged as a security fix.</li>
 * </ul>
 *
 * <p>The advisories are read from the <strong>live</strong> workspace. A published advisory
 * is additionally rejected when it was changed in live (see {@link LiveChangeDetector}).</p>
 */
public final class SecurityFeed {

    /** Version of the feed schema, for clients to detect breaking changes. */
    static final int SCHEMA_VERSION = 1;

    /**
     * isListed skips every child of the advisories folder that is not of this type.
     */
    static final String ADVISORY_TYPE = "jnt:forgeSecurityAdvisory";

    /** Severities the feed republishes, low to critical. */
    static final List<String> SEVERITIES = Collections.unmodifiableList(
            Arrays.asList("low", "medium", "high", "critical"));

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityFeed.class);

    /**
     * One mapper shared by all instances; build only calls writeValueAsString on it.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String MODULE_TYPE = "jnt:forgeModule";

    /**
     * Boolean property read on both sides: the query requires it on versions, and bool() requires
     * it on their parent module.
     */
    private static final String PUBLISHED = "published";

    /**
     * Unlike PUBLISHED, a missing j:published counts as published in isListed; only an explicit
     * false hides the advisory.
     */
    private static final String SELVENO_PUBLISHED = "j:published";

    private static final String MARKED_FOR_DELETION = "jmix:markedForDeletion";

    private static final String FIXED_IN = "fixedIn";

    private static final String INTRODUCED_IN = "introducedIn";

    private final JCRTemplate jcrTemplate;

    /**
     * Instance methods log here so that the package-private constructor can inject a logger; the
     * static LOGGER is only the default.
     */
    private final Logger logger;

    public SecurityFeed(JCRTemplate jcrTemplate) {
        this(jcrTemplate, LOGGER);
    }

    // package-private so that a logger can be injected
    SecurityFeed(JCRTemplate jcrTemplate, Logger logger) {
        this.jcrTemplate = jcrTemplate;
        this.logger = logger;
    }

    /**
     * Whether the feed is served for this node : only the {@code modules-repository} folder
     * of a site.
     */
    public static boolean servesFeedAt(JCRNodeWrapper node) {
        return StoreVisibility.isModulesRepository(node);
    }

    /**
     * Renders the feed with the default {@link JCRTemplate}.
     *
     * @param repositoryNode the {@code modules-repository} folder the request targets
     * @return the feed document, serialized as JSON
     * @throws RepositoryException if the repository cannot be read
     */
    public static String render(JCRNodeWrapper repositoryNode) throws RepositoryException {
        // A new feed object per call, bound to the shared JCRTemplate instance.
        return new SecurityFeed(JCRTemplate.getInstance()).build(repositoryNode);
    }

    /**
     * Builds the feed document for a site store.
     *
     * @param repositoryNode the {@code modules-repository} folder the request targets
     * @return the feed document, serialized as JSON
     * @throws RepositoryException if the repository cannot be read
     */
    public String build(JCRNodeWrapper repositoryNode) throws RepositoryException {
        // Checked before any repository read, so a request on any other node fails without
        // touching the advisories or the query.
        if (!servesFeedAt(repositoryNode)) {
            throw new RepositoryException("The security feed is served only at a site's modules-repository folder");
        }

        // The site key selects the advisories folder through AdvisoriesFolder.path.
        String siteKey = repositoryNode.getResolveSite().getSiteKey();

        // LinkedHashMap keeps the JSON keys in this order: schemaVersion, advisories,
        // flaggedVersions.
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("schemaVersion", SCHEMA_VERSION);
        feed.put("advisories", readAdvisories(siteKey));
        feed.put("flaggedVersions", readFlaggedVersions(repositoryNode));

        try {
            return JSON.writeValueAsString(feed);
        } catch (JsonProcessingException e) {
            // Serialization failures are rethrown as RepositoryException, so callers handle a
            // single checked exception.
            throw new RepositoryException("Cannot serialize the security feed", e);
        }
    }

    private List<Map<String, Object>> readAdvisories(String siteKey) throws RepositoryException {
        String folderPath = AdvisoriesFolder.path(siteKey);

        // The live session is opened with Locale.ENGLISH and the default-workspace session is
        // opened inside its callback, so both are open while the children are checked; the inner
        // result is returned through the outer call.
        return jcrTemplate.doExecuteWithSystemSessionAsUser(null, "live", Locale.ENGLISH, live ->
                jcrTemplate.doExecuteWithSystemSessionAsUser(null, "default", null, edit -> {
                    JCRNodeWrapper folder;
                    try {
                        folder = live.getNode(folderPath);
                    } catch (PathNotFoundException e) {
                        // A missing folder is not an error: the feed simply has an empty
                        // advisories list.
                        logger.info("No published security advisories folder at {}: the feed lists no advisory", folderPath);
                        return Collections.emptyList();
                    }

                    List<Map<String, Object>> advisories = new ArrayList<>();
                    JCRNodeIteratorWrapper children = folder.getNodes();
                    while (children.hasNext()) {
                        JCRNodeWrapper child = children.nextNode();
                        // The && short-circuits, so LiveChangeDetector, which reads translations
                        // and looks up the edit workspace, only runs on children that isListed
                        // accepts.
                        if (isListed(child) && !LiveChangeDetector.isWrittenInLive(child, edit)) {
                            advisories.add(toAdvisory(child));
                        }
                    }
                    return advisories;
                }));
    }

    /**
     * Listed when the node has the advisory type, is not marked for deletion, and has j:published
     * absent or true.
     */
    private static boolean isListed(JCRNodeWrapper node) throws RepositoryException {
        return node.isNodeType(ADVISORY_TYPE)
                && !node.isNodeType(MARKED_FOR_DELETION)
                && (!node.hasProperty(SELVENO_PUBLISHED) || node.getProperty(SELVENO_PUBLISHED).getBoolean());
    }

    private Map<String, Object> toAdvisory(JCRNodeWrapper node) throws RepositoryException {
        String id = string(node, "advisoryId");
        String severity = string(node, "severity");
        // A null severity also fails, since the list never contains null; string() turns a blank
        // advisoryId into null, so a blank id fails too.
        if (id == null || !SEVERITIES.contains(severity)) {
            throw invalid(node, "missing advisoryId or unknown severity");
        }

        Map<String, Object> advisory = new LinkedHashMap<>();
        advisory.put("id", id);
        advisory.put("title", node.getDisplayableName());
        advisory.put("severity", severity);
        if (node.hasProperty("cvss")) {
            // cvss is written only when present, as a JSON number.
            advisory.put("cvss", node.getProperty("cvss").getDouble());
        }
        // cves is always present, as an empty list when the property is missing.
        advisory.put("cves", strings(node, "cves"));
        putIfPresent(advisory, "url", string(node, "advisoryUrl"));
        if (node.hasProperty("publishedDate")) {
            // The date is rendered as yyyy-MM-dd in UTC, so a value late in the day in a zone east
            // of UTC can come out as the previous day.
            advisory.put("published", isoDate(node.getProperty("publishedDate").getDate()));
        }
        putIfPresent(advisory, "summary", string(node, "summary"));
        advisory.put("fixes", fixes(node));

        return advisory;
    }

    /**
     * Returns one map per component, in the order components first appear in fixedIn; any
     * unparsable value or an empty fixedIn rejects the advisory.
     */
    private List<Map<String, Object>> fixes(JCRNodeWrapper node) throws RepositoryException {
        // One entry per component, the fixed versions of a component gathered together
        Map<String, FixGroup> byComponent = new LinkedHashMap<>();
        for (String value : strings(node, "fixedIn")) {
            Optional<FixedInEntry> entry = FixedInEntry.parse(value);
            if (!entry.isPresent()) {
                throw invalid(node, "invalid fixedIn value");
            }
            FixedInEntry fixedIn = entry.get();
            // FixGroup::new receives the component name as its argument; two fixedIn values for
            // the same component share one group, with both versions kept in property order.
            byComponent.computeIfAbsent(fixedIn.getComponent(), FixGroup::new).add(fixedIn);
        }
        if (byComponent.isEmpty()) {
            throw invalid(node, "no fixedIn value");
        }

        // introducedIn bounds the affected range of a component; without it, clients
        // report every version below the fixes
        addIntroducedVersions(node, byComponent);

        List<Map<String, Object>> fixes = new ArrayList<>();
        for (FixGroup group : byComponent.values()) {
            fixes.add(group.toJson());
        }
        return fixes;
    }

    /**
     * Sets introducedVersion only for components named by exactly one parsable introducedIn value
     * that also has fixedIn values and a compatible groupId; every other value is logged and
     * dropped, never failing the advisory.
     */
    private void addIntroducedVersions(JCRNodeWrapper node, Map<String, FixGroup> byComponent)
            throws RepositoryException {
        // Components named by exactly one introducedIn value; a component named more than
        // once is warned about once
        Map<String, FixedInEntry> single = new LinkedHashMap<>();
        Set<String> repeated = new LinkedHashSet<>();
        for (String value : strings(node, INTRODUCED_IN)) {
            Optional<FixedInEntry> entry = FixedInEntry.parse(value);
            if (!entry.isPresent()) {
                ignoreIntroducedIn(node, "malformed " + INTRODUCED_IN + " value");
                continue;
            }
            String component = entry.get().getComponent();
            if (!byComponent.containsKey(component)) {
                ignoreIntroducedIn(node, INTRODUCED_IN + " names " + component
                        + ", which has no " + FIXED_IN + " value");
                continue;
            }
            // Trace for values naming A, A, B, A: the first A goes into single; the second A is
            // removed from single and added to repeated; B goes into single; the last A is already
            // repeated. Only B is applied and A is warned about once.
            if (repeated.contains(component) || single.remove(component) != null) {
                repeated.add(component);
            } else {
                single.put(component, entry.get());
            }
        }

        for (String component : repeated) {
            // Two bounds for the same component would not form one range
            ignoreIntroducedIn(node, "more than one " + INTRODUCED_IN + " value for " + component);
        }

        for (FixedInEntry introducedIn : single.values()) {
            FixGroup group = byComponent.get(introducedIn.getComponent());
            // An introducedIn without groupId is accepted; one with a groupId is rejected when it
            // differs from the group's, including when the group has no groupId.
            if (introducedIn.getGroupId() != null && !introducedIn.getGroupId().equals(group.groupId)) {
                ignoreIntroducedIn(node, "the " + INTRODUCED_IN + " groupId of "
                        + group.component + " differs from its " + FIXED_IN + " groupId");
                continue;
            }
            group.introducedVersion = introducedIn.getVersion();
        }
    }

    private void ignoreIntroducedIn(JCRNodeWrapper node, String reason) {
        // Only a warning: the advisory is still listed, just without introducedVersion for that
        // component.
        logger.warn("Security advisory {}: introducedIn value ignored, clients will report every version below the fixes: {}",
                node.getPath(), reason);
    }

    private static RepositoryException invalid(JCRNodeWrapper node, String reason) {
        // Returned rather than thrown, so callers write throw invalid(...) and the compiler sees
        // the branch end.
        return new RepositoryException("Published security advisory " + node.getPath() + " is invalid: " + reason);
    }

    /**
     * The fixes of one component, as they appear in the feed.
     */
    private static final class FixGroup {

        private final String component;

        /**
         * Kept in fixedIn order, duplicates included.
         */
        private final List<String> fixedVersions = new ArrayList<>();

        private String groupId;

        private String introducedVersion;

        FixGroup(String component) {
            this.component = component;
        }

        void add(FixedInEntry entry) {
            // The first non-null groupId wins; groupIds of later entries are not compared with it.
            if (groupId == null) {
                groupId = entry.getGroupId();
            }
            fixedVersions.add(entry.getVersion());
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("component", component);
            putIfPresent(json, "groupId", groupId);
            json.put("fixedVersions", fixedVersions);
            // Omitted from the JSON unless addIntroducedVersions set it.
            putIfPresent(json, "introducedVersion", introducedVersion);
            return json;
        }
    }

    private List<Map<String, Object>> readFlaggedVersions(JCRNodeWrapper repositoryNode) throws RepositoryException {
        // Every published, flagged version under the site's store ; the parent check below
        // keeps only the versions of published modules
        String statement = "SELECT * FROM [" + SecurityFlagInterceptor.VERSION_TYPE + "] AS v"
                + " WHERE ISDESCENDANTNODE(v, '" + repositoryNode.getPath().replace("'", "''") + "')"
                + " AND v.[securityFix] = true"
                + " AND v.[" + PUBLISHED + "] = true";

        // The query runs in the workspace of the request node's own session, not in an explicitly
        // opened live session as for the advisories.
        JCRNodeIteratorWrapper versions = repositoryNode.getSession().getWorkspace().getQueryManager()
                .createQuery(statement, "JCR-SQL2")
                .execute()
                .getNodes();

        List<Map<String, Object>> flagged = new ArrayList<>();
        while (versions.hasNext()) {
            JCRNodeWrapper version = versions.nextNode();
            JCRNodeWrapper module = version.getParent();
            // A version whose parent is not a module, or whose module is not published, is skipped
            // without logging.
            if (!module.isNodeType(MODULE_TYPE) || !bool(module, PUBLISHED)) {
                continue;
            }
            // string() also returns null for a blank securityFlaggedBy, so a blank stamp is
            // treated as no stamp.
            if (string(version, SecurityFlagInterceptor.FLAGGED_BY) == null) {
                // The flag exists without a stamp : nobody is recorded as responsible
                // for it, so it must not reach the public feed
                logger.warn("Flagged version {} records nobody setting its security flag: not listed in the security feed",
                        version.getPath());
                continue;
            }
            flagged.add(toFlaggedVersion(module, version));
        }
        return flagged;
    }

    private static Map<String, Object> toFlaggedVersion(JCRNodeWrapper module, JCRNodeWrapper version)
            throws RepositoryException {
        Map<String, Object> flagged = new LinkedHashMap<>();
        // groupId and name come from the module; version, severity, references and note come from
        // the version node.
        putIfPresent(flagged, "groupId", string(module, "groupId"));
        flagged.put("name", module.getName());
        // Written even when versionNumber is missing or blank; the entry then holds null.
        flagged.put("version", string(version, "versionNumber"));
        String severity = string(version, "securitySeverity");
        // Unlike an advisory, an unknown or missing severity does not fail the feed: the key is
        // simply omitted.
        if (SEVERITIES.contains(severity)) {
            flagged.put("severity", severity);
        }
        flagged.put("references", strings(version, "securityReferences"));
        putIfPresent(flagged, "note", string(version, "securityNote"));
        return flagged;
    }

    /**
     * Missing, null or whitespace-only values all read as null, so callers test a single case.
     */
    private static String string(JCRNodeWrapper node, String name) throws RepositoryException {
        if (!node.hasProperty(name)) {
            return null;
        }
        String value = node.getProperty(name).getString();
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private static boolean bool(JCRNodeWrapper node, String name) throws RepositoryException {
        // A missing property reads as false.
        return node.hasProperty(name) && node.getProperty(name).getBoolean();
    }

    /**
     * Always returns a new list: empty when the property is missing, one element for a
     * single-valued property, otherwise each value in order.
     */
    private static List<String> strings(JCRNodeWrapper node, String name) throws RepositoryException {
        List<String> values = new ArrayList<>();
        if (!node.hasProperty(name)) {
            return values;
        }
        JCRPropertyWrapper property = node.getProperty(name);
        if (!property.isMultiple()) {
            values.add(property.getString());
            return values;
        }
        for (JCRValueWrapper value : property.getValues()) {
            values.add(value.getString());
        }
        return values;
    }

    private static void putIfPresent(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String isoDate(Calendar calendar) {
        // A new formatter per call, since SimpleDateFormat keeps mutable state and is not meant to
        // be shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }
}
