package org.selveno.modules.osgiconfigmanager.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.selveno.bin.Selveno;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports several managed configuration files into a SINGLE encrypted archive
 * ({@code .ocmx}) and imports such an archive back, on other Selveno instances.
 * The file format, the envelope binding and the crypto live in
 * {@link ConfigArchiveCodec}, {@link EnvelopeBinding} and {@link CryptoEngine}.
 *
 * <p>Access reuses {@link OsgiConfigService}'s checks rather than duplicating
 * them: {@link OsgiConfigService#validateFilename},
 * {@link OsgiConfigService#isFilenameAllowed(String, boolean)} and
 * {@link OsgiConfigService#ensureArchiveFileAllowed}. The manager's own
 * configuration is refused too.
 *
 * <p>Config files hold their secrets as {@code ENC(...)} envelopes bound to the
 * file they live in. To carry encrypted values across instances, export
 * decrypts every envelope of the selected files and seals the plaintexts, next
 * to the unchanged content, in an archive encrypted with a user password.
 * Import re-encrypts each value for the TARGET instance and puts the new
 * envelope in place of the source one.
 *
 * <p><b>Size limits</b>: {@value #MAX_FILES} files, each at most 5242880 bytes
 * of content, 67108864 serialized bytes per archive payload and
 * {@value #MAX_ARCHIVE_BYTES} bytes per sealed archive.
 */
final class ConfigArchive {

    /** Most files carried by one archive. */
    static final int MAX_FILES = 500;

    /** Most bytes a sealed archive may take. */
    static final int MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;

    /** Archive format version: bumped whenever the layout changes. */
    static final int FORMAT = 1;

    /** The archived bundle declares the same version as the one installed. */
    static final String SAME = "SAME";

    /** The installed bundle is older than the archived one. */
    static final String OLDER = "OLDER";

    /** The installed bundle is newer than the archived one. */
    static final String NEWER = "NEWER";

    /** The versions do not compare as numbers; they are only different. */
    static final String DIFFERENT = "DIFFERENT";

    /** No bundle using the file here is installed under this name. */
    static final String ABSENT = "ABSENT";

    /** The comparison cannot be made: the information is missing. */
    static final String UNKNOWN = "UNKNOWN";

    private static final String TOO_LARGE_TO_EXPORT = "The selected files are too large for one archive: export them in "
            + "several archives";

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigArchive.class);

    /** Control and line-separator characters: they could forge a log line. */
    private static final Pattern LOG_UNSAFE = Pattern.compile("[\\p{Cntrl}\\u2028\\u2029]");

    /**
     * Shared across calls; an ObjectMapper used without reconfiguration is thread-safe.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The body may hold no parentheses or whitespace, so "ENC(a b)" is not an envelope.
     */
    private static final Pattern ENVELOPE = Pattern.compile("ENC\\(([^()\\s]+)\\)");

    /** Fallback detector of secrets for attribute types metatype does not declare as such. */
    private static final Pattern SECRET_NAME = Pattern.compile(
            "pass(?:word|wd|phrase)|secret|token|credential|api[._-]?key|private[._-]?key", Pattern.CASE_INSENSITIVE);

    /**
     * Framework and OSGi Configurator entries: meaningful but NOT application
     * settings, so their absence from the metatype is normal and worth no warning.
     */
    private static final Pattern FRAMEWORK_KEY =
            Pattern.compile("^(service\\.|felix\\.|component\\.|:org\\.apache\\.felix\\.).*");

    private static final DateTimeFormatter FILE_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmm").withZone(ZoneOffset.UTC);

    private final OsgiConfigService service;

    ConfigArchive(OsgiConfigService service) {
        this.service = service;
    }

    /**
     * One archived file. The content keeps its source envelopes; their
     * plaintexts live in {@link #secrets}, in the order of the envelopes met.
     */
    private static final class ArchivedFile {
        String name;
        String content;
        List<Secret> secrets = new ArrayList<>();
        int undecryptable;

        /**
         * The bundle usage found at export on the instance owning the file,
         * recorded so the import preview can compare bundle versions.
         * {@code null} means undeterminable.
         */
        Bundles bundles;
    }

    /** A secret carried in an archive: its envelope on the source, and its plaintext. */
    private static final class Secret {
        final String envelope;
        final String value;
        Secret(String envelope, String value) {
            this.envelope = envelope;
            this.value = value;
        }
    }

    /** The bundles using a file at an export. */
    private static final class Bundles {
        /** The bundles that use the file: {@code {symbolicName, name, version}}. */
        final List<Map<String, Object>> users;

        /** The bundles whose metatype describes the file. */
        final List<Map<String, Object>> metatype;

        Bundles(List<Map<String, Object>> users, List<Map<String, Object>> metatype) {
            this.users = users;
            this.metatype = metatype;
        }
    }

    /** A whole archive once decrypted and parsed. */
    private static final class Payload {
        String exportedAt;
        String selvenoVersion;
        List<ArchivedFile> files = new ArrayList<>();
    }

    // --- export ---

    /**
     * Builds an encrypted archive holding the given files.
     *
     * @param names           file names to export
     * @param password        password protecting the archive
     * @param isRootUser      whether the caller is the all-powerful {@code root} user
     * @return {@code { archive, fileName, files, warnings }}
     * @throws IOException if nothing is selected, a file is missing, disallowed or
     *                     too large, the selection duplicates a file, a size cap is
     *                     reached, or the password is refused
     */
    Map<String, Object> export(List<String> names, char[] password, boolean isRootUser) throws IOException {
        // The password is checked first, so a refused password fails before any file is read.
        ConfigArchiveCodec.checkPassword(password);
        // A null or empty list reaches the "at least one file" error. The MAX_FILES check counts
        // names after exact duplicates are removed.
        Set<String> requested = new LinkedHashSet<>(names == null ? List.of() : names);
        if (requested.isEmpty()) {
            throw new IOException("Choose at least one file to export");
        }
        if (requested.size() > MAX_FILES) {
            throw new IOException("An archive holds at most " + MAX_FILES + " files");
        }
        List<Map<String, Object>> files = new ArrayList<>();
        List<Map<String, Object>> warnings = new ArrayList<>();
        Set<String> exported = new HashSet<>();
        long totalBytes = 0;
        for (String name : requested) {
            // Validated and compared by file key, so the same file is not exported twice.
            String safeName = service.validateFilename(name);
            // The set is compared by file key, so "a.cfg" and " A.CFG" chosen together are
            // refused. Exact repeats were already folded silently by the LinkedHashSet above.
            if (!exported.add(fileKey(safeName))) {
                throw new IOException("The file " + safeName + " is selected more than once");
            }
            // This check comes before ensureArchiveFileAllowed, so even root cannot export this
            // file.
            if (ConfigFileFilter.isConfigurationFileOf("org.selveno.modules.osgiconfigmanager", safeName)) {
                throw new ConfigAccessDeniedException("Export denied: " + safeName
                        + " is the manager's own configuration, which holds the encryption secret");
            }
            service.ensureArchiveFileAllowed(safeName, isRootUser, "Export");
            Path path = service.resolveConfigPath(safeName);
            if (!Files.exists(path)) {
                throw new ConfigNotFoundException("File not found: " + safeName);
            }
            long size = Files.size(path);
            if (size > 5242880L) {
                throw new IOException("Export denied: " + safeName + " exceeds the maximum allowed size");
            }
            totalBytes += size;
            // Raw bytes are capped at twice the sealed limit, 67108864, which equals the
            // serialized payload cap. Files stop being read once the selection cannot fit: twelve
            // files of 5242880 bytes pass, the thirteenth exceeds it.
            if (totalBytes > MAX_ARCHIVE_BYTES * 2L) {
                throw new IOException(TOO_LARGE_TO_EXPORT);
            }
            String content = Files.readString(path, StandardCharsets.UTF_8);
            List<Map<String, String>> secrets = new ArrayList<>();
            int undecryptable = 0;
            String binding = EnvelopeBinding.ofFile(safeName);
            // envelopesIn returns a set, so an envelope repeated in the file is decrypted and
            // stored once. The replace at import rewrites every copy.
            for (String envelope : envelopesIn(content)) {
                try {
                    String value = CryptoEngine.decryptBound(
                            envelope.substring(4, envelope.length() - 1), binding);
                    Map<String, String> secret = new LinkedHashMap<>();
                    secret.put("envelope", envelope);
                    secret.put("value", value);
                    secrets.add(secret);
                } catch (IllegalStateException e) {
                    undecryptable++;
                }
            }
            if (undecryptable > 0) {
                // The undecryptable secrets of this file will not travel.
                Map<String, Object> warning = new LinkedHashMap<>();
                warning.put("name", safeName);
                warning.put("undecryptable", undecryptable);
                warnings.add(warning);
            }
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", safeName);
            file.put("content", content); // envelopes intact
            file.put("secrets", secrets);
            file.put("undecryptable", undecryptable);
            // The result is null when the caller may not read the usage. It serializes as JSON
            // null, and the preview then reports reference UNKNOWN.
            file.put("bundles", bundlesOf(safeName, isRootUser));
            files.add(file);
        }
        // One instant feeds both exportedAt and the file name, so they agree. The name is stamped
        // to the minute in UTC.
        Instant now = Instant.now();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("format", FORMAT);
        payload.put("exportedAt", now.toString());
        payload.put("selvenoVersion", selvenoVersion());
        payload.put("files", files);
        byte[] json = MAPPER.writeValueAsBytes(payload);
        if (json.length > ConfigArchiveCodec.MAX_PAYLOAD_BYTES) {
            throw new IOException(TOO_LARGE_TO_EXPORT);
        }
        byte[] sealed = ConfigArchiveCodec.seal(json, password);
        // This is the same limit open() enforces, so any archive this export produces is accepted
        // by size at import.
        if (sealed.length > MAX_ARCHIVE_BYTES) {
            throw new IOException(TOO_LARGE_TO_EXPORT);
        }
        // Only the count is logged: file names stay out of the audit line.
        LOGGER.info("[AUDIT] Exported {} configuration file(s) into an archive", files.size());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("archive", Base64.getEncoder().encodeToString(sealed));
        result.put("fileName", "osgi-configurations-" + FILE_STAMP.format(now) + ".ocmx");
        result.put("files", files.size());
        result.put("warnings", warnings);
        return result;
    }

    /**
     * The bundles using a file, split into users and metatype providers, or
     * {@code null} when the usage may not be read by the caller.
     */
    private Map<String, Object> bundlesOf(String filename, boolean isRootUser) throws IOException {
        List<Map<String, Object>> usage;
        try {
            usage = service.findBundleUsage(filename, isRootUser);
        } catch (ConfigAccessDeniedException e) {
            // Access denied: the usage stays undeterminable.
            return null;
        }
        List<Map<String, Object>> users = new ArrayList<>();
        List<Map<String, Object>> metatype = new ArrayList<>();
        for (Map<String, Object> entry : usage) {
            Map<String, Object> bundle = new LinkedHashMap<>();
            bundle.put("symbolicName", entry.get("symbolicName"));
            bundle.put("name", entry.get("name"));
            bundle.put("version", entry.get("version"));
            // A non-collection "usages" reads as empty, so that bundle lands in neither list. A
            // bundle with both METATYPE and another kind lands in both.
            Collection<?> usages = entry.get("usages") instanceof Collection ? (Collection<?>) entry.get("usages") : List.of();
            boolean describes = false;
            boolean uses = false;
            for (Object usageEntry : usages) {
                Object kind = usageEntry instanceof Map ? ((Map<?, ?>) usageEntry).get("kind") : null;
                if ("METATYPE".equals(kind)) {
                    describes = true;
                } else if (kind != null) {
                    uses = true;
                }
            }
            if (uses) {
                users.add(bundle);
            }
            if (describes) {
                metatype.add(bundle);
            }
        }
        Map<String, Object> bundles = new LinkedHashMap<>();
        bundles.put("users", users);
        bundles.put("metatype", metatype);
        return bundles;
    }

    // --- import, step 1: the preview ---

    /**
     * Reads an archive and reports what each file would do, WITHOUT writing
     * anything.
     *
     * @throws IOException if the archive cannot be decrypted or is not valid
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> preview(String archive, char[] password, boolean isRootUser)
            throws IOException {
        Payload payload = open(archive, password);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("exportedAt", payload.exportedAt);
        result.put("selveno", selvenoComparison(payload.selvenoVersion));
        Set<String> existing = new HashSet<>();
        for (Map<String, Object> file : service.listFiles(isRootUser)) {
            existing.add(String.valueOf(file.get("name")));
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (ArchivedFile file : payload.files) {
            files.add(previewFile(file, existing, isRootUser));
        }
        result.put("files", files);
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> previewFile(ArchivedFile file, Set<String> existing, boolean isRootUser)
            throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", file.name);
        // A refused file reports only name, allowed and refusal. Every other key is absent.
        String refusal = refusalFor(file.name, isRootUser);
        entry.put("allowed", refusal == null);
        if (refusal != null) {
            entry.put("refusal", refusal); // INVALID_NAME | NOT_PERMITTED | MANAGER_CONFIGURATION
            return entry;
        }
        // The file is looked up on disk, not in the caller's listing. So action is OVERWRITE even
        // for a file the listing hides.
        boolean exists = Files.exists(service.resolveConfigPath(file.name));
        entry.put("action", exists ? "OVERWRITE" : "CREATE");
        String stem = ConfigFileFilter.configurationStem(file.name);
        List<String> sameConfiguration = new ArrayList<>();
        for (String other : existing) {
            if (!other.equals(file.name) && ConfigFileFilter.configurationStem(other).equals(stem)) {
                sameConfiguration.add(other);
            }
        }
        // Case-sensitive order, so the result does not depend on the set's iteration order.
        sameConfiguration.sort(Comparator.naturalOrder());
        entry.put("sameConfiguration", sameConfiguration);
        entry.put("secrets", file.secrets.size());
        entry.put("undecryptable", file.undecryptable);
        List<Map<String, Object>> comparisons = new ArrayList<>();
        String reference = UNKNOWN;
        if (file.bundles != null) {
            // The bundles to compare: the users when there are any, the metatype
            // bundles otherwise. It is the bundle's version that matters, not the
            // Selveno one. NONE means no bundle was recorded at all.
            List<Map<String, Object>> referenceBundles;
            if (!file.bundles.users.isEmpty()) {
                reference = "USERS";
                referenceBundles = file.bundles.users;
            } else if (!file.bundles.metatype.isEmpty()) {
                reference = "METATYPE";
                referenceBundles = file.bundles.metatype;
            } else {
                reference = "NONE";
                referenceBundles = List.of();
            }
            Set<String> usedHere = bundlesUsingHere(file.name, isRootUser);
            BundleContext context = service.getBundleContext();
            Bundle[] installed = context == null ? null : context.getBundles();
            for (Map<String, Object> bundle : referenceBundles) {
                comparisons.add(compareBundle(bundle, installed, usedHere));
            }
        }
        entry.put("reference", reference);
        entry.put("bundles", comparisons);
        ObjectClassDefinition definition = service.metatypeForFile(file.name);
        Map<String, Integer> attributeTypes = attributeTypes(definition);
        Map<String, String> values = valuesOf(file.name, file.content);
        // Only OLDER, NEWER or DIFFERENT trigger the key check. With no comparisons at all,
        // nothing is checked.
        boolean versionsDiffer = comparisons.stream()
                .anyMatch(comparison -> !SAME.equals(comparison.get("comparison")) && !ABSENT.equals(comparison.get("comparison")));
        List<String> unknownKeys = new ArrayList<>();
        if (versionsDiffer && attributeTypes != null) {
            for (String key : values.keySet()) {
                if (!attributeTypes.containsKey(key) && !FRAMEWORK_KEY.matcher(key).matches()) {
                    unknownKeys.add(key);
                }
            }
        }
        entry.put("unknownKeys", unknownKeys);
        // This tells the client whether an empty unknownKeys list means "checked" or "not
        // checked": no version difference, or no metatype.
        entry.put("metatypeChecked", versionsDiffer && attributeTypes != null);
        List<String> clearSecrets = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // attributeTypes may be null, which leaves only the name heuristic. Empty values,
            // including YAML maps and lists read as "", are never reported.
            if (isSecret(value.getKey(), attributeTypes) && !isEnvelope(value.getValue())
                    && !value.getValue().isEmpty()) {
                // A secret-looking value stored in clear text, not as an envelope.
                clearSecrets.add(value.getKey());
            }
        }
        entry.put("clearSecrets", clearSecrets);
        return entry;
    }

    /** Why the target instance refuses a file—the same gates as the writes—or {@code null}. */
    private String refusalFor(String name, boolean isRootUser) {
        String safeName;
        try {
            safeName = service.validateFilename(name);
        } catch (IOException e) {
            return "INVALID_NAME";
        }
        // The manager check runs before the permission check, so root gets MANAGER_CONFIGURATION
        // rather than a pass.
        if (ConfigFileFilter.isConfigurationFileOf("org.selveno.modules.osgiconfigmanager", safeName)) {
            return "MANAGER_CONFIGURATION";
        }
        if (!service.isFilenameAllowed(safeName, isRootUser)) {
            return "NOT_PERMITTED";
        }
        return null;
    }

    /**
     * The symbolic names of the bundles the TARGET instance runs and which use
     * the file; empty when the usage cannot be read.
     */
    private Set<String> bundlesUsingHere(String filename, boolean isRootUser) {
        Set<String> names = new HashSet<>();
        try {
            for (Map<String, Object> entry : service.bundleUsageOfName(filename, isRootUser)) {
                names.add(String.valueOf(entry.get("symbolicName")));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("No bundle usage for the import preview of {}", logValue(filename), e);
        }
        return names;
    }

    /**
     * Compares one archived bundle with what the TARGET instance runs under the
     * same name. An active bundle is preferred, then the highest version; the
     * other installed versions are listed. Versions that do not compare as
     * numbers degrade to "same" or "different", never to invented order.
     *
     * @param installed every bundle the target runs, or {@code null} when the
     *        preview does not run in OSGi
     * @param usedHere   the symbolic names of the bundles using the file on the target
     */
    static Map<String, Object> compareBundle(Map<String, Object> archived, Bundle[] installed, Set<String> usedHere) {
        String symbolicName = String.valueOf(archived.get("symbolicName"));
        String archivedVersion = String.valueOf(archived.get("version"));
        Map<String, Object> comparison = new LinkedHashMap<>();
        comparison.put("symbolicName", symbolicName);
        comparison.put("name", archived.get("name"));
        comparison.put("archiveVersion", archivedVersion);
        List<Bundle> installedMatches = new ArrayList<>();
        // A bundle that does not use this file on the target does not describe it there.
        if (installed != null && usedHere.contains(symbolicName)) {
            for (Bundle bundle : installed) {
                if (symbolicName.equals(bundle.getSymbolicName())) {
                    installedMatches.add(bundle);
                }
            }
        }
        if (installedMatches.isEmpty()) {
            comparison.put("comparison", ABSENT);
            comparison.put("otherVersions", List.of());
            return comparison;
        }
        // Booleans order false before true, so after reversed() an active bundle comes first, then
        // the highest version. With 1.0 active and 2.0 installed but inactive, 1.0 is the target.
        installedMatches.sort(Comparator.comparing(
                        (Bundle bundle) -> bundle.getState() == Bundle.ACTIVE)
                .thenComparing((Function<Bundle, Version>) Bundle::getVersion)
                .reversed());
        Bundle target = installedMatches.get(0);
        comparison.put("targetVersion", String.valueOf(target.getVersion()));
        comparison.put("targetActive", target.getState() == Bundle.ACTIVE);
        comparison.put("comparison", compareVersions(archivedVersion, target.getVersion()));
        Set<String> others = new TreeSet<>();
        // TreeSet sorts as text and folds equal versions, so "10.0.0" is listed before "9.0.0".
        for (Bundle other : installedMatches.subList(1, installedMatches.size())) {
            others.add(String.valueOf(other.getVersion()));
        }
        comparison.put("otherVersions", new ArrayList<>(others));
        return comparison;
    }

    /** The verdict between an archived bundle version and the installed one. */
    static String compareVersions(String archived, Version target) {
        Version source;
        try {
            source = Version.parseVersion(archived);
        } catch (IllegalArgumentException e) {
            return archived.equals(String.valueOf(target)) ? SAME : DIFFERENT;
        }
        // A negative order means the installed version is below the archived one. Version equality
        // ignores missing parts, so archived "1.0" against installed 1.0.0 is SAME. A string that
        // does not parse falls back to exact text equality.
        int order = target.compareTo(source);
        return order == 0 ? SAME : order < 0 ? OLDER : NEWER;
    }

    /** The Selveno versions, compared only so the preview can inform the user. */
    private Map<String, Object> selvenoComparison(String archived) {
        String target = selvenoVersion();
        Map<String, Object> selveno = new LinkedHashMap<>();
        selveno.put("archiveVersion", archived);
        selveno.put("targetVersion", target);
        if (archived == null || target == null) {
            selveno.put("comparison", UNKNOWN);
        } else {
            selveno.put("comparison", compareSelvenoVersions(archived, target));
        }
        return selveno;
    }

    /** The Selveno verdict: SAME / OLDER / NEWER / DIFFERENT. */
    static String compareSelvenoVersions(String archived, String target) {
        int[] source = numbers(archived);
        int[] here = numbers(target);
        if (source == null || here == null) {
            return archived.equals(target) ? SAME : DIFFERENT;
        }
        // Missing parts count as zero, so "8.2" and "8.2.0" are SAME. Archived "8.1.3" against
        // target "8.2.0" differs at the second part, 1 < 2, giving NEWER. Text after the numeric
        // prefix, such as a "-SNAPSHOT" suffix, is ignored.
        for (int i = 0; i < Math.max(source.length, here.length); i++) {
            int a = i < source.length ? source[i] : 0;
            int b = i < here.length ? here[i] : 0;
            if (a != b) {
                return b < a ? OLDER : NEWER;
            }
        }
        return SAME;
    }

    private static int[] numbers(String version) {
        Matcher matcher = Pattern.compile("^(\\d+(?:\\.\\d+)*)").matcher(version.trim());
        if (!matcher.find()) {
            return null;
        }
        String[] parts = matcher.group(1).split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                // A part too large for an int makes the whole version non-numeric, so the caller
                // falls back to exact text equality.
                return null;
            }
        }
        return numbers;
    }

    // --- import, step 2: the write ---

    /**
     * Imports the selected files; the others are left intact. Never throws on a
     * file: the outcome of each file is reported, because a partial import is
     * expected behaviour.
     *
     * @param names the files to import; {@code null} or empty imports none
     * @return {@code { imported: [names], failed: [ {name, error} ] }}
     * @throws IOException if the archive cannot be decrypted (nothing was written)
     */
    Map<String, Object> importFiles(String archive, char[] password, List<String> names, boolean isRootUser)
            throws IOException {
        // Decryption and parsing finish before the first write, so a bad archive or password
        // writes nothing.
        Payload payload = open(archive, password);
        Map<String, ArchivedFile> byName = new LinkedHashMap<>();
        for (ArchivedFile file : payload.files) {
            byName.put(file.name, file);
        }
        List<String> imported = new ArrayList<>();
        List<Map<String, String>> failed = new ArrayList<>();
        // Requested names match archived names exactly and case-sensitively. Unlike the duplicate
        // check in open, fileKey is not used here.
        for (String name : new LinkedHashSet<>(names == null ? List.of() : names)) {
            ArchivedFile file = byName.get(name);
            try {
                if (file == null) {
                    throw new IOException("Not in the archive");
                }
                // Permissions are checked again at write time rather than trusting the preview's
                // verdict.
                String refusal = refusalFor(file.name, isRootUser);
                if (refusal != null) {
                    throw new ConfigAccessDeniedException("Import denied: " + file.name + " (" + refusal + ")");
                }
                String binding = EnvelopeBinding.ofFile(file.name);
                String content = file.content;
                for (Secret secret : file.secrets) {
                    // replace() swaps every occurrence of the source envelope, and the secrets are
                    // distinct after open, so each source envelope is re-sealed exactly once.
                    // Envelopes whose plaintext was not carried stay as they were in the content.
                    content = content.replace(secret.envelope,
                            "ENC(" + CryptoEngine.encryptBound(secret.value, binding) + ")");
                }
                service.saveFile(file.name, Map.of("rawContent", content), isRootUser);
                imported.add(file.name);
                LOGGER.info("[AUDIT] Imported {} from an archive", logValue(file.name));
            } catch (IOException | RuntimeException e) {
                // The client gets only a vetted message (see clientMessage).
                Map<String, String> failure = new LinkedHashMap<>();
                // The requested name is reported, since file is null when the name is not in the
                // archive.
                failure.put("name", name);
                failure.put("error", clientMessage(e));
                failed.add(failure);
                LOGGER.warn("[AUDIT] Import of {} from an archive failed: {}", logValue(name), logValue(e.getMessage()));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("imported", imported);
        result.put("failed", failed);
        return result;
    }

    /**
     * The text a failing import reports to the client: the exception's own
     * message only for the reporting types the service raises for the caller to
     * read ({@link IOException} itself, denial, absence, conflict); anything
     * else gets a generic text, as cause messages leak local paths and the
     * like. A subclass of {@link IOException} that is not a reporting type does
     * NOT get through: equality is tested, not the supertype.
     */
    static String clientMessage(Exception e) {
        // Class equality, not instanceof: a FileNotFoundException or other IOException subclass
        // gets the generic text. So does a reporting type with a null message.
        boolean own = e.getClass() == IOException.class
                || e instanceof ConfigAccessDeniedException
                || e instanceof ConfigNotFoundException
                || e instanceof ConfigConflictException;
        return own && e.getMessage() != null ? e.getMessage() : "The file could not be written";
    }

    // --- shared ---

    /** A value made log-safe (control characters would forge a log line). */
    static String logValue(String value) {
        // "a\nb" becomes "a_b", so a value cannot start a new log line.
        return value == null ? null : LOG_UNSAFE.matcher(value).replaceAll("_");
    }

    /**
     * The identity of an archived file: trimmed and case-folded, so names that
     * differ only by case or surrounding blanks count as the same file.
     */
    static String fileKey(String name) {
        // Locale.ROOT keeps folding independent of the server locale; " App.CFG" becomes
        // "app.cfg".
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isEnvelope(String value) {
        // The trimmed value must be exactly one envelope. "ENC(x) ENC(y)" or text around an
        // envelope is not one.
        return ENVELOPE.matcher(value.trim()).matches();
    }

    static boolean isSecret(String key, Map<String, Integer> attributeTypes) {
        Integer type = attributeTypes == null ? null : attributeTypes.get(key);
        if (type != null && type == AttributeDefinition.PASSWORD) {
            return true;
        }
        // A declared PASSWORD is always a secret, and another declared non-string type never is.
        // STRING or undeclared keys fall back to the name pattern, where "db.password" matches.
        if (type != null && type != AttributeDefinition.STRING) {
            // A declared non-string type is a typing guarantee: the heuristic only
            // guesses, and must not hide a number (selveno.keystore.password.timeout)
            // or a boolean. Unknown keys have a null type and keep the heuristic.
            return false;
        }
        // find() matches anywhere in the key and ignores case, so "apiKey" and "oauth.token.url"
        // both count.
        return SECRET_NAME.matcher(key).find();
    }

    /** The metatype's attribute types, or {@code null} without a metatype. */
    private static Map<String, Integer> attributeTypes(ObjectClassDefinition definition) {
        // Without a metatype this returns null, which skips the unknown-key check. A metatype with
        // no attributes yields an empty map, so every non-framework key is unknown.
        if (definition == null) {
            return null;
        }
        AttributeDefinition[] attributes = definition.getAttributeDefinitions(ObjectClassDefinition.ALL);
        Map<String, Integer> types = new LinkedHashMap<>();
        if (attributes != null) {
            for (AttributeDefinition attribute : attributes) {
                types.put(attribute.getID(), attribute.getType());
            }
        }
        return types;
    }

    /** The defined properties of an archived file. */
    static Map<String, String> valuesOf(String name, String content) {
        Map<String, String> values = new LinkedHashMap<>();
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".yml") || lower.endsWith(".yml.disabled")) {
            Object parsed;
            try {
                parsed = ConfigFileCodec.parseYaml(content);
            } catch (RuntimeException e) {
                // Unparseable YAML yields no values, hence no unknown keys and no clear secrets.
                return values;
            }
            if (parsed instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) parsed).entrySet()) {
                    Object value = entry.getValue();
                    values.put(String.valueOf(entry.getKey()),
                            value instanceof Map || value instanceof List ? "" : String.valueOf(value));
                }
            }
        } else {
            for (String line : content.split("\\R")) {
                Map<String, String> entry = ConfigFileCodec.parseCfgLine(line);
                if ("property".equals(entry.get("type"))) {
                    // A repeated key keeps its first position but its last value. A property
                    // without a value reads as "".
                    values.put(entry.get("key"), entry.get("value") == null ? "" : entry.get("value"));
                }
            }
        }
        return values;
    }

    private static Payload open(String archive, char[] password) throws IOException {
        if (archive == null || archive.isBlank()) {
            throw new IOException("No archive was given");
        }
        // Bound BEFORE decoding: Base64 expands by 4/3, with a margin for the
        // whitespace of wrapped lines.
        int maxChars = (MAX_ARCHIVE_BYTES * 4) / 3 + 2;
        // The raw text may carry up to one eighth more for line breaks, here 44739244 + 5592405 =
        // 50331649 characters. This rejects a huge string before the whitespace-stripping copy is
        // made.
        if (archive.length() > maxChars + maxChars / 8) {
            throw new IOException("The archive is larger than " + (MAX_ARCHIVE_BYTES / (1024 * 1024))
                    + " MiB");
        }
        byte[] bytes;
        // MIME line breaks are stripped, so the basic decoder accepts wrapped text as well as a
        // single line.
        String compact = archive.replaceAll("\\s", ""); // MIME Base64 wraps its lines
        if (compact.length() > maxChars) {
            throw new IOException("The archive is larger than " + (MAX_ARCHIVE_BYTES / (1024 * 1024))
                    + " MiB");
        }
        try {
            bytes = Base64.getDecoder().decode(compact);
        } catch (IllegalArgumentException e) {
            // Not Base64 at all: it cannot be an archive of this manager.
            throw new ConfigArchiveCodec.ArchiveException("This file is not an archive of the OSGi Configurations Manager");
        }
        byte[] json = ConfigArchiveCodec.open(bytes, password);
        Map<?, ?> root;
        try {
            // A non-object top level such as a JSON array fails here and is reported as damaged.
            root = MAPPER.readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            // Unparseable = damaged. The format verdict is given only once the
            // format field has been read.
            throw new ConfigArchiveCodec.ArchiveException("The archive is damaged");
        } catch (IOException e) {
            throw new ConfigArchiveCodec.ArchiveException("The archive is damaged", e);
        }
        // Jackson reads 1 as an Integer, so only an integer 1 passes. A missing, textual ("1") or
        // fractional (1.0) format gets this same message too.
        if (!Integer.valueOf(FORMAT).equals(root.get("format"))) {
            throw new ConfigArchiveCodec.ArchiveException(
                    "This archive was made by a newer version of the OSGi Configurations Manager");
        }
        Payload payload = new Payload();
        payload.exportedAt = root.get("exportedAt") instanceof String ? (String) root.get("exportedAt") : null;
        payload.selvenoVersion = root.get("selvenoVersion") instanceof String ? (String) root.get("selvenoVersion") : null;
        List<?> files = root.get("files") instanceof List ? (List<?>) root.get("files") : List.of();
        // An archive with no files, or with more than MAX_FILES, is damaged. A missing or non-list
        // "files" reads as empty.
        if (files.isEmpty() || files.size() > MAX_FILES) {
            throw new ConfigArchiveCodec.ArchiveException("The archive is damaged");
        }
        // Names compared by file key (see fileKey), independently of how the
        // filesystem folds case.
        Set<String> seen = new HashSet<>();
        for (Object item : files) {
            if (!(item instanceof Map)) {
                throw new ConfigArchiveCodec.ArchiveException("The archive is damaged");
            }
            Map<?, ?> map = (Map<?, ?>) item;
            ArchivedFile file = new ArchivedFile();
            if (!(map.get("name") instanceof String) || !(map.get("content") instanceof String)) {
                throw new ConfigArchiveCodec.ArchiveException("The archive is damaged");
            }
            // Names are trimmed before the key check, so " a.cfg" and "a.cfg" clash.
            file.name = ((String) map.get("name")).trim();
            file.content = (String) map.get("content");
            if (!seen.add(fileKey(file.name))) {
                throw new ConfigArchiveCodec.ArchiveException("The archive holds the same file more than once");
            }
            // The byte length is measured in UTF-8, matching the per-file size limit applied at
            // export.
            if (file.content.getBytes(StandardCharsets.UTF_8).length > 5242880) {
                throw new ConfigArchiveCodec.ArchiveException(
                        "The archive holds a file larger than the maximum allowed size");
            }
            if (map.get("secrets") instanceof List) {
                // The secrets travel as pairs {envelope, value}. Only the pairs whose
                // envelope really exists in the content are kept, each at most once.
                Set<String> present = envelopesIn(file.content);
                for (Object secret : (List<?>) map.get("secrets")) {
                    if (secret instanceof Map) {
                        Object envelope = ((Map<?, ?>) secret).get("envelope");
                        Object value = ((Map<?, ?>) secret).get("value");
                        // remove() both proves the envelope is live in this content and accepts it
                        // only once. Invented, stale or repeated pairs are dropped, so the import
                        // only replaces text that really exists.
                        if (envelope instanceof String && value instanceof String && present.remove(envelope)) {
                            file.secrets.add(new Secret((String) envelope, (String) value));
                        }
                    }
                }
            }
            // A missing or non-integer count reads as 0. It is carried for the preview and not
            // re-verified.
            file.undecryptable = map.get("undecryptable") instanceof Integer ? (Integer) map.get("undecryptable") : 0;
            // Missing or malformed bundle data leaves bundles null, which the preview shows as
            // UNKNOWN.
            if (map.get("bundles") instanceof Map) {
                Map<?, ?> bundles = (Map<?, ?>) map.get("bundles");
                file.bundles = new Bundles(bundleList(bundles.get("users")), bundleList(bundles.get("metatype")));
            }
            payload.files.add(file);
        }
        return payload;
    }

    /**
     * One list of bundles read from the archive, keeping only the well-formed
     * entries {@code {symbolicName, version}}: they are rendered in the
     * preview and must not reach the response on trust. {@code null}
     * (the key is absent when the bundle list is not recorded) reads as empty.
     */
    private static List<Map<String, Object>> bundleList(Object value) {
        List<Map<String, Object>> bundles = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map
                        && ((Map<?, ?>) item).get("symbolicName") instanceof String
                        && ((Map<?, ?>) item).get("version") instanceof String) {
                    Map<String, Object> bundle = new LinkedHashMap<>();
                    bundle.put("symbolicName", ((Map<?, ?>) item).get("symbolicName"));
                    // Only symbolicName, name and version are copied; any other key in the archive
                    // is dropped.
                    bundle.put("name", ((Map<?, ?>) item).get("name") instanceof String
                            ? ((Map<?, ?>) item).get("name") : null);
                    bundle.put("version", ((Map<?, ?>) item).get("version"));
                    bundles.add(bundle);
                }
            }
        }
        return bundles;
    }

    /** The live {@code ENC(...)} envelopes of a content, outside comments, in order of appearance. */
    static Set<String> envelopesIn(String content) {
        Set<String> envelopes = new LinkedHashSet<>();
        Matcher matcher = ENVELOPE.matcher(content);
        while (matcher.find()) {
            // Envelopes in comments are skipped, both at export and when checking secret pairs at
            // import.
            if (!EnvelopeMigration.inComment(content, matcher.start())) {
                envelopes.add(matcher.group());
            }
        }
        return envelopes;
    }

    /** Selveno version, or {@code null} when it cannot be read. */
    static String selvenoVersion() {
        try {
            return Selveno.VERSION;
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }
}
