/*
 * Builds the replication log sent to a remote side and the compare data that goes with it.
 * generateLog writes a LogBundle header, then the journal entries from the start time onward,
 * never earlier than the source node's creation, whose paths lie strictly under the source node.
 * After them come a LogBundleEnd carrying the last processed date and a compare section. That
 * section gives identifier, path and hash for every node the log touched and did not finally
 * remove. A shared Status accumulates counters across journal chunks and lets an optional byte
 * limit end the entry part early while still closing the log with its end marker. collectNodeTypes
 * scans the same journal range for primary and mixin types. generateCompareLog writes a
 * gzip-compressed header and compare section for given identifiers, including their subtrees.
 */
package org.selveno.modules.remotepublish;

import com.google.common.io.CountingOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;

import org.apache.commons.io.IOUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.utils.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogService {

    /**
     * Progress counters shared by the journal handler callbacks during one generateLog run and
     * returned to the caller or carried by the limit exception.
     */
    public static class Status implements Serializable {
        private static final long serialVersionUID = 1917759760366332151L;

        /**
         * Total bytes seen on the counting stream after the last entry that wrote something,
         * header included.
         */
        protected long bytesWritten;
        /**
         * Number of journals that contributed at least one in-scope entry, unlike
         * journalEntriesRead, which counts every row read.
         */
        protected long journalEntriesProcessed;
        protected long journalEntriesRead;
        protected Long lastDate;
        protected long logEntriesWritten;
        /**
         * Identifiers of nodes touched by any read entry, in or out of scope, whose last event was
         * not a removal; these become the compare section.
         */
        protected Set<String> ids = new HashSet<>();

        public long getBytesWritten() {
            return bytesWritten;
        }

        public long getJournalEntriesProcessed() {
            return journalEntriesProcessed;
        }

        public long getJournalEntriesRead() {
            return journalEntriesRead;
        }

        public Long getLastDate() {
            return lastDate;
        }

        public long getLogEntriesWritten() {
            return logEntriesWritten;
        }

        public String toString() {
            return new StringBuilder(64).append("Processed ").append(journalEntriesProcessed)
                .append(" out of ").append(journalEntriesRead)
                .append(" journal entries. Written ").append(logEntriesWritten)
                .append(" log entries ").append('(').append(FileUtils.humanReadableByteCount(bytesWritten))
                .append(") ").append("into the remote replication log. Last entry timestamp is ")
                .append(lastDate).append(" (").append(new Date(lastDate)).append(").").toString();
        }

    }

    /**
     * Thrown by the journal handler when the byte limit is reached; it carries the Status so a
     * caller still gets the counters of the partial log.
     */
    public static class WrittenByteCountLimitExceededException extends Exception {
        private static final long serialVersionUID = 837695788490147015L;
        private long byteCountLimit;
        private Status status;

        public WrittenByteCountLimitExceededException(long byteCountLimit, Status status) {
            this.byteCountLimit = byteCountLimit;
            this.status = status;
        }

        public long getByteCountLimit() {
            return byteCountLimit;
        }

        public Status getStatus() {
            return status;
        }
    }
	
    /**
     * Separate logger category for per-entry tracing and start-time warnings, so it can be
     * switched on apart from the main logger.
     */
    private final static Logger generateLog = LoggerFactory
			.getLogger(LogService.class.getName() + ".generateLog");
	private final static Logger logger = LoggerFactory.getLogger(LogService.class);
	
	/**
	 * Holder idiom: INSTANCE is created on the first getInstance call, with class initialization
	 * giving one shared instance.
	 */
	private static class LazyHolder {
        private static final LogService INSTANCE = new LogService();
    }
	
	public static LogService getInstance() {
		return LazyHolder.INSTANCE;
	}
	
    /**
     * 20971520 bytes is 20 × 1024 × 1024, that is 20 MiB written between object stream resets.
     */
    private int resetObjectOutputStreamAfterEachBytes = 20971520;

    private JournalService journalService;

    /**
     * Passed to the hash of each compare entry; stays null until the setter is called.
     */
    private Set<String> propertiesToNotCompare;

    /**
     * A limit of 0 disables the byte check, which only applies to positive limits; the returned
     * Status is dropped.
     */
    public void generateLog(JCRNodeWrapper source, long startTime, long endTime, OutputStream os,
            String configurationName) throws Exception {
        generateLog(source, startTime,
                endTime, os, 0L, configurationName);
    }

    public Status generateLog(JCRNodeWrapper source, long startTime, long endTime, OutputStream os,
            long writtenByteCountLimit, String configurationName)
            throws WrittenByteCountLimitExceededException, Exception {
        long timer = System.currentTimeMillis();

        // Counting wraps the caller's stream, so counts include the header and all object-stream
        // overhead.
        final CountingOutputStream countingStream = new CountingOutputStream(os);
        JournalOutputStream oos = new JournalOutputStream(countingStream);
        Status status = null;
        try {
            LogBundle bundle = new LogBundle();
            bundle.setSourceUuid(source.getIdentifier());
            String sourcePath = source.getPath();
            bundle.setSourcePath(sourcePath);
            oos.writeBundleObject(bundle);

            // See getStartTime: a zero or too-early start time is raised to the node's creation
            // time.
            long startTimeStamp = getStartTime(source, startTime);

            status = new Status();

            WrittenByteCountLimitExceededException byteCountLimitExceededException = null;
            // The limit exception is caught here so the end marker is still written and the
            // partial log stays well-formed; it is rethrown after logging, which skips the compare
            // section.
            try {
                writeEntries(startTimeStamp, endTime, sourcePath, oos, countingStream, status,
                        writtenByteCountLimit, configurationName);
            } catch (WrittenByteCountLimitExceededException e) {
                byteCountLimitExceededException = e;
            }

            oos.writeBundleObject(new LogBundleEnd(status.lastDate));
            logger.info("Remote replication log generated for source node {} in {} ms with status: {}",
                    sourcePath, System.currentTimeMillis() - timer, status);

            if (byteCountLimitExceededException != null) {
                logger.info("Log generation stopped after reaching the byte count limit {}",
                        writtenByteCountLimit);
                throw byteCountLimitExceededException;
            }

            // Compare entries cover only the touched identifiers themselves, not their children.
            addCompareEntry(source, status.ids, oos, false);

            oos.flush();
        } finally {
            // Closing the object stream also closes the counting stream and the caller's stream,
            // on success and on failure.
            IOUtils.closeQuietly(oos);
        }
        return status;
    }

    public void setResetObjectOutputStreamAfterEachBytes(int resetObjectOutputStreamAfterEachBytes) {
        this.resetObjectOutputStreamAfterEachBytes = resetObjectOutputStreamAfterEachBytes;
    }

    public void setJournalService(JournalService journalService) {
        this.journalService = journalService;
    }

    /**
     * Set the list of properties that should not be compared during the generation of the compare list.
     */
    public void setPropertiesToNotCompare(Set<String> propertiesToNotCompare) {
        this.propertiesToNotCompare = propertiesToNotCompare;
    }

    private void writeEntries(long startTimeStamp, long endTimeStamp, final String sourcePath,
            JournalOutputStream oos, final CountingOutputStream countingStream,
            final Status status,
            final long writtenByteCountLimit, final String configurationName)
            throws WrittenByteCountLimitExceededException, Exception {
        // Starts at the current time, so a range without entries ends with now as the last date.
        status.lastDate = System.currentTimeMillis();
        journalService.parseJournalEntries(startTimeStamp, endTimeStamp, sourcePath,
                new JournalService.JournalHandler() {
                    // Per-chunk snapshots set in beforeChunk and used for the afterChunk debug
                    // line.
                    long written, timer;
                    long bytesWrittenSinceLastReset = 0;

                    @Override
                    public void handle(Journal journal) throws IOException,
                            WrittenByteCountLimitExceededException {
                        boolean anythingWritten = writeToLog(journal, sourcePath, oos, status, configurationName);
                        if (anythingWritten) {
                            long newCount = countingStream.getCount();
                            // Bytes added by this journal, from the count after the previous
                            // writing journal. Example: count 1000 before, 1500 now, gives 500.
                            long justWritten = newCount - status.bytesWritten;
                            bytesWrittenSinceLastReset += justWritten;
                            status.bytesWritten = newCount;

                            if (logger.isDebugEnabled()) {
                                logger.debug("Written {}-th journal entry ({})",
                                        status.journalEntriesProcessed,
                                        FileUtils.humanReadableByteCount(justWritten));
                            }

                            // Resetting the object stream clears its table of already written
                            // objects, so memory held by back-references stays bounded in long
                            // logs.
                            if (bytesWrittenSinceLastReset >= resetObjectOutputStreamAfterEachBytes) {
                                logger.debug("Reached {} written bytes. Resetting ObjectOutputStream.",
                                        bytesWrittenSinceLastReset);
                                oos.reset();
                                bytesWrittenSinceLastReset = 0;
                            }

                            // Checked only after a journal wrote something, so the log can exceed
                            // the limit by up to one journal's output.
                            if (writtenByteCountLimit > 0) {
                                if (status.bytesWritten >= writtenByteCountLimit) {
                                    // limit reached
                                    throw new WrittenByteCountLimitExceededException(
                                            writtenByteCountLimit, status);
                                }
                            }
                        }
                    }

                    @Override
                    public void beforeChunk() {
                        timer = System.currentTimeMillis();
                        written = status.logEntriesWritten;
                    }

                    @Override
                    public void afterChunk(long read) {
                        // Every row read is counted, whether or not it produced log entries.
                        status.journalEntriesRead += read;
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                    "Read {} (total: {}) journal rows from the DB and written {} (total: {}) log entries into the log in {} ms",
                                    read,
                                    status.journalEntriesRead, status.logEntriesWritten - written,
                                    status.logEntriesWritten,
                                    System.currentTimeMillis() - timer);
                        }
                    }
                });
    }

    /**
     * Copies the in-scope entries of one journal into the log and returns true if any were
     * written. Counters in status are updated even when it fails.
     */
    private boolean writeToLog(Journal journal, final String sourcePath,
            JournalOutputStream oos, final Status status, String configurationName) throws IOException {
        long written = 0;
        final String sourcePathPrefix = sourcePath + "/";
        try {
            boolean journalEntryProcessed = false;
            boolean startOfNewJournal = true;
            boolean writing = false;

            JournalInputStream ois = new JournalInputStream(journal);
            try {
                LogEntry logEntry;
                while ((logEntry = ois.readEntry()) != null) {
                    // An entry restricted to other configurations stops reading this journal and
                    // makes the method return false at once.
                    if (logEntry.getConfigurationNames() != null && !logEntry.getConfigurationNames().contains(
                            configurationName)) {
                        return false;
                    }

                    String path = logEntry.getPath();

                    // Identifier tracking runs before the scope check, so out-of-scope entries
                    // also change the compare set.
                    if (logEntry.getEventType() == Event.NODE_REMOVED) {
                        status.ids.remove(logEntry.getSourceUuid());
                    } else {
                        status.ids.add(logEntry.getSourceUuid());
                    }

                    // Only strict descendants pass: with source /sites/a, /sites/a/b is kept,
                    // while /sites/a and /sites/ab are skipped.
                    if (!(path.startsWith(sourcePathPrefix) && path
                            .length() > sourcePath.length())) {
                        // skip entries that are out of the scope of the node of interest
                        // (we'll miss entry for the node itself but this is OK since we'll
                        // save it as the source node of the log configuration and we will
                        // replicate the initial state
                        status.lastDate = journal.getEventDate();
                        continue;
                    }

                    written++;
                    journalEntryProcessed = true;
                    writing = true;
                    // One LogEntries marker with the journal's date precedes the first in-scope
                    // entry of each journal.
                    if (startOfNewJournal) {
						startOfNewJournal = false;
                        oos.writeBundleObject(new LogEntries(journal.getEventDate()));
                    }

                    if (generateLog.isDebugEnabled()) {
                        switch (logEntry.getEventType()) {
                            case Event.NODE_ADDED: {
                                generateLog.debug("generateLog - Add Node {}", path);
                                break;
                            }
                            case Event.NODE_REMOVED: {
                                generateLog.debug("generateLog - Remove Node {}", path);
                                break;
                            }
                            case Event.PROPERTY_ADDED: {
                                generateLog.debug("generateLog - Add Property {}", path);
                                break;
                            }
                            case Event.PROPERTY_REMOVED: {
                                generateLog.debug("generateLog - Remove Proeprty {}", path);
                                break;
                            }
                            case Event.PROPERTY_CHANGED: {
                                generateLog.debug("generateLog - Change Property {}", path);
                                break;
                            }
                            case Event.NODE_MOVED: {
                                generateLog.debug("generateLog - Move Node {}", path);
                                break;
                            }
                            case 128: {
                                generateLog.debug("generateLog - Backup {}", path);
                                break;
                            }
                            case 256: {
                                generateLog.debug("generateLog - Restore {}", path);
                                break;
                            }
                        }
                    }

                    oos.writeEntry(logEntry);
                    // writing is true only from an in-scope entry's acceptance until it is written
                    // out, so an IOException on the output is rethrown, while one while reading is
                    // logged and ends this journal.
                    writing = false;

					status.lastDate = journal.getEventDate();
                }
            } catch (EOFException e) {
                // normal
            } catch (ClassNotFoundException e) {
                logger.error(e.getMessage(), e);
            } catch (IOException e) {
                if (writing) {
                    throw e;
                }
                logger.error(e.getMessage(), e);
            } finally {
                ois.close();
            }

            // Counts the journal once, no matter how many of its entries were written.
            if (journalEntryProcessed) {
                status.journalEntriesProcessed++;
            }
        } finally {
            // Added in finally so entries already written are counted even when an IOException
            // escapes.
            status.logEntriesWritten += written;
        }
        return written > 0;
    }

    /**
     * Returns, in first-seen order, the primary and mixin types added or set on the source node or
     * its descendants within the time range. An endTime of 0 leaves the range open.
     */
    public Set<String> collectNodeTypes(final JCRNodeWrapper source, final long startTime,
            long endTime, final String configurationName)
            throws RepositoryException, IOException {
        if (endTime != 0 && startTime > endTime) {
            throw new IllegalArgumentException("End timestamp (" + endTime
                    + ") should be after start timestamp (" + startTime + ")");
        }

        final Set<String> nodeTypes = new LinkedHashSet<>();
        final long effectiveStartTime = getStartTime(source, startTime);
        final String sourcePath = source.getPath();

        final String sourcePathPrefix = sourcePath + '/';
        try {
            journalService.parseJournalEntries(effectiveStartTime, endTime, sourcePath,
                    new JournalService.JournalHandlerAdaptor() {
                @Override
                public void handle(Journal journal) throws IOException {
                    JournalInputStream ois = new JournalInputStream(journal);
                    try {
                        LogEntry logEntry;
                        while ((logEntry = ois.readEntry()) != null) {
                            // Unlike writeToLog, an entry for another configuration is skipped and
                            // reading continues.
                            if (logEntry.getConfigurationNames() != null && !logEntry.getConfigurationNames().contains(configurationName)) {
                                continue;
                            }
                            if (logEntry.getEventType() == Event.NODE_ADDED
                                    || logEntry.getEventType() == Event.PROPERTY_ADDED
                                    || logEntry.getEventType() == Event.PROPERTY_CHANGED) {
                                // The source node's own path is included here, unlike in the log
                                // itself.
                                if (logEntry.getPath().equals(sourcePath)
                                        || logEntry.getPath().startsWith(sourcePathPrefix)) {
                                    collectNodeTypes(logEntry, nodeTypes);
                                }
                            }
                        }
                    } catch (EOFException e) {
                        // normal
                    } catch (ClassNotFoundException e) {
                        logger.error(e.getMessage(), e);
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    } finally {
                        ois.close();
                    }
                }
            });
        } catch (WrittenByteCountLimitExceededException e) {
            // The handler here never checks a byte limit; the checked exception from the parser is
            // wrapped as an unchecked one.
            throw new IllegalArgumentException(e);
        }
        return nodeTypes;
    }

    /**
     * Adds the primary type of an added node, or every value of a jcr:mixinTypes property that was
     * added or changed. Other event types add nothing.
     */
    protected void collectNodeTypes(LogEntry logEntry, Set<String> nodeTypes) throws ClassNotFoundException, IOException {
        String path = logEntry.getPath();
        try {
            switch (logEntry.getEventType()) {
                case Event.NODE_ADDED: {
                    nodeTypes.add(logEntry.getNodeType());
                    break;
                }
                case Event.PROPERTY_ADDED:
                case Event.PROPERTY_CHANGED: {
                    if (path.endsWith("jcr:mixinTypes")) {
                        // A value that is not an Object array, or an element that is not a String,
                        // raises ClassCastException, which is logged and the rest of that entry is
                        // skipped.
                        Object[] values = ((Object[]) logEntry.getValue());
                        if (values != null) {
                            for (Object v : values) {
                                nodeTypes.add((String) v);
                            }
                        }
                    }
                    break;
                }
            }
        } catch (ClassCastException e) {
            logger.warn("Error reading journal entry data for path " + path + ".Cause: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the creation time when startTime is zero or negative, or when it is earlier than
     * creation; otherwise startTime. Example: created at 1000, start 500 gives 1000, start 2000
     * gives 2000.
     */
    private long getStartTime(JCRNodeWrapper source, long startTime) throws RepositoryException {
        long creationTime = source.getProperty("jcr:created").getDate().getTimeInMillis();
        if (startTime <= 0) {
            return creationTime;
        } else if (creationTime > startTime) {
            generateLog
                    .warn("Start timestamp ({}) was older than node creation date ({}), using node creation date as starting timestamp instead",
                            startTime, creationTime);
            return creationTime;
        }
        return startTime;
    }

    /**
     * Gzip-compresses the header and a compare section whose entries include each node's whole
     * subtree. Closing finishes the gzip stream and closes os.
     */
    public void generateCompareLog(JCRNodeWrapper source, Collection<String> ids, OutputStream os)
            throws IOException, RepositoryException {
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(os));
        try {
            LogBundle bundle = new LogBundle();
            bundle.setSourceUuid(source.getIdentifier());
            String sourcePath = source.getPath();
            bundle.setSourcePath(sourcePath);
            oos.writeObject(bundle);

            addCompareEntry(source, ids, oos, true);

            oos.flush();
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }

    private void addCompareEntry(JCRNodeWrapper source, Collection<String> ids, ObjectOutputStream oos,
            boolean includeChildren) throws IOException, RepositoryException {
        // With no identifiers, nothing is written, not even the CompareEntry marker or the "end"
        // terminator.
        if (ids.size() > 0) {
            oos.writeObject(new CompareEntry());
            for (String id : ids) {
                if (id != null) {
                    try {
                        // Null identifiers and nodes no longer found are skipped, the latter with
                        // a debug message; the source path is the base for every hash.
                        JCRNodeWrapper node = source.getSession().getNodeByIdentifier(id);
                        addCompareEntry(node, source.getPath(), oos, includeChildren);
                    } catch (ItemNotFoundException e) {
                        logger.debug("Node not found", e);
                    }
                }
            }
            oos.writeObject("end");
        }
    }

    /**
     * Writes identifier, path and hash for the node, then, if requested, recurses depth-first
     * through its children. Because recursion is inside the check, a user-generated node's whole
     * subtree is left out.
     */
    private void addCompareEntry(JCRNodeWrapper node, String basePath, ObjectOutputStream oos, boolean includeChildren) throws IOException, RepositoryException {
        if (!RemotePublishUtils.isUGC(node)) {
            oos.writeObject(node.getIdentifier());
            oos.writeObject(node.getPath());
            oos.writeObject(RemotePublishUtils.getHash(node, basePath, false, propertiesToNotCompare));
            if (includeChildren) {
                JCRNodeIteratorWrapper ni = node.getNodes();
                while (ni.hasNext()) {
                    JCRNodeWrapper next = (JCRNodeWrapper) ni.next();
                    addCompareEntry(next, basePath, oos, includeChildren);
                }
            }
        }
    }
}
