/*
 * Applies a received publication log to the target tree and reports what it did. replayLog reads
 * objects from a JournalInputStream until end of stream and hands them to one Replay. The bundle
 * sets the source path and identifier used for mapping, each entry becomes a node, property, move,
 * backup or restore change, a bundle end fixes the replay date, and a compare marker makes Replay
 * read the hash triples itself. Changes are saved when a compare starts and once at the end, and
 * counters and compare results go into the returned ReplayInformation.
 */
package org.selveno.modules.remotepublish;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.observation.Event;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.remotepublish.CompareInformationEntry.CompareType;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Target side of a publication: replays a log (LogService's format) below the node published to. Paths below the
 * log's source path are mapped below the target node; the nodes it adds keep the source's identifier in
 * rpSourceUuid. A compare section is answered by comparing each listed node's hash with its counterpart here. The
 * end of the log stores on the target node the source's identifier and the date replayed up to (lastReplay).
 */
public class ReplayService {

    static final Logger logger = LoggerFactory.getLogger(ReplayService.class);

    /**
     * Property holding the identifier of the source node that a node stands for; compare looks
     * nodes up by it.
     */
    private static final String SOURCE_UUID = "rpSourceUuid";

    /**
     * Property names passed to the hash computation in compare; empty unless set.
     */
    private Set<String> propertiesToNotCompare = new HashSet<>();

    public ReplayInformation replayLog(JCRNodeWrapper target, InputStream in)
            throws IOException, ClassNotFoundException, RepositoryException {
        ReplayInformation info = new ReplayInformation();
        Replay replay = new Replay(target, info);
        // With debug logging, what is replayed is also written to a file (gzip JSON) in the temporary folder.
        DataWriter data = logger.isDebugEnabled()
                ? new DataWriterJsonFile(File.createTempFile("remote-publication-replay-", ".json.gz"))
                : DataWriter.NO_OP_DATA_WRITER;
        // The writer's map and entries array are opened here and closed in the finally block, so
        // the file is completed even when the replay fails; finish learns whether it succeeded.
        data.beginMap(null);
        data.beginArray("entries");
        boolean success = false;
        try (JournalInputStream log = new JournalInputStream(in)) {
            // The loop ends only on EOFException; any other read or replay error propagates and
            // this method does not save.
            while (true) {
                Object object;
                try {
                    object = log.readBundleObject();
                } catch (EOFException e) {
                    break;
                }
                if (object instanceof LogBundle) {
                    // A bundle must precede its entries and compare sections, since path mapping
                    // and reference resolution use its source path and identifier.
                    replay.bundle = (LogBundle) object;
                } else if (object instanceof LogEntries) {
                    info.setEntryDate(((LogEntries) object).getEntriesDate());
                } else if (object instanceof LogEntry) {
                    info.incrementLogEntriesCount();
                    write(data, (LogEntry) object);
                    replay.apply((LogEntry) object);
                } else if (object instanceof LogBundleEnd) {
                    replay.end = ((LogBundleEnd) object).getDate();
                } else if (object instanceof CompareEntry) {
                    // The compare section's triples are read by compare itself, so this loop
                    // resumes after its end marker.
                    replay.compare(log);
                }
            }
            // Without a bundle end the changes are still saved, but the target's uuid and
            // lastReplay stay as they were, so the next preparation reports the older date.
            if (replay.end != null) {
                target.addMixin("jmix:remotelyPublished");
                target.setProperty("uuid", replay.bundle.getSourceUuid());
                target.setProperty("lastReplay", replay.end);
                // uuid and lastReplay were written by the replay, so they are taken out of the
                // list of live-written properties.
                replay.published(target, "uuid", "lastReplay");
            }
            // Single save of everything the entries changed; a failure before this point leaves
            // those changes unsaved.
            target.getSession().save();
            success = true;
        } finally {
            data.endArray();
            data.element("lastReplay", replay.end);
            data.endAll();
            data.finish(success);
        }
        return info;
    }

    private static void write(DataWriter data, LogEntry entry) {
        data.beginMap(null);
        data.element("eventType", entry.getEventType());
        data.element("path", entry.getPath());
        data.element("sourceUuid", entry.getSourceUuid());
        data.element("nodeType", entry.getNodeType());
        data.element("value", entry.getValue() instanceof Object[] ? Arrays.asList((Object[]) entry.getValue())
                : entry.getValue());
        data.element("infos", entry.getInfos());
        data.endMap();
    }

    public void setPropertiesToNotCompare(Set<String> propertiesToNotCompare) {
        this.propertiesToNotCompare = propertiesToNotCompare;
    }

    /** The state of one replay. */
    private class Replay {

        private final JCRNodeWrapper target;
        private final JCRSessionWrapper session;
        private final ReplayInformation info;
        /**
         * Paths of nodes added by this replay; they are not counted as modified later.
         */
        private final Set<String> added = new HashSet<>();
        /**
         * Paths already counted as modified, so each node is counted at most once.
         */
        private final Set<String> modified = new HashSet<>();
        private LogBundle bundle;
        private Calendar end;

        Replay(JCRNodeWrapper target, ReplayInformation info) throws RepositoryException {
            this.target = target;
            this.session = target.getSession();
            this.info = info;
        }

        /** The path here of a source path. */
        private String map(String sourcePath) {
            // Replaces the bundle's source path prefix by the target path: with source path
            // /sites/a/home and target /sites/b/home, /sites/a/home/news becomes
            // /sites/b/home/news. The prefix is cut by length only, so the given path must start
            // with the bundle's source path.
            return target.getPath() + sourcePath.substring(bundle.getSourcePath().length());
        }

        private JCRNodeWrapper nodeAt(String sourcePath) throws RepositoryException {
            String path = map(sourcePath);
            // An absent node gives null instead of an exception, and callers then skip the entry.
            return session.nodeExists(path) ? session.getNode(path) : null;
        }

        void apply(LogEntry entry) throws RepositoryException, IOException {
            String path = entry.getPath();
            switch (entry.getEventType()) {
                case Event.NODE_ADDED: {
                    JCRNodeWrapper parent = nodeAt(StringUtils.substringBeforeLast(path, "/"));
                    JCRNodeWrapper existing = nodeAt(path);
                    // A node already there but not yet linked gets the source identifier, so that
                    // compare can match it.
                    if (existing != null && !existing.hasProperty(SOURCE_UUID)) {
                        setSourceUuid(existing, entry.getSourceUuid());
                    }
                    // No parent, or a node already there, means nothing is added and nothing is
                    // counted.
                    if (parent == null || existing != null) {
                        logger.debug("Not adding {}: no parent, or already there", path);
                        return;
                    }
                    // The node is created with the node type carried by the entry.
                    JCRNodeWrapper node = parent.addNode(StringUtils.substringAfterLast(path, "/"),
                            entry.getNodeType());
                    // published content, as a publication's copy: not marked as made in live
                    if (node.isNodeType("jmix:originWS")) {
                        node.getProperty("j:originWS").remove();
                        node.removeMixin("jmix:originWS");
                    }
                    setSourceUuid(node, entry.getSourceUuid());
                    // Recorded by its path here, so property entries on the new node do not count
                    // it as modified.
                    added.add(node.getPath());
                    info.incrementNodesAdded();
                    break;
                }
                case Event.NODE_REMOVED: {
                    JCRNodeWrapper node = nodeAt(path);
                    if (node != null) {
                        node.remove();
                        info.incrementNodesDeleted();
                    }
                    break;
                }
                case Event.PROPERTY_ADDED:
                case Event.PROPERTY_CHANGED:
                case Event.PROPERTY_REMOVED: {
                    // A property path splits at its last slash into the node's source path and the
                    // property name.
                    JCRNodeWrapper node = nodeAt(StringUtils.substringBeforeLast(path, "/"));
                    if (node != null) {
                        setProperty(node, StringUtils.substringAfterLast(path, "/"), entry);
                    }
                    break;
                }
                case Event.NODE_MOVED:
                    move(entry);
                    break;
                // These two event types drive backup and restore; their infos carry the
                // backupRestoreSessionID that names the backup node.
                case 128:
                    backup(entry);
                    break;
                case 256:
                    restore(entry);
                    break;
                default:
                    // Unknown types are logged and skipped; the replay goes on.
                    logger.warn("Unknown event type {} at {}", entry.getEventType(), path);
            }
        }

        private void setSourceUuid(JCRNodeWrapper node, String sourceUuid) throws RepositoryException {
            try {
                node.setProperty(SOURCE_UUID, sourceUuid);
            } catch (ConstraintViolationException e) {
                node.addMixin("jmix:remotelyPublished");
                node.setProperty(SOURCE_UUID, sourceUuid);
            }
            published(node, SOURCE_UUID);
        }

        /** What the replay writes is published content, as a publication's copy: not named in j:liveProperties. */
        private void published(JCRNodeWrapper node, String... names) throws RepositoryException {
            Set<String> live = new HashSet<>(RemotePublishUtils.getLiveProperties(node));
            // removeAll returns false when none of the names was listed, and the node is then left
            // untouched. Example: live [title, rpSourceUuid] with name rpSourceUuid leaves
            // [title], which is written back; live [rpSourceUuid] leaves an empty set, so the
            // property and its mixin are removed.
            if (!live.removeAll(Arrays.asList(names))) {
                return;
            }
            if (live.isEmpty()) {
                node.getProperty("j:liveProperties").remove();
                node.removeMixin("jmix:liveProperties");
            } else {
                node.setProperty("j:liveProperties", live.toArray(new String[0]));
            }
        }

        private void modified(JCRNodeWrapper node) {
            // A node added in this replay, or one already counted, is not counted again.
            if (!added.contains(node.getPath()) && modified.add(node.getPath())) {
                info.incrementNodesModified();
            }
        }

        private void setProperty(JCRNodeWrapper node, String name, LogEntry entry) throws RepositoryException {
            if (entry.getEventType() == Event.PROPERTY_REMOVED) {
                if (node.hasProperty(name)) {
                    node.getProperty(name).remove();
                    published(node, name);
                    modified(node);
                }
                return;
            }
            if ("jcr:mixinTypes".equals(name)) {
                // The value is the node's whole mixin list, so current mixins absent from it are
                // removed first and missing ones are added after.
                List<Object> mixins = Arrays.asList((Object[]) entry.getValue());
                for (NodeType current : node.getMixinNodeTypes()) {
                    String mixinName = current.getName();
                    // the marks of publication and of properties written in live are this side's own
                    if (!mixins.contains(mixinName) && !"jmix:liveProperties".equals(mixinName)
                            && !"jmix:remotelyPublished".equals(mixinName)) {
                        node.removeMixin(mixinName);
                    }
                }
                for (Object mixin : mixins) {
                    // the mark of properties written in live is the source's own
                    if (!node.isNodeType((String) mixin) && !"jmix:liveProperties".equals(mixin)) {
                        node.addMixin((String) mixin);
                    }
                }
                modified(node);
                return;
            }
            try {
                // An array value gives a multi-valued property, each element converted with the
                // same property type.
                if (entry.getValue() instanceof Object[]) {
                    Object[] values = (Object[]) entry.getValue();
                    Value[] jcrValues = new Value[values.length];
                    for (int i = 0; i < values.length; i++) {
                        jcrValues[i] = value(values[i], entry.getPropertyType());
                    }
                    node.setProperty(name, jcrValues);
                } else {
                    node.setProperty(name, value(entry.getValue(), entry.getPropertyType()));
                }
                published(node, name);
                modified(node);
            } catch (ConstraintViolationException e) {
                logger.debug("Property {} of {} is not replayed: {}", name, node.getPath(), e.getMessage());
            }
        }

        /** The value here: binaries from their bytes, references to the counterpart of the source's node (by path). */
        private Value value(Object value, int type) throws RepositoryException {
            ValueFactory factory = session.getValueFactory();
            // Binary content is checked first, whatever the property type.
            if (value instanceof byte[]) {
                return factory.createValue(factory.createBinary(new ByteArrayInputStream((byte[]) value)));
            }
            if (type == PropertyType.REFERENCE || type == PropertyType.WEAKREFERENCE) {
                // A reference is journalled as the source node's path; only paths under the
                // bundle's source path are mapped, and any other path, a null value or a missing
                // counterpart ends in ConstraintViolationException.
                JCRNodeWrapper referenced = value != null && ((String) value).startsWith(bundle.getSourcePath())
                        ? nodeAt((String) value) : null;
                if (referenced == null) {
                    throw new ConstraintViolationException("No node here for the reference to " + value);
                }
                return factory.createValue(referenced, type == PropertyType.WEAKREFERENCE);
            }
            // Other types are built from the string form, the ValueFactory converting it to the
            // given type.
            return factory.createValue((String) value, type);
        }

        /** A move (srcAbsPath, destAbsPath) or a reordering among siblings (srcChildPath before destChildPath). */
        private void move(LogEntry entry) throws RepositoryException {
            Map<?, ?> infos = entry.getInfos();
            // With a source path the entry is a move whose destination is the entry's own path,
            // both mapped here; a source node missing here leaves the move out.
            if (infos.containsKey(JournalService.SRC_ABS_PATH)) {
                JCRNodeWrapper node = nodeAt((String) infos.get(JournalService.SRC_ABS_PATH));
                if (node != null) {
                    session.move(node.getPath(), map(entry.getPath()));
                    modified(session.getNode(map(entry.getPath())));
                }
            } else {
                JCRNodeWrapper parent = nodeAt(StringUtils.substringBeforeLast(entry.getPath(), "/"));
                String child = (String) infos.get(JournalService.SRC_CHILD_PATH);
                String before = (String) infos.get(JournalService.DEST_CHILD_PATH);
                // The reorder is applied only when both siblings exist here; a null destination is
                // passed to orderBefore, which in JCR moves the child to the end.
                if (parent != null && parent.hasNode(child) && (before == null || parent.hasNode(before))) {
                    parent.orderBefore(child, before);
                    modified(parent);
                }
            }
        }

        /** Puts the node aside (renamed after the backup session) before it is journalled anew. */
        private void backup(LogEntry entry) throws RepositoryException {
            JCRNodeWrapper node = nodeAt(entry.getPath());
            if (node != null) {
                // The backup becomes a sibling named backup- plus the session ID: for session ID
                // s1, /t/home/page is moved to /t/home/backup-s1.
                session.move(node.getPath(), backupPath(entry));
            }
        }

        /**
         * Moves back into the node added anew the children of its backup that it lacks: user-generated content when
         * restoreUGC is set, and nodes of the types to restore. The backup is then dropped.
         */
        @SuppressWarnings("unchecked")
        private void restore(LogEntry entry) throws RepositoryException {
            String backupPath = backupPath(entry);
            JCRNodeWrapper node = nodeAt(entry.getPath());
            // Without a backup nothing happens; when the node was not added anew, the backup is
            // dropped without restoring anything.
            if (!session.nodeExists(backupPath)) {
                return;
            }
            JCRNodeWrapper backup = session.getNode(backupPath);
            if (node != null) {
                boolean restoreUGC = Boolean.TRUE.equals(entry.getInfos().get("restoreUGC"));
                Collection<String> types = (Collection<String>) entry.getInfos().get("nodeTypesToRestore");
                for (NodeIterator children = backup.getNodes(); children.hasNext();) {
                    JCRNodeWrapper child = (JCRNodeWrapper) children.nextNode();
                    // Only children whose names are not present in the new node are moved back, so
                    // the new content wins on name clashes.
                    if (!node.hasNode(child.getName()) && ((restoreUGC && RemotePublishUtils.isUGC(child))
                            || (types != null && JCRContentUtils.isNodeType(child, types)))) {
                        session.move(child.getPath(), node.getPath() + "/" + child.getName());
                    }
                }
            }
            backup.remove();
        }

        private String backupPath(LogEntry entry) {
            return StringUtils.substringBeforeLast(map(entry.getPath()), "/") + "/backup-"
                    + entry.getInfos().get("backupRestoreSessionID");
        }

        /** Reads (identifier, path, hash) triples up to "end" and records each node that differs here. */
        void compare(JournalInputStream log) throws IOException, ClassNotFoundException, RepositoryException {
            // Saved first so that the query in bySourceUuid, which searches persisted content,
            // finds the nodes this replay added.
            session.save();
            Object id;
            // Each node comes as three objects in order: identifier, path, hash; the
            // CompareEntry.END marker in place of an identifier ends the section.
            while (!CompareEntry.END.equals(id = log.readObject())) {
                String path = (String) log.readObject();
                byte[] hash = (byte[]) log.readObject();
                // Three outcomes are recorded: no counterpart, a counterpart at another path than
                // the mapped one, or a differing hash; matching nodes record nothing.
                JCRNodeWrapper node = bySourceUuid((String) id);
                if (node == null) {
                    info.getCompareInformationEntries().add(new CompareInformationEntry(CompareType.NODE_NOT_FOUND,
                            map(path), (String) id, null));
                } else if (!node.getPath().equals(map(path))) {
                    info.getCompareInformationEntries().add(new CompareInformationEntry(CompareType.WRONG_PATH,
                            node.getPath(), (String) id, node.getIdentifier()));
                } else if (!Arrays.equals(hash,
                        RemotePublishUtils.getHash(node, target.getPath(), true, propertiesToNotCompare))) {
                    info.getCompareInformationEntries().add(new CompareInformationEntry(
                            CompareType.HASH_NOT_EQUALS, node.getPath(), (String) id, node.getIdentifier()));
                }
            }
        }

        /** The counterpart here of a source node: the target node for the log's source, else by rpSourceUuid. */
        private JCRNodeWrapper bySourceUuid(String id) throws RepositoryException {
            // The source root maps to the target itself, which holds that identifier in its uuid
            // property rather than in rpSourceUuid.
            if (id.equals(bundle.getSourceUuid())) {
                return target;
            }
            Query query = session.getWorkspace().getQueryManager()
                    .createQuery("SELECT * FROM [nt:base] WHERE [" + SOURCE_UUID + "] = $id", Query.JCR_SQL2);
            query.bindValue("id", session.getValueFactory().createValue(id));
            for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext();) {
                JCRNodeWrapper node = (JCRNodeWrapper) nodes.nextNode();
                // Only nodes strictly below the target count; the first match in query order is
                // returned, so nodes elsewhere with the same source identifier are ignored.
                if (node.getPath().startsWith(target.getPath() + "/")) {
                    return node;
                }
            }
            return null;
        }
    }
}
