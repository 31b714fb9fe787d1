/*
 * Writes journal objects as a gzip-compressed Java serialization stream. After each LogEntry it
 * appends the extra objects that the entry's event type needs, so a reader must read them back in
 * the same order.
 */
package org.selveno.modules.remotepublish;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalOutputStream extends ObjectOutputStream implements Closeable {

    public static final Logger logger = LoggerFactory.getLogger(JournalOutputStream.class);

    public JournalOutputStream(OutputStream stream) throws IOException {
        // The ObjectOutputStream constructor writes its stream header into the gzip layer straight
        // away. The 1024 is the gzip buffer size, and closing this stream finishes the gzip
        // output.
        super(new GZIPOutputStream(stream,1024));
    }

    /**
     * LogEntry instances go through writeEntry so that their payload follows them. Any other
     * object is serialized on its own.
     */
    public void writeBundleObject(Object object) throws IOException {
        if (object instanceof LogEntry) {
            writeEntry((LogEntry)object);
        } else {
            writeObject(object);
        }
    }

    public LogEntry writeEntry(LogEntry logEntry) throws IOException {
        writeObject(logEntry);
        serialize(logEntry);
        return logEntry;
    }

    private void serialize(LogEntry logEntry) throws IOException {
        logger.debug("Serialize logEntry {}",logEntry.getEventType());
        // A reader must expect, after the entry: the node type and then an empty list for
        // NODE_ADDED, the value for PROPERTY_ADDED or PROPERTY_CHANGED, the infos for NODE_MOVED
        // and types 128 and 256, and nothing for other types.
        switch (logEntry.getEventType()) {
            case javax.jcr.observation.Event.NODE_ADDED:
                writeObject(logEntry.getNodeType());
                writeObject(new ArrayList<String>());
                break;
            case javax.jcr.observation.Event.PROPERTY_ADDED:
            case javax.jcr.observation.Event.PROPERTY_CHANGED:
                writeObject(logEntry.getValue());
                break;
            case javax.jcr.observation.Event.NODE_MOVED:
            case 128:
            case 256:
                writeObject(logEntry.getInfos());
                break;
            default:
                // Nothing to do
                break;
        }
    }
}
