/*
 * Listens for property additions and changes below /sites in the workspace given at construction,
 * and reacts only to events on a file's jcr:content/jcr:data. onEvent strips the data suffix to
 * get the file path. check maps the file extension to a content type through ArtifactUploadGuard
 * and returns for extensions it rejects. setMimeType then reads the binary in a system session and
 * saves only when the stored type differs from the result.
 */
package org.selveno.modules.forge.actions;

import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the MIME type of the artifacts uploaded to the store: a file named *.jar or *.tgz below the sites gets the
 * content type of its archive format when its content starts with that format's signature, and
 * {@value #UNTRUSTED_CONTENT_TYPE} when it does not, whatever the uploader declared.
 */
public abstract class ForgeMediaMimeListener extends DefaultEventListener {

    static final String UNTRUSTED_CONTENT_TYPE = "application/octet-stream";

    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeMediaMimeListener.class);

    private static final String DATA = "/jcr:content/jcr:data";

    private static final String MIME_TYPE = "jcr:mimeType";

    protected ForgeMediaMimeListener(String workspace) {
        setWorkspace(workspace);
    }

    @Override
    public int getEventTypes() {
        // The two event constants are distinct bits, so their sum is the same mask as OR-ing them.
        return Event.PROPERTY_ADDED + Event.PROPERTY_CHANGED;
    }

    @Override
    public String getPath() {
        return "/sites";
    }

    @Override
    public void onEvent(EventIterator events) {
        while (events.hasNext()) {
            // Each event is handled in its own try, so one failing file is logged and the
            // remaining events are still checked.
            try {
                String path = events.nextEvent().getPath();
                if (path.endsWith(DATA)) {
                    // For example /sites/s/f/a.jar/jcr:content/jcr:data becomes /sites/s/f/a.jar.
                    check(StringUtils.removeEnd(path, DATA));
                }
            } catch (RepositoryException | IOException | RuntimeException e) {
                LOGGER.error("Cannot check the MIME type of an uploaded artifact", e);
            }
        }
    }

    private void check(String filePath) throws RepositoryException, IOException {
        // Only the last path segment is looked at, so /sites/s/a.b/x.tgz gives tgz and not
        // b/x.tgz.
        String extension = StringUtils.substringAfterLast(StringUtils.substringAfterLast(filePath, "/"), ".");
        String contentType;
        try {
            contentType = ArtifactUploadGuard.contentType(extension);
        } catch (IllegalArgumentException e) {
            // not an artifact
            return;
        }
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, getWorkspace(), null,
                session -> setMimeType(session, filePath, extension, contentType));
    }

    private static Void setMimeType(JCRSessionWrapper session, String filePath, String extension, String contentType)
            throws RepositoryException {
        // The file may be gone by the time the event is handled; then nothing is written.
        if (!session.nodeExists(filePath + "/jcr:content")) {
            return null;
        }
        Node content = session.getNode(filePath + "/jcr:content");
        boolean trusted;
        try (InputStream in = content.getProperty("jcr:data").getBinary().getStream()) {
            trusted = ArtifactUploadGuard.hasArchiveSignature(in, extension);
        } catch (IOException e) {
            // Wrapped because the session callback only declares RepositoryException; onEvent logs
            // it.
            throw new RepositoryException(e);
        }
        String mimeType = trusted ? contentType : UNTRUSTED_CONTENT_TYPE;
        // Writing only when the value differs avoids a save on every upload that already carries
        // the right type.
        if (!content.hasProperty(MIME_TYPE) || !mimeType.equals(content.getProperty(MIME_TYPE).getString())) {
            if (!trusted) {
                LOGGER.warn("{} is not a {} archive: served as {}", filePath, extension, mimeType);
            }
            content.setProperty(MIME_TYPE, mimeType);
            session.save();
        }
        return null;
    }
}
