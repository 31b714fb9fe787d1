/*
 * Records changes to JCR content as serialized journal entries grouped by base path, stores them
 * as Hibernate Journal rows, and reads them back in date order. addEntry turns each Event into a
 * LogEntry and writes it to an in-memory JournalOutputStream for its base path, which getOut hands
 * out. saveEventsBatch closes that buffer, stores its bytes as one Journal row and clears the
 * slot, so the next getOut starts a new buffer. createLog, recreateLog and deleteAndRecreateNodes
 * build events by walking the live tree, and parseJournalEntries passes stored rows in chunks to a
 * JournalHandler. The set of allowed site paths is shared state: start fills it and the enable and
 * disable methods change it.
 */
package org.selveno.modules.remotepublish;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.observation.Event;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.DatabaseUtils;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalService {

    /**
     * No-op implementation of every JournalHandler method, so a caller overrides only the
     * callbacks it needs.
     */
    public static class JournalHandlerAdaptor implements  JournalHandler {

        @Override
        public void handle(Journal journal) throws IOException, LogService.WrittenByteCountLimitExceededException {

        }

        @Override
        public void beforeChunk() {

        }

        @Override
        public void afterChunk(long read) {

        }
    }

    /**
     * Callback for parseJournalEntries: beforeChunk runs before each chunk's transaction, handle
     * runs for each row, and afterChunk runs in a finally with the count read in that chunk, even
     * when handle threw.
     */
    public interface  JournalHandler {
        void handle(Journal journal) throws IOException, LogService.WrittenByteCountLimitExceededException;
        void beforeChunk();
        void afterChunk(long readSize);
    }

    private static final Logger logger = LoggerFactory.getLogger(JournalService.class);

    /**
     * BASE_PATH and EVENT_DATE are Journal property names used in Criteria queries; EVENT_COUNT is
     * a projection alias that aliasToBean maps onto JournalInfo.
     */
    public static final String BASE_PATH = "basePath";
    public static final String EVENT_COUNT = "eventCount";
    public static final String EVENT_DATE = "eventDate";

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches LazyHolder, and the JVM's
     * class initialization makes that happen once.
     */
    private static class LazyHolder {
        private static final JournalService INSTANCE = new JournalService();
    }

    public static JournalService getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Set through setSessionFactoryBean; every database method dereferences it, so it must be set
     * before any of them is called.
     */
    private SessionFactory sessionFactoryBean;

    /**
     * Used only to schedule the background recreation jobs; it must be set before
     * recreateSiteLogAsync or deleteAndRecreateNodesAsync is called.
     */
    private SchedulerService schedulerService;

    /**
     * Names of properties that are never journalled; addEntry and checkExternalReferences both
     * check it. The setter replaces the whole set.
     */
    private Set<String> propertiesToNotExport = new HashSet<String>();

    private boolean enabled = true;
    /**
     * Maximum rows per query page in parseJournalEntries; a page that returns fewer rows than this
     * ends the read loop.
     */
    private int journalEntriesReadChunkSize = 100;

    /**
     * SRC_CHILD_REL_PATH, SRC_ABS_PATH, DEST_CHILD_REL_PATH and DEST_ABS_PATH are keys read from a
     * move event's info map; SRC_CHILD_PATH and DEST_CHILD_PATH are the keys written to the
     * journal for a reorder.
     */
    public static final String SRC_CHILD_REL_PATH = "srcChildRelPath";

    public static final String SRC_ABS_PATH = "srcAbsPath";

    public static final String SRC_CHILD_PATH = "srcChildPath";

    public static final String DEST_CHILD_REL_PATH = "destChildRelPath";

    public static final String DEST_ABS_PATH = "destAbsPath";

    public static final String DEST_CHILD_PATH = "destChildPath";

    /**
     * Site base paths for which journal writing is enabled. getAllowedPathsForRemotePublication
     * returns this same set, not a copy.
     */
    private Set<String> allowedPathsForRemotePublication = new HashSet<String>();

    /**
     * Reads the journal's entries in order and returns the base path of the first entry whose path
     * is not null. It returns null for an empty journal, and also when reading fails, because the
     * loop only keeps going while basePath is still null.
     */
    public static String detectBasePath(Journal journal) {
        String basePath = null;
        JournalInputStream ois = null;
        try {
            ois = new JournalInputStream(journal);
            LogEntry logEntry;
            while ((logEntry = ois.readEntry()) != null) {
                basePath = getBasePath(logEntry.getPath(), logEntry.getEventType());
                if (basePath != null) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(ois);
        }
        return basePath;
    }

    /**
     * Treats the path as a node path (NODE_ADDED), so no trailing property name is removed.
     */
    public static String getBasePath(String eventPath) {
        return getBasePath(eventPath, Event.NODE_ADDED);
    }

    /**
     * Returns the first segment of a path, or the site root for /sites paths. Example: a property
     * event on "/sites/mysite/home/jcr:title" is cut to "/sites/mysite/home", the next '/' after
     * index 7 is at 13, and the result is "/sites/mysite". For a node path "/users/u1/x" the
     * result is "/users". Null, "" and "/" are returned unchanged.
     */
    public static String getBasePath(String eventPath, int eventType) {
        if (StringUtils.isEmpty(eventPath)  || eventPath.length() <= 1) {
            return eventPath;
        }

        if (JournalListener.isPropertyEvent(eventType)) {
            eventPath = StringUtils.substringBeforeLast(eventPath, "/");
        }

        // Searching from after "/sites/" keeps the site key in the result; other paths are cut at
        // their second '/'.
        int pos = eventPath.indexOf('/', eventPath.startsWith("/sites/") ? "/sites/".length() : 1);

        return pos == -1 ? eventPath : eventPath.substring(0, pos);
    }

    /**
     * Runs only when the service is enabled and the server is not in distant publication server
     * mode. In the live workspace it adds the path of every site that has the remotepublish module
     * installed, skipping systemsite. It only adds to the set and never clears it.
     */
    public void start() throws RepositoryException, IOException {
        if (isEnabled() && !SettingsBean.getInstance().isDistantPublicationServerMode()) {
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser((SelvenoUser) null, "live", null, new JCRCallback<Object>() {
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    JCRNodeIteratorWrapper nodes = session.getNode("/sites").getNodes();
                    while (nodes.hasNext()) {
                        JCRSiteNode nodeSite = (JCRSiteNode) nodes.nextNode();
                        // Every child of /sites is cast to JCRSiteNode; a child of another type
                        // would raise ClassCastException.
                        if (!nodeSite.getSiteKey().equals("systemsite") && nodeSite.getInstalledModules().contains("remotepublish")) {
                            allowedPathsForRemotePublication.add(nodeSite.getPath());
                        }
                    }
                    // in case of at least one site with rp activated, we include systemsite
                    if (!allowedPathsForRemotePublication.isEmpty()) {
                        allowedPathsForRemotePublication.add(JCRContentUtils.getSystemSitePath());
                    }
                    return null;
                }
            });
        }
    }

    public void setSessionFactoryBean(SessionFactory sessionFactoryBean) {
        this.sessionFactoryBean = sessionFactoryBean;
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    public void setJournalEntriesReadChunkSize(int journalEntriesReadChunkSize) {
        this.journalEntriesReadChunkSize = journalEntriesReadChunkSize;
    }

    /**
     * Groups all journal rows by basePath and returns, for each path, its row count and its latest
     * eventDate. A failure is logged, the transaction is rolled back and the exception is
     * rethrown; the session is closed in every case.
     */
    public List<JournalInfo> getJournalInfos() {
        StatelessSession session = sessionFactoryBean.openStatelessSession();
        try {
            session.beginTransaction();

            try {
                Criteria query = session.createCriteria(Journal.class);
                query.setProjection(Projections.projectionList().add(Projections.property(BASE_PATH), BASE_PATH)
                        .add(Projections.rowCount(), EVENT_COUNT)
                        .add(Projections.groupProperty(BASE_PATH))
                        .add(Projections.max(EVENT_DATE), "lastEventTimestamp"));
                query.setResultTransformer(Transformers.aliasToBean(JournalInfo.class));
                List<JournalInfo> rows = query.list();
                session.getTransaction().commit();
                return  rows;
            } catch (Exception e) {
                logger.error("Unable to get journal information", e);
                session.getTransaction().rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    /**
     * Exact set lookup, so a deeper content path must first be reduced with getBasePath.
     */
    protected boolean isRemotePublicationEnabledForPath(String basetPath) {
        return allowedPathsForRemotePublication.contains(basetPath);
    }

    public Set<String> getAllowedPathsForRemotePublication() {
        return allowedPathsForRemotePublication;
    }

    /**
     * Removes the path from the allowed set before the optional delete, so journal writing checks
     * stop matching it right away. The delete of that path's rows runs synchronously.
     */
    protected void disableRemotePublicationForSite(JCRSiteNode siteNode, boolean deleteJournal) {
        String sitePath = siteNode.getPath();
        logger.info("Disabling journal writing operations for path: {}", sitePath);
        allowedPathsForRemotePublication.remove(sitePath);
        if (deleteJournal) {
            logger.info("Removing journal for path: {}", sitePath);
            deleteEntriesByPath(sitePath);
        }
    }

    /**
     * Schedules a background rebuild of the site's journal, then adds the path at once, without
     * waiting for the job to finish. If scheduling fails, the error is wrapped in
     * SelvenoRuntimeException and the path is not added.
     */
    protected void enableRemotePublicationForSite(JCRSiteNode siteNode, boolean recreateJournal) {
        String sitePath = siteNode.getPath();

        if (recreateJournal) {
            logger.info("Recreating journal for path: {}", sitePath);
            try {
                recreateSiteLogAsync(siteNode);
            } catch (RepositoryException | SchedulerException | IOException e) {
                logger.error("Failed to enable remote publication for path: {}", siteNode.getPath(), e);
                throw new SelvenoRuntimeException(e);
            }
        }
        logger.info("Enabling journal writing operations for path: {}", sitePath);
        allowedPathsForRemotePublication.add(sitePath);
    }

    /**
     * Returns null when no row has that id. Any failure is logged, rolled back when a transaction
     * exists, and rethrown wrapped in SelvenoRuntimeException.
     */
    public Journal getJournalEntry(Long id) {
        StatelessSession session = sessionFactoryBean.openStatelessSession();
        Journal j = null;
        Transaction tx = null;
        try {
            tx = session.beginTransaction();
            j = (Journal) session.get(Journal.class, id);
            tx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (tx != null) {
                tx.rollback();
            }
            throw new SelvenoRuntimeException(e);
        } finally {
            session.close();
        }
        return j;
    }

    /**
     * Pages through rows whose eventDate is after startTimeStamp and, when endTimeStamp > 0, at or
     * before it, ordered by date. When sourcePath gives a base path, rows with that base path or a
     * null base path are kept. The offset grows by the chunk size each time; with a chunk of 100
     * and 250 rows the reads are 100, 100 and 50, and the third ends the loop. With exactly 200
     * rows a third query returns 0 and ends it.
     */
    public void parseJournalEntries(long startTimeStamp, long endTimeStamp, String sourcePath, JournalHandler handler) throws LogService.WrittenByteCountLimitExceededException, IOException {
        StatelessSession session = sessionFactoryBean.openStatelessSession();
        try {
            int firstResult = 0;
            logger.debug("Start reading journal entries from the DB in chunks of {} items", journalEntriesReadChunkSize);
            // getBasePath(null) returns null, so a null sourcePath means no path filter is
            // applied.
            String basePath = getBasePath(sourcePath);
            // MySQL always uses FORWARD_ONLY; for other databases DatabaseUtils picks among the
            // listed scroll modes.
            boolean isMySQL = DatabaseUtils.getDatabaseType().equals(DatabaseUtils.DatabaseType.mysql);
            ScrollMode scrollMode = isMySQL ? ScrollMode.FORWARD_ONLY :
                    DatabaseUtils.getFirstSupportedScrollMode(ScrollMode.FORWARD_ONLY,
                            new ScrollMode[]{ScrollMode.SCROLL_INSENSITIVE, ScrollMode.SCROLL_SENSITIVE,
                                    ScrollMode.FORWARD_ONLY});
            while (true) {
                handler.beforeChunk();
                long read = 0;
                // Each chunk runs in its own transaction, which is committed or rolled back before
                // the next chunk starts.
                session.beginTransaction();
                ScrollableResults journals = null;
                try {
                    Criteria query = session.createCriteria(Journal.class);
                    query.setReadOnly(true);
                    query.add(Restrictions.gt(EVENT_DATE, startTimeStamp));
                    if (endTimeStamp > 0) {
                        query.add(Restrictions.le(EVENT_DATE, endTimeStamp));
                    }
                    if (basePath != null) {
                        query.add(Restrictions.or(Restrictions.eq(BASE_PATH, basePath),
                                Restrictions.isNull(BASE_PATH)));
                    }
                    query.addOrder(Order.asc(EVENT_DATE))
                            .setMaxResults(journalEntriesReadChunkSize)
                            .setFirstResult(firstResult);
                    if (isMySQL) {
                        // a fetch size of Integer.MIN_VALUE makes the MySQL driver stream the rows
                        query.setFetchSize(Integer.MIN_VALUE);
                    }
                    journals = query.scroll(scrollMode);
                    try {
                        while (journals.next()) {
                            Journal journal = (Journal) journals.get(0);
                            // read is incremented before handle, so the count passed to afterChunk
                            // includes an entry whose handling threw.
                            read++;
                            handler.handle(journal);
                            // Stops at the chunk size even if the cursor yields more rows than
                            // setMaxResults allowed.
                            if (read == journalEntriesReadChunkSize) {
                                break;
                            }
                        }
                    } finally {
                        close(journals);
                    }
                    session.getTransaction().commit();
                } catch (LogService.WrittenByteCountLimitExceededException e) {
                    session.getTransaction().commit();
                    throw e;
                } catch (Exception e) {
                    session.getTransaction().rollback();
                    throw e;
                } finally {
                    handler.afterChunk(read);
                }
                // A short chunk means the rows are exhausted; a full chunk triggers another query
                // at the next offset.
                if (read != journalEntriesReadChunkSize) {
                    break;
                }
                firstResult += journalEntriesReadChunkSize;
            }
        } finally {
            session.close();
        }
    }

    /**
     * Close failures are logged and swallowed, so they do not replace the handler's outcome in the
     * surrounding finally.
     */
    private void close(ScrollableResults journals) {
        if (journals != null) {
            try {
                journals.close();
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Each map value is a two-slot array: slot 0 is the JournalOutputStream and slot 1 the
     * ByteArrayOutputStream it writes to. Both are created when slot 0 is null, for example after
     * saveEventsBatch cleared them. Otherwise they are reused, so entries for one base path
     * collect in a single buffer.
     */
    protected JournalOutputStream getOut(String basePath, Map<String, OutputStream[]> streams) throws IOException {
        if (!streams.containsKey(basePath)) {
            streams.put(basePath, new OutputStream[2]);
        }
        OutputStream[] outs = streams.get(basePath);
        if (outs[0] == null) {
            outs[1] = new ByteArrayOutputStream(1024);
            outs[0] = new JournalOutputStream(outs[1]);
        }
        return (JournalOutputStream) outs[0];
    }

    /**
     * Builds a LogEntry from the event's path, type and identifier, plus configuration names when
     * given, and writes it to the buffer for basePath. It returns whether anything was written.
     * User-generated nodes, live properties and properties in propertiesToNotExport are skipped,
     * and those skips return false without opening a buffer.
     */
    protected boolean addEntry(Event event, String basePath, Map<String, OutputStream[]> outs, JCRSessionWrapper session, Collection<String> configurationNames) throws RepositoryException, IOException {
        String path = event.getPath();
        boolean eventWritten = false;
        final LogEntry logEntry = new LogEntry(path, event.getType());
        logEntry.setSourceUuid(event.getIdentifier());
        if (configurationNames != null) {
            logEntry.setConfigurationNames(configurationNames);
        }
        switch (event.getType()) {
            case Event.NODE_ADDED:
                try {
                    JCRNodeWrapper node = session.getNode(path);
                    // This break only leaves the switch, so eventWritten stays false.
                    if (RemotePublishUtils.isUGC(node)) {
                        logger.debug("user generated node {}, bypassing" , path);
                        break;
                    }

                    logger.debug("addEntry - Add node {}", path);
                    JournalOutputStream oos = getOut(basePath, outs);

                    // created and lastModified are set on the entry only when the node has the
                    // matching date; otherwise the entry has no value for them.
                    Calendar created = new GregorianCalendar();
                    if (node.getCreationDateAsDate() != null) {
                        created.setTimeInMillis(node.getCreationDateAsDate().getTime());
                        logEntry.setCreated(created);
                    }

                    Calendar lastModified = new GregorianCalendar();
                    if (node.getLastModifiedAsDate() != null) {
                        lastModified.setTimeInMillis(node.getLastModifiedAsDate().getTime());
                        logEntry.setLastModified(lastModified);
                    }

                    logEntry.setCreatedBy(node.getCreationUser());
                    logEntry.setLastModifiedBy(node.getModificationUser());
                    logEntry.setNodeType(node.getPrimaryNodeTypeName());
                    oos.writeEntry(logEntry);
                    // After the node itself, weak references pointing to it from other nodes are
                    // journalled too.
                    checkExternalReferences(event, node, outs);
                    eventWritten = true;
                } catch (PathNotFoundException e) {
                    // nothing : node has been removed since.
                }
                break;
            case Event.NODE_REMOVED:
                logger.debug("addEntry - Remove node {}", path);
                getOut(basePath, outs).writeEntry(logEntry);
                eventWritten = true;
                break;
            case Event.PROPERTY_ADDED:
            {
                // Splits the path into the parent node and the property name:
                // "/sites/a/home/jcr:title" becomes node "/sites/a/home" and name "jcr:title".
                final String nodePath = StringUtils.substringBeforeLast(path, "/");
                try {
                    JCRNodeWrapper node = session.getNode(nodePath);
                    String propertyName = StringUtils.substringAfterLast(path, "/");
                    if (RemotePublishUtils.isUGC(node) || RemotePublishUtils.getLiveProperties(node).contains(propertyName)) {
                        logger.debug("user generated property {}, bypassing added event" , path);
                        break;
                    }

                    JCRPropertyWrapper property = node.getProperty(propertyName);
                    // A false return from serializePropertyTypeAndValue means every value was left
                    // out, so the entry is not written.
                    if (!propertiesToNotExport.contains(property.getName())
                            && serializePropertyTypeAndValue(logEntry, property)) {
                        logger.debug("addEntry - Add property {}", path);
                        getOut(basePath, outs).writeEntry(logEntry);
                        eventWritten = true;
                    }
                } catch (PathNotFoundException e) {
                    logger.debug(e.getMessage(), e);
                }
                break;
            }
            case Event.PROPERTY_REMOVED:
            {
                final String nodePath = StringUtils.substringBeforeLast(path, "/");
                try {
                    JCRNodeWrapper node = session.getNode(nodePath);
                    String propertyName = StringUtils.substringAfterLast(path, "/");
                    if (RemotePublishUtils.isUGC(node) || RemotePublishUtils.getLiveProperties(node).contains(propertyName)) {
                        logger.debug("user generated property {}, bypassing remove event" , path);
                        break;
                    }

                    // The property no longer exists, so no value is read; only the name filter
                    // applies.
                    if (!propertiesToNotExport.contains(propertyName)) {
                        logger.debug("addEntry - Remove property {}", path);
                        getOut(basePath, outs).writeEntry(logEntry);
                        eventWritten = true;
                    }
                } catch (PathNotFoundException e) {
                    logger.debug(e.getMessage(), e);
                }
                break;
            }
            case Event.PROPERTY_CHANGED:
            {
                final String nodePath = StringUtils.substringBeforeLast(path, "/");
                try {
                    JCRNodeWrapper node = session.getNode(nodePath);
                    String propertyName = StringUtils.substringAfterLast(path, "/");
                    if (RemotePublishUtils.isUGC(node) || RemotePublishUtils.getLiveProperties(node).contains(propertyName)) {
                        logger.debug("user generated property {}, bypassing changed event" , path);
                        break;
                    }

                    JCRPropertyWrapper property = node.getProperty(propertyName);
                    if (!propertiesToNotExport.contains(property.getName())
                            && serializePropertyTypeAndValue(logEntry, property)) {
                        logger.debug("addEntry - Change property {}", path);
                        getOut(basePath, outs).writeEntry(logEntry);
                        eventWritten = true;
                    }
                } catch (PathNotFoundException e) {
                    logger.debug(e.getMessage(), e);
                }
            }
            break;
            // Move events have two forms. A reorder carries a child-relative source and
            // destination, rewritten under SRC_CHILD_PATH and DEST_CHILD_PATH. A move carries
            // absolute paths, kept under the same keys. A null destination is left out, and events
            // with neither source key are dropped.
            case Event.NODE_MOVED:
                Map<?, ?> map = event.getInfo();
                if (map.containsKey(SRC_CHILD_REL_PATH) || map.containsKey(SRC_ABS_PATH)) {
                    logger.debug("addEntry - Move node {}", path);
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    if (map.containsKey(SRC_CHILD_REL_PATH)) {
                        newMap.put(SRC_CHILD_PATH, map.get(SRC_CHILD_REL_PATH).toString());
                        Object destValue = map.get(DEST_CHILD_REL_PATH);
                        if (destValue != null) {
                            newMap.put(DEST_CHILD_PATH, destValue.toString());
                        }
                    } else {
                        newMap.put(SRC_ABS_PATH, map.get(SRC_ABS_PATH).toString());
                        Object destValue = map.get(DEST_ABS_PATH);
                        if (destValue != null){
                            newMap.put(DEST_ABS_PATH, destValue.toString());
                        }
                    }

                    // Unlike the NODE_ADDED case, there is no PathNotFoundException handler around
                    // this lookup, so a node no longer at path makes addEntry throw.
                    JCRNodeWrapper n = session.getNode(path);
                    if (RemotePublishUtils.isUGC(n)) {
                        logger.debug("user generated node {}, bypassing" , path);
                        break;
                    }

                    logEntry.setInfos(newMap);
                    getOut(basePath, outs).writeEntry(logEntry);
                    checkExternalReferences(event, n, outs);
                    eventWritten = true;
                }
                break;
            // 128 and 256 are the types that BackupEvent and RestoreEvent use; their info maps go
            // into the entry unchanged.
            case 128: // backup
                logger.debug("addEntry - Backup node {}", path);
                logEntry.setInfos(event.getInfo());
                getOut(basePath, outs).writeEntry(logEntry);
                eventWritten = true;
                break;
            case 256: // restore
                logger.debug("addEntry - Restore node {}", path);
                logEntry.setInfos(event.getInfo());
                getOut(basePath, outs).writeEntry(logEntry);
                eventWritten = true;
                break;
            // Unrecognized types are logged and not written; the method returns false.
            default:
                logger.warn("Unknown event type {}", event.getType());
                break;

        }
        return eventWritten;
    }

    /**
     * For each weak reference to n that lives on another node, is not excluded and whose base path
     * is allowed, writes a PROPERTY_CHANGED entry to that property's own base path buffer, which
     * can differ from the event's. The serialize result is ignored, so the entry is written even
     * when all values were left out.
     */
    private void checkExternalReferences(Event event, JCRNodeWrapper n, Map<String, OutputStream[]> outs) throws RepositoryException, IOException {
        PropertyIterator pi = n.getWeakReferences();
        while (pi.hasNext()) {
            JCRPropertyWrapper property = (JCRPropertyWrapper) pi.next();
            if (!propertiesToNotExport.contains(property.getName()) && !property.getParent().getPath().equals(n.getPath())) {
                // PROPERTY_CHANGED makes getBasePath drop the property name before finding the
                // base path.
                String propertyBasePath = JournalService.getBasePath(property.getPath(), Event.PROPERTY_CHANGED);
                if (allowedPathsForRemotePublication.contains(propertyBasePath)) {
                    final LogEntry mlogEntry = new LogEntry(property.getPath(), Event.PROPERTY_CHANGED);
                    // Synthetic NodeEvents return a null user ID, so entries made during tree
                    // walks have no creator.
                    mlogEntry.setCreatedBy(event.getUserID());
                    JournalOutputStream currentOutputStream = getOut(propertyBasePath, outs);
                    serializePropertyTypeAndValue(mlogEntry, property);
                    currentOutputStream.writeEntry(mlogEntry);
                }
            }
        }
    }

    /**
     * An eventDate of 0 removes every row for the base path.
     */
    public void deleteEntriesByPath(String basePath) {
        deleteEntriesByPath(basePath, 0);
    }

    /**
     * Loads all matching rows, with eventDate at or before eventDate when it is positive, into one
     * list, then deletes them one by one. It commits after every 100 deletions and opens a new
     * transaction, so 250 rows commit at 100, 200 and then 250. A failure rolls back only the
     * current batch; earlier batches stay deleted.
     */
    public void deleteEntriesByPath(String basePath, long eventDate) {
        long timer = System.currentTimeMillis();

        StatelessSession hibSession = sessionFactoryBean.openStatelessSession();
        Transaction tx = null;
        try {
            final int batchSize = 100;
            int count = 0;
            Query query;
            if (eventDate > 0) {
                query = hibSession.createQuery("from Journal where basePath=:basePath and eventDate<=:eventDate", Journal.class).setParameter("basePath", basePath).setParameter("eventDate", eventDate);
            } else {
                query = hibSession.createQuery("from Journal where basePath=:basePath", Journal.class).setParameter("basePath", basePath);
            }
            tx = hibSession.beginTransaction();
            List<Journal> entities = query.list();

            for (final Journal entity : entities) {
                hibSession.delete(entity);
                count++;
                if (count % batchSize == 0) {
                    tx.commit();
                    tx = hibSession.beginTransaction();
                }
            }
            tx.commit();
            logger.info("Removed {} journal rows for path {} in {} ms.", count, basePath,
                    System.currentTimeMillis() - timer);
        } catch (RuntimeException e) {
            if (tx != null)
                tx.rollback();
            throw e;
        } finally {
            hibSession.close();
        }
    }

    /**
     * Returns false for mixins that are only the mark of properties written in live: that mark is the source's own,
     * left out of the journalled mixins as j:liveProperties is.
     */
    private boolean serializePropertyTypeAndValue( LogEntry logEntry, JCRPropertyWrapper property) throws RepositoryException, IOException {
        // Without a definition, the type is taken from the underlying real property.
        if (property.getDefinition() == null) {
            logger.warn("Property {} has no definition, fallback to internal property type", property.getPath());
            logEntry.setPropertyType(property.getRealProperty().getType());
        } else {
            logEntry.setPropertyType(property.getType());
        }
        if (property.isMultiple()) {
            Value[] values = property.getRealValues();
            List<Object> builder = new ArrayList<Object>();
            for (Value value : values) {
                // Drops only the jmix:liveProperties value of jcr:mixinTypes; other values and
                // other properties pass through.
                if (!"jcr:mixinTypes".equals(property.getName()) || !"jmix:liveProperties".equals(value.getString())) {
                    builder.add(serializePropertyValue(value, property.getSession()));
                }
            }
            logEntry.setValue(builder.toArray());
            // Mixins [jmix:liveProperties] give an empty array and return false, while a property
            // with no values returns true with an empty array.
            return !builder.isEmpty() || values.length == 0;
        } else {
            logEntry.setValue(serializePropertyValue(property.getRealValue(), property.getSession()));
        }
        return true;
    }

    /**
     * Binary values become the full byte array in memory, and the binary is disposed in every
     * case. References and weak references become the referenced node's path in the given session,
     * or null when the node is not found or the lookup raises IllegalStateException. Every other
     * type becomes its string form.
     */
    private Object serializePropertyValue(Value value, JCRSessionWrapper session) throws RepositoryException {
        switch (value.getType()) {
            case PropertyType.BINARY:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Binary binary = value.getBinary();
                try (InputStream is = binary.getStream()) {
                    IOUtils.copy(is, baos);
                    return baos.toByteArray();
                } catch (IOException e) {
                   logger.error(e.getMessage(), e);
                   throw new RepositoryException(e);
                } finally {
                    binary.dispose();
                }
            case PropertyType.REFERENCE:
            case PropertyType.WEAKREFERENCE:
                try {
                    JCRNodeWrapper referencedNode = session.getNodeByUUID(value.getString());
                    return referencedNode.getPath();
                } catch (ItemNotFoundException e) {
                    logger.debug(e.getMessage(), e);
                } catch (IllegalStateException e) {
                    logger.error(e.getMessage(), e);
                }
                // Reaching here falls through to the null return at the end.
                break;
            default:
                return  value.getString();
        }
        return null;
    }

    /**
     * Closes both streams quietly, stores the buffer's bytes as one Journal row with the given
     * date and base path, and then clears both slots so the next getOut starts a new buffer. A
     * missing map entry does nothing, and a null slot 0 saves nothing but still resets the slots.
     */
    public void saveEventsBatch(Map<String, OutputStream[]> streams, long date, String basePath) {
        OutputStream[] outs = streams.get(basePath);
        if (outs != null) {
            if (outs[0] != null) {
                IOUtils.closeQuietly(outs[0]);
                IOUtils.closeQuietly(outs[1]);
                saveEventsBatch(new Journal(date, ((ByteArrayOutputStream) outs[1]).toByteArray(), basePath));
            }
            outs[0] = null;
            outs[1] = null;
        }
    }

    /**
     * Saves one row in its own transaction on a regular Session; a runtime failure is rolled back
     * and rethrown.
     */
    public void saveEventsBatch(Journal journal) {
        Session hibSession = sessionFactoryBean.openSession();
        try {
            hibSession.beginTransaction();

            hibSession.save(journal);
            hibSession.getTransaction().commit();
        } catch (RuntimeException e) {
            hibSession.getTransaction().rollback();
            throw e;
        } finally {
            hibSession.close();
        }
    }

    public void setPropertiesToNotExport(Set<String> propertiesToNotExport) {
        this.propertiesToNotExport = propertiesToNotExport;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Schedules a RecreateJournalJob that carries the site path and returns without waiting for
     * it.
     */
    public void recreateSiteLogAsync(JCRSiteNode site) throws IOException, RepositoryException, SchedulerException {
        JobDetail recreateJournalJobDetail = BackgroundJob.createSelvenoJob("Recreate Log", RecreateJournalJob.class);
        JobDataMap jobDataMap = recreateJournalJobDetail.getJobDataMap();
        jobDataMap.put(RecreateJournalJob.SITE_PATH, site.getPath());
        schedulerService.scheduleJobNow(recreateJournalJobDetail);
    }

    /**
     * Deletes every journal row for the site path, then rebuilds from the live tree without
     * configuration names. Between these two steps the site has no journal rows.
     */
    public void recreateSiteLog(JCRSiteNode site) throws IOException, RepositoryException {
        deleteEntriesByPath(site.getPath());
        createLog(site, null);
    }

    /**
     * A synthetic Event for a node, so nodes found by walking the tree go through addEntry like
     * observed changes. User ID and user data are null and the date is 0; subclasses fill the
     * mutable info map.
     */
    private static abstract class NodeEvent implements Event {
        private int type;
        private final JCRNodeWrapper node;

        protected Map<String, Object> infos = new HashMap<String, Object>();

        public NodeEvent(int type, JCRNodeWrapper node) {
            this.type = type;
            this.node = node;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public String getPath() throws RepositoryException {
            return node.getPath();
        }

        @Override
        public String getUserID() {
            return null;
        }

        @Override
        public String getIdentifier() throws RepositoryException {
            return node.getIdentifier();
        }

        @Override
        public Map<?, ?> getInfo() throws RepositoryException {
            return infos;
        }

        @Override
        public String getUserData() throws RepositoryException {
            return null;
        }

        @Override
        public long getDate() throws RepositoryException {
            return 0;
        }
    }

    private static class AddedEvent extends NodeEvent {
        public AddedEvent(JCRNodeWrapper node) {
            super(NODE_ADDED, node);
        }
    }

    /**
     * Typed PROPERTY_ADDED with the parent node as its source, so the identifier is the node's.
     * getPath returns the property path, which addEntry splits into node and name.
     */
    private static class PropertyEvent extends NodeEvent  {
        private final JCRPropertyWrapper propertyWrapper;

        public PropertyEvent(JCRPropertyWrapper propertyWrapper) throws RepositoryException {
            super(PROPERTY_ADDED, propertyWrapper.getParent());
            this.propertyWrapper = propertyWrapper;
        }
        @Override
        public String getPath() throws RepositoryException {
            return propertyWrapper.getPath();
        }
    }

    /**
     * Reorder info: the node's name as source and the following sibling's name as destination, or
     * null when there is none.
     */
    private static class OrderEvent extends NodeEvent {
        public OrderEvent(JCRNodeWrapper node, JCRNodeWrapper after) {
            super(NODE_MOVED, node);
            infos.put(SRC_CHILD_REL_PATH, node.getName());
            infos.put(DEST_CHILD_REL_PATH, after != null ? after.getName() : null);
        }
    }

    private static class RemovedEvent extends NodeEvent {
        public RemovedEvent(JCRNodeWrapper node) {
            super(NODE_REMOVED, node);
        }
    }


    /**
     * Puts the session ID in the info map, so a backup and its matching restore carry the same ID.
     */
    private static abstract class BackupRestoreEventSupport extends NodeEvent {

        protected BackupRestoreEventSupport(String backupRestoreSessionID, int type, JCRNodeWrapper node) {
            super(type, node);
            infos.put("backupRestoreSessionID", backupRestoreSessionID);
        }
    }

    private static class BackupEvent extends BackupRestoreEventSupport {
        public BackupEvent(String backupRestoreSessionID, JCRNodeWrapper node) {
            super(backupRestoreSessionID, 128, node);
        }
    }
    /**
     * Also passes whether user-generated content is restored and which node types the restore
     * covers.
     */
    private static class RestoreEvent extends BackupRestoreEventSupport {
        public RestoreEvent(String backupRestoreSessionID, JCRNodeWrapper node, boolean restoreUGC, Collection<String> nodeTypesToRestore) {
            super(backupRestoreSessionID, 256, node);
            infos.put("restoreUGC", restoreUGC);
            infos.put("nodeTypesToRestore", nodeTypesToRestore);
        }
    }

    /**
     * Journals the node and every descendant under the node's own path as base path, using a new
     * stream map and counter. recreateLog may already have saved some batches; the rest is saved
     * here. An IOException is wrapped in SelvenoRuntimeException.
     */
    public void createLog(JCRNodeWrapper node, Collection<String> configurationNames) throws RepositoryException {
        logger.info("Creating remote publication journal for node {}", node.getPath());

        Map<String, OutputStream[]> streams = new HashMap<>();
        try {
            recreateLog(node, streams, node.getPath(), new MutableInt(0), configurationNames, null);
        } catch (IOException e) {
            logger.error("error while creating the journal for node {}", node.getPath(), e);
            throw new SelvenoRuntimeException(e);
        }

        // checkExternalReferences can open buffers for other base paths, so every key in the map
        // is saved, one row each.
        for (String basePath : streams.keySet()) {
            saveEventsBatch(streams, System.currentTimeMillis(), basePath);
        }
    }

    /**
     * Puts the identifiers, configuration names and both flags in the job data map and schedules a
     * RecreateContentEntriesJob to run now.
     */
    public void deleteAndRecreateNodesAsync(Collection<String> identifiers, Collection<String> configurationNames, boolean recreateSubPages, boolean preserveUGC) throws IOException, RepositoryException, SchedulerException {
        JobDetail recreateJournalJobDetail = BackgroundJob.createSelvenoJob("Recreate Log", RecreateContentEntriesJob.class);
        JobDataMap jobDataMap = recreateJournalJobDetail.getJobDataMap();
        jobDataMap.put("uuids", identifiers);
        jobDataMap.put("configurationNames", configurationNames);
        jobDataMap.put("recreateSubPages", recreateSubPages);
        jobDataMap.put("preserveUGC", preserveUGC);
        schedulerService.scheduleJobNow(recreateJournalJobDetail);
    }

    /**
     * For each node, journals a full rewrite under its site path. recreateSubPages without
     * preserveUGC writes a removal and then the whole subtree. Any other combination wraps the
     * walk in a backup and a restore that share one random session ID. Without recreateSubPages,
     * jnt:page children are skipped and the restore is given ["jnt:page"]; with both flags true it
     * is given null. Buffers are saved after each node.
     */
    public void deleteAndRecreateNodes(Collection<JCRNodeWrapper> nodes, Collection<String> configurationNames, boolean recreateSubPages, boolean preserveUGC) throws IOException, RepositoryException {
        String backupRestoreSessionID = UUID.randomUUID().toString();
        Map<String, OutputStream[]> streams = new HashMap<>();
        for (JCRNodeWrapper node : nodes) {
            JCRSiteNode site = node.getResolveSite();
            // Throws IllegalArgumentException unless the session is in the live workspace with no
            // locale; the check runs before anything is written for that node.
            checkSession(node.getSession());

            String basePath = site.getPath();
            List<String> nodeTypesToPreserve = recreateSubPages ? null : Collections.singletonList("jnt:page");

            logger.info("Recreating entries for {}", node.getPath());

            try {
                if (recreateSubPages && !preserveUGC) {
                    addEntry(new RemovedEvent(node), basePath, streams, node.getSession(), configurationNames);
                }  else {
                    addEntry(new BackupEvent(backupRestoreSessionID, node), basePath, streams, node.getSession(), configurationNames);
                }
                recreateLog(node, streams, basePath, new MutableInt(0), configurationNames, nodeTypesToPreserve);
                // Only orderable parents get an order entry. The node is found among its siblings
                // and paired with the next one, so a node that is its parent's last child gets no
                // order entry.
                if (node.getParent().getPrimaryNodeType().hasOrderableChildNodes()) {
                    JCRNodeIteratorWrapper siblings = node.getParent().getNodes();
                    while (siblings.hasNext()) {
                        JCRNodeWrapper sibling = (JCRNodeWrapper) siblings.next();
                        if (sibling.getIdentifier().equals(node.getIdentifier()) && siblings.hasNext()) {
                            addEntry(new OrderEvent(node, (JCRNodeWrapper) siblings.next()), basePath, streams, node.getSession(), configurationNames);
                            break;
                        }
                    }
                }
                if (!recreateSubPages || preserveUGC) {
                    addEntry(new RestoreEvent(backupRestoreSessionID, node, preserveUGC, nodeTypesToPreserve), basePath, streams, node.getSession(), configurationNames);
                }
            } catch (IOException e) {
                logger.error("error while recreating the journal for node {}", node.getPath(), e);
                throw new SelvenoRuntimeException(e);
            }

            for (String currentBasePath : streams.keySet()) {
                saveEventsBatch(streams, System.currentTimeMillis(), currentBasePath);
            }
        }
    }

    /**
     * Requires the live workspace and an unlocalized session; either violation throws
     * IllegalArgumentException.
     */
    private void checkSession(JCRSessionWrapper session) throws RepositoryException {
        if (!session.getWorkspace().getName().equals("live")) {
            throw new IllegalArgumentException("Node must be live");
        }

        if (session.getLocale() != null) {
            throw new IllegalArgumentException("Session must be unlocalized");
        }
    }

    /**
     * Depth-first and pre-order: for each node it writes the added event, then jcr:mixinTypes,
     * then every other property, and then recurses into children. A child whose type is in
     * skipNodeTypes is skipped along with its subtree. The counter is shared across the whole
     * walk.
     */
    public void recreateLog(JCRNodeWrapper node, Map<String, OutputStream[]> streams, String basePath, MutableInt count, Collection<String> configurationNames, Collection<String> skipNodeTypes) throws IOException, RepositoryException {
        addEntry(new AddedEvent(node), basePath, streams, node.getSession(), configurationNames);
        if (node.hasProperty("jcr:mixinTypes")) {
            addEntry(new PropertyEvent(node.getProperty("jcr:mixinTypes")), basePath, streams, node.getSession(), configurationNames);
        }
        PropertyIterator pi = node.getProperties();
        while(pi.hasNext()) {
            JCRPropertyWrapper propertyWrapper = (JCRPropertyWrapper) pi.next();
            if (!propertyWrapper.getName().equals("jcr:mixinTypes")) addEntry(new PropertyEvent(propertyWrapper), basePath, streams, node.getSession(), configurationNames);
        }
        count.increment();
        OutputStream[] outs = streams.get(basePath);
        // Saves basePath's buffer when more than 1000 nodes were written since the last save (the
        // 1001st triggers it and resets to 0), or when the buffer exceeds 1,000,000 bytes and the
        // node has no mandatory children. hasMandatoryChildren is only evaluated in the size case,
        // and buffers for other base paths are not saved here.
        if (count.intValue() > 1000 || (outs != null && outs[1] != null && ((ByteArrayOutputStream) outs[1]).size() > 1000000 && !hasMandatoryChildren(node))) {
            saveEventsBatch(streams, System.currentTimeMillis(), basePath);
            count.setValue(0);
        }

        for (JCRNodeWrapper child : node.getNodes()) {
            if (skipNodeTypes != null && JCRContentUtils.isNodeType(child, skipNodeTypes)) {
                continue;
            }
            recreateLog(child, streams, basePath, count, configurationNames, skipNodeTypes);
        }
    }

    /**
     * Returns true as soon as any direct child's definition is mandatory; a node without children
     * returns false.
     */
    private boolean hasMandatoryChildren(JCRNodeWrapper node) throws RepositoryException {
        for (JCRNodeWrapper child : node.getNodes()) {
            if (child.getDefinition().isMandatory()) return true;
        }
        return false;
    }
}
