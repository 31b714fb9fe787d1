/*
 * Reads journal data back as a gzip-compressed Java object stream. In that stream, each LogEntry
 * is followed by extra objects whose number and kind depend on its event type. Both read methods
 * consume those extras right after the entry, so the next read starts at the following object.
 */
package org.selveno.modules.remotepublish;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.jcr.observation.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalInputStream extends ObjectInputStream implements Closeable {

    public static final Logger logger = LoggerFactory.getLogger(JournalInputStream.class);

    public JournalInputStream(InputStream stream) throws IOException {
        super(new GZIPInputStream(stream));
    }

    public JournalInputStream(Journal journal) throws IOException {
        this(new ByteArrayInputStream(journal.getEvents()));
    }

    /**
     * Returns whatever object comes next; only LogEntry objects also pull in their trailing
     * payload.
     */
    public Object readBundleObject() throws IOException, ClassNotFoundException {
        final Object o = readObject();
        if (o instanceof LogEntry) {
            unserialize((LogEntry) o);
        }
        return o;
    }

    /**
     * Skips non-LogEntry objects until an entry appears. Errors from readObject, including
     * reaching the end of the stream, propagate to the caller.
     */
    public LogEntry readEntry() throws IOException, ClassNotFoundException {
        Object o;
        do {
            o = readObject();
            if (!(o instanceof LogEntry)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skipping object: {}", o);
                }
            }
        } while (!(o instanceof LogEntry));
        LogEntry logEntry = (LogEntry) o;
        unserialize(logEntry);
        return logEntry;
    }

    @SuppressWarnings("unchecked")
    private void unserialize(LogEntry logEntry) throws IOException, ClassNotFoundException {
        logger.debug("Unserialize logEntry {}", logEntry.getEventType());
        Object object;
        // The reads must mirror the writer's order. A node addition carries a node type, then one
        // more object that is read and not stored. Property changes and additions carry a value,
        // moves and the extended types carry an infos map, and other types carry nothing.
        switch (logEntry.getEventType()) {
            case Event.NODE_ADDED:
                logEntry.setNodeType((String) readObject());
                object = readObject();
                break;
            case Event.PROPERTY_CHANGED:
            case Event.PROPERTY_ADDED:
                object = readObject();
                logEntry.setValue(object);
                break;
            case Event.NODE_MOVED:
            // extended event types that also carry an infos map
            case 128:
            case 256:
                Map<String, String> infos = (Map<String, String>) readObject();
                logEntry.setInfos(infos);
                break;
            default:
                break;
        }
    }
}
