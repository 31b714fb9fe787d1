package org.selveno.modules.forge.security;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.selveno.services.content.DefaultEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasserts the denial on the advisories folder of a site after an event that could have dropped it.
 *
 * <p>It reacts to a change under the {@code j:acl} of the site, of its contents folder or of its advisories
 * folder, and to the creation of an advisories folder.</p>
 */
public abstract class AdvisoriesLockListener extends DefaultEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdvisoriesLockListener.class);

    private static final String SITES = "/sites";
    private static final String SEP = "/";
    /**
     * Matches the j:acl node, or anything below it, of /sites/<key>, its contents folder or its
     * advisories folder. Group 1 is the key, for example /sites/mysite/contents/j:acl/x yields
     * mysite.
     */
    private static final Pattern ACL_CHANGE = Pattern.compile(Pattern.quote(SITES + SEP) + "([^/]+)"
            + "(?:" + Pattern.quote(SEP + AdvisoriesFolder.CONTENTS)
            + "(?:" + Pattern.quote(SEP + AdvisoriesFolder.NAME) + ")?)?"
            + Pattern.quote(SEP + "j:acl") + "(?:" + SEP + ".*)?");
    /**
     * Matches the exact folder path only, so its children do not match.
     */
    private static final Pattern FOLDER = Pattern.compile(Pattern.quote(SITES + SEP) + "([^/]+)"
            + Pattern.quote(SEP + AdvisoriesFolder.CONTENTS + SEP + AdvisoriesFolder.NAME));

    private final AdvisoriesLock lock;

    protected AdvisoriesLockListener(AdvisoriesLock lock, String workspace) {
        this.lock = lock;
        setWorkspace(workspace);
    }

    @Override
    public int getEventTypes() {
        // Node and property additions, changes and removals: acl entries are nodes under j:acl,
        // and an advisories folder can be created.
        return Event.NODE_ADDED + Event.NODE_REMOVED + Event.PROPERTY_ADDED + Event.PROPERTY_REMOVED + Event.PROPERTY_CHANGED;
    }

    @Override
    public String getPath() {
        return SITES;
    }

    @Override
    public boolean isDeep() {
        return true;
    }

    @Override
    public void onEvent(EventIterator events) {
        // Several events of one change may concern the same site, which is synced once.
        Set<String> siteKeys = new LinkedHashSet<>();
        while (events.hasNext()) {
            Event event = events.nextEvent();
            try {
                String siteKey = siteKeyToSync(event.getType(), event.getPath());
                if (siteKey != null) {
                    siteKeys.add(siteKey);
                }
            } catch (RepositoryException | RuntimeException e) {
                LOGGER.error("Cannot read an event for the security advisories lock", e);
            }
        }

        for (String siteKey : siteKeys) {
            try {
                lock.sync(siteKey);
            } catch (RepositoryException | RuntimeException e) {
                // A failed resync must not take the write operation which raised the event with it.
                LOGGER.error("Cannot update the security advisories lock of site {} ({} workspace)", siteKey, getWorkspace(), e);
            }
        }
    }

    /** The site whose lock the event calls for, or null. */
    static String siteKeyToSync(int type, String path) {
        // An event without a path yields no site.
        if (path == null) {
            return null;
        }

        // An acl path triggers a sync whatever the event type, removals included.
        Matcher acl = ACL_CHANGE.matcher(path);
        if (acl.matches()) {
            return acl.group(1);
        }

        Matcher folder = FOLDER.matcher(path);
        // Only the creation of the folder counts. Its removal or property changes on it do not.
        if (type == Event.NODE_ADDED && folder.matches()) {
            return folder.group(1);
        }
        return null;
    }
}
