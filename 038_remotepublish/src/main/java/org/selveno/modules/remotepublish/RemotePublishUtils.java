/*
 * Builds JSON tables for the remote-publication admin views from JournalService: the journals per
 * base path, the journals inside a time window, and the log entries of one journal. It also
 * computes the MD5 content hash of a node, used to compare content between repositories. The hash
 * covers the node's own properties in name order, each value hashed by its type, and then the
 * filtered list of child names; live properties and caller-skipped properties are left out.
 * Repository lookups run under a system session through JCRTemplate.
 */
package org.selveno.modules.remotepublish;

import com.google.common.base.Joiner;
import com.google.common.primitives.Longs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.touk.throwing.ThrowingFunction;

public class RemotePublishUtils {
    /**
     * Pattern shared by the formatters below. Each call builds its own SimpleDateFormat because
     * that class is not thread-safe, so the formatter must not become a shared static.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS zzz";
    public static final String PERM_REMOTE_PUBLICATION_ADMIN_ACTIONS = "remote-publication-admin-actions";
    private static Logger logger = LoggerFactory.getLogger(RemotePublishUtils.class);

    private RemotePublishUtils() {
    }

    /**
     * Returns one array per journal, laid out as [basePath, eventCount, last event time in
     * DATE_FORMAT, site default language]. The language comes from a separate system-session
     * lookup for each journal and is null when that lookup fails.
     */
    public static JSONArray getJournalsInformation() {
        JSONArray result = new JSONArray();

        JournalService journalService = JournalService.getInstance();
        List<JournalInfo> infos = journalService.getJournalInfos();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

        for (JournalInfo info : infos) {
            JSONArray jsonInfo = new JSONArray();
            jsonInfo.put(info.getBasePath());
            jsonInfo.put(info.getEventCount());
            jsonInfo.put(simpleDateFormat.format(new Date(info.getLastEventTimestamp())));
            jsonInfo.put(getDefaultLanguage(info.getBasePath()));
            result.put(jsonInfo);
        }
        return result;
    }

    /**
     * Resolves the site that contains basePath and returns its default language. A missing node or
     * any other RepositoryException is logged and yields null, so callers write null into their
     * rows instead of failing.
     */
    public static String getDefaultLanguage(String basePath) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.getNode(basePath).getResolveSite().getDefaultLanguage());
        } catch (RepositoryException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns one row per journal between start and end: [id, formatted event date, raw event
     * date, entry count, default language]. Once the array holds limit rows, the next handle call
     * throws WrittenByteCountLimitExceededException, which is caught below to end the parse early;
     * a limit of 0 therefore gives an empty array.
     */
    public static JSONArray getJournalEntries(String basePath, long start, long end, final int limit) throws Exception {

        final String defaultLanguage = getDefaultLanguage(basePath);
        final JSONArray result = new JSONArray();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

        JournalService journalService = JournalService.getInstance();

        try {
            journalService.parseJournalEntries(start, end, basePath, new JournalService.JournalHandlerAdaptor() {
                @Override
                public void handle(Journal journal) throws IOException, LogService.WrittenByteCountLimitExceededException {
                    if (result.length() >= limit) {
                        throw new LogService.WrittenByteCountLimitExceededException(0, null);
                    }
                    JSONArray jsonInfo = new JSONArray();
                    jsonInfo.put(journal.getId());
                    jsonInfo.put(simpleDateFormat.format(journal.getEventDate()));
                    jsonInfo.put(journal.getEventDate());
                    // The entry count is found by reading the journal until EOFException. Any
                    // other read error is logged, and the count reached so far is still reported.
                    int count = 0;
                    try (JournalInputStream ois = new JournalInputStream(journal)) {
                        while (true) {
                            ois.readEntry();
                            count++;
                        }
                    } catch (EOFException ignored) {
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    jsonInfo.put(count);
                    jsonInfo.put(defaultLanguage);
                    result.put(jsonInfo);
                }
            });
        } catch (LogService.WrittenByteCountLimitExceededException ignore) {
        }

        return result;
    }

    /**
     * Reads entries in order and drops the first start of them. With start 10 and limit 5 it reads
     * entries 0 to 14 and returns 10 to 14, each tagged with its index. A shorter journal ends the
     * loop through EOFException and returns what was collected.
     */
    public static JSONArray getEntryDetails(String id, int start, int limit) throws Exception {
        JournalService journalService = JournalService.getInstance();
        Journal journal = journalService.getJournalEntry(Long.parseLong(id));
        JSONArray entries = new JSONArray();

        try (JournalInputStream ois = new JournalInputStream(journal)) {
            for (int count = 0; count < start + limit; count++) {
                LogEntry entry = ois.readEntry();
                if (count >= start) {
                    entries.put(getJSONEntry(entry, count));
                }
            }
        } catch (EOFException ignored) {
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return entries;
    }

    /**
     * Builds [index, path, label, detail] for one entry, mapping each event code to a label. Node
     * moves join the infos map as "key -> value" pairs separated by " | ". An unlisted code adds
     * neither label nor detail, so that row has only two elements.
     */
    private static JSONArray getJSONEntry(LogEntry logEntry, int count) throws Exception {
        final JSONArray jsonEntry = new JSONArray();
        jsonEntry.put(count);
        jsonEntry.put(logEntry.getPath());
        switch (logEntry.getEventType()) {
            case 1:
                jsonEntry.put("Node added");
                jsonEntry.put(logEntry.getNodeType());
                break;
            case 2:
                jsonEntry.put("Node removed");
                jsonEntry.put("");
                break;
            case 4:
                jsonEntry.put("Property added");
                getPropertyValue(logEntry, jsonEntry);
                break;
            case 8:
                jsonEntry.put("Property removed");
                jsonEntry.put("");
                break;
            case 16:
                jsonEntry.put("Property changed");
                getPropertyValue(logEntry, jsonEntry);
                break;
            case 128:
                jsonEntry.put("Backup");
                jsonEntry.put("");
                break;
            case 32:
                jsonEntry.put("Node moved");
                jsonEntry.put(Joiner.on(" | ").withKeyValueSeparator(" -> ").join(logEntry.getInfos()));
                break;
            case 256:
                jsonEntry.put("Restore");
                jsonEntry.put("");
                break;
        }
        return jsonEntry;
    }

    /**
     * Byte arrays are replaced by a size summary such as "[binary data, 1024 bytes]", so raw
     * binary content never enters the JSON.
     */
    private static void getPropertyValue(LogEntry logEntry, JSONArray jsonEntry) throws IOException, ClassNotFoundException {
        Object value = logEntry.getValue();
        if (value instanceof byte[]) {
            jsonEntry.put("[binary data, " + ((byte[]) value).length + " bytes]");
        } else {
            jsonEntry.put(value);
        }
    }

    /**
     * @param basePath
     *            The base content path the channel on which we are pubslishing
     *            is configured for
     * @param propertiesToSkip
     *            A set of inter-cluster properties to exclude from the hash
     * @throws RepositoryException
     * @throws IOException
     */
    public static byte[] getHash(JCRNodeWrapper node, String basePath, boolean remote, Set<String> propertiesToSkip) throws RepositoryException, IOException {
        logger.debug("Getting hash for {} ", node.getPath());
        // The TreeMap orders properties by name, so the hash does not depend on the order in which
        // the repository returns them.
        SortedMap<String, Property> sorted = new TreeMap<>();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JCRSessionWrapper session = node.getSession();

        // live values are excluded from hash computation
        final Set<String> liveProperties = getLiveProperties(node);

        PropertyIterator pi = node.getRealNode().getProperties();
        while (pi.hasNext()) {
            Property property = pi.nextProperty();
            // skipping computing hash for property listed as "skippable"
            if (!propertiesToSkip.contains(property.getName())) {
                // skipping computing hash for live property
               if (!liveProperties.contains(property.getName())) {
                    sorted.put(property.getName(), property);
                }
            }
        }
        logger.debug("Properties list : {}", sorted.keySet());
        for (Property property : sorted.values()) {
            if (!property.isMultiple()) {
                byte[] hash = getHash(property.getValue(), basePath, session);
                if (logger.isDebugEnabled()) {
                    logger.debug("Hash for {} = {}", property.getName(), Base64.encodeBase64String(hash));
                }
                IOUtils.write(hash, baos);
            } else {
                Value[] values = property.getValues();
                // we need to sort values so that hashes are the same everytime
                SortedMap<String, byte[]> sortedVals = new TreeMap<>();
                for (Value value : values) {
                    byte[] hash = getHash(value, basePath, session);
                    // Keying by the Base64 form of each value hash gives both sides the same value
                    // order. Equal values produce the same key, so each distinct value is written
                    // only once.
                    sortedVals.put(Base64.encodeBase64String(hash), hash);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Hash for {} = {}", property.getName(), sortedVals.keySet());
                }
                for (byte[] bytes : sortedVals.values()) {
                    IOUtils.write(bytes, baos);
                }
            }
        }
        JCRNodeIteratorWrapper it = node.getNodes();
        // Children of a type with orderable child nodes keep repository order in a LinkedHashSet,
        // so reordering them changes the hash. Site nodes and unordered types use a TreeSet sorted
        // by name.
        Set<String> l = node.getPrimaryNodeType().hasOrderableChildNodes() && !(node instanceof JCRSiteNode) ? new LinkedHashSet<String>() : new TreeSet<String>();
        while (it.hasNext()) {
            JCRNodeWrapper child = it.nextNode();
            // When remote is true, only children carrying rpSourceUuid count. Otherwise, children
            // that isUGC marks as user generated are left out.
            if ((remote && child.hasProperty("rpSourceUuid")) || (!remote && !isUGC(child))) {
                l.add(child.getName());
            }
        }
        logger.debug("Children list : {}", l);
        // The name list is hashed as its toString text, for example "[a, b]", in the platform
        // default charset, after all property hashes. The MD5 of the whole buffer is the node
        // hash.
        IOUtils.write(l.toString().getBytes(), baos);
        byte[] hash = DigestUtils.md5(baos.toByteArray());
        if (logger.isDebugEnabled()) {
            logger.debug("Global hash for node {} = {}", node.getPath(), Base64.encodeBase64String(hash));
        }

        return hash;
    }

    // Computes hash for a unique value
    private static byte[] getHash(Value value, String basePath, JCRSessionWrapper session) throws RepositoryException {
        // A date hashes its 8-byte big-endian epoch milliseconds, so the same instant in different
        // time zones hashes alike.
        switch (value.getType()) {
        case PropertyType.DATE:
            return DigestUtils.md5(Longs.toByteArray(value.getDate().getTimeInMillis()));
        // A reference hashes the target path with basePath stripped from its start, so
        // /sites/a/home with basePath /sites/a hashes "/home". A target that cannot be found
        // hashes as the empty string.
        case PropertyType.REFERENCE:
        case PropertyType.WEAKREFERENCE:
            String path = null;
            try {
                path = session.getNodeByIdentifier(value.getString()).getPath();
                if (path.startsWith(basePath)) {
                    path = path.substring(basePath.length());
                }
            } catch (ItemNotFoundException e) {
                path = "";
            }
            return DigestUtils.md5(path.getBytes());
        default:
            // Every other type hashes its string form in the platform default charset.
            return DigestUtils.md5(value.getString().getBytes());
        }
    }

    // checks whether the current user holds the remote publication admin permission on the main resource node
    public static boolean hasRemotePublicationAdminPermission(RenderContext renderContext) {
        return renderContext.getMainResource().getNode().hasPermission(PERM_REMOTE_PUBLICATION_ADMIN_ACTIONS);
    }

    /**
     * retrieves last replay information from remote publication config nodes for
     * a given base path
     *
     * @param basePath
     *            the base path we are retrieving last replay information
     * @return a set of JSONObject that holds the name of the RP config node and
     *         the long value of the lastReplay property
     * @throws RepositoryException
     */
    public static JSONArray getLastReplayInfo(final String basePath) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(

        new JCRCallback<JSONArray>() {

            @Override
            public JSONArray doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JSONArray result = new JSONArray();
                try {
                    // Without /remotePublications the result is an empty array.
                    if (session.nodeExists("/remotePublications")) {
                        for (JCRNodeWrapper rpConfig : (session.getNode("/remotePublications").getNodes())) {
                            // A config matches when its "node" property points at basePath, and
                            // then lastReplay is reported. Otherwise, if basePath is the system
                            // site path, systemSiteLastReplay is reported. A missing property
                            // reports 0, and configs matching neither case are left out.
                            if (StringUtils.equals(rpConfig.getProperty("node").getNode().getPath(), basePath)) {
                                JSONObject replay = new JSONObject();
                                replay.put("config", rpConfig.getName());
                                replay.put("replay",
                                        rpConfig.hasProperty("lastReplay") ? rpConfig.getProperty("lastReplay").getLong() : 0);
                                result.put(replay);
                            } else if (StringUtils.equals(JCRContentUtils.getSystemSitePath(), basePath)) {
                                JSONObject replay = new JSONObject();
                                replay.put("config", rpConfig.getName());
                                replay.put("replay",
                                        rpConfig.hasProperty("systemSiteLastReplay") ? rpConfig.getProperty("systemSiteLastReplay").getLong() : 0);
                                result.put(replay);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The configs added before the JSONException are still returned.
                    logger.error("Error will retrieving last replay information on remote publication config nodes", e);
                }
                return result;
            }
        });

    }

    /**
     * Walks up the ancestors until one has j:originWS, which decides: true only when its value is
     * "live". Reaching "/" without finding the property gives false. Because && binds tighter than
     * ||, a node whose j:originWS has another value returns false without checking its parent.
     */
    public static boolean isUGC(JCRNodeWrapper child) throws RepositoryException {
        return child.hasProperty("j:originWS") && child.getProperty("j:originWS").getString()
                .equals("live") || (!child.hasProperty("j:originWS") && !child.getPath().equals("/") && isUGC(child.getParent()));
    }

    /**
     * Returns the string values of the multi-valued j:liveProperties, or an empty set when the
     * property is absent. ThrowingFunction.unchecked lets a RepositoryException from getString
     * leave the stream as an unchecked exception.
     */
    public static Set<String> getLiveProperties(JCRNodeWrapper node) throws RepositoryException {
        if (node.hasProperty("j:liveProperties")) {
           return Arrays.stream(node.getProperty("j:liveProperties").getValues())
                     .map(ThrowingFunction.unchecked(Value::getString))
                     .collect(Collectors.toSet());
        } else {
           return Collections.emptySet();
        }
    }

    /**
     * Formats epoch milliseconds as ISO 8601 in the JVM default time zone.
     */
    public static String unixToISODate(long lastReplay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastReplay);
        return ISO8601.format(calendar);
    }
}
