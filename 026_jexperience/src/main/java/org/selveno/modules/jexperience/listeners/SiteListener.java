/*
 * Watches property events on virtual-site nodes and asks the jExperience config factory to refresh
 * all settings. This happens when a site's j:installedModules property changes and its values then
 * include jexperience. The observation layer reads getEventTypes and getNodeTypes to decide which
 * events reach this listener. onEvent keeps only installed-modules paths that belong directly to a
 * site other than systemsite. It then re-reads the property through the event iterator's session
 * and checks its current values.
 */
package org.selveno.modules.jexperience.listeners;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCREventIterator;
import org.selveno.services.content.JCRObservationManager;
import org.selveno.services.content.JCRPropertyWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener to the event of installation of the jExperience module on a site.
 * Refresh all contextserver endpoint when it has been triggered.
 */
public class SiteListener extends DefaultEventListener {

    private static final Logger logger = LoggerFactory.getLogger(SiteListener.class);

    private static final String[] NODE_TYPES = {"jnt:virtualsite"};

    private JExperienceConfigFactory jExperienceConfigFactory;

    public void setjExperienceConfigFactory(JExperienceConfigFactory jExperienceConfigFactory) {
        this.jExperienceConfigFactory = jExperienceConfigFactory;
    }

    public int getEventTypes() {
        // The three JCR property event constants are distinct bits, so adding them gives the same
        // mask as OR-ing them.
        return Event.PROPERTY_ADDED
                + Event.PROPERTY_CHANGED
                + Event.PROPERTY_REMOVED;
    }

    public String[] getNodeTypes() {
        return NODE_TYPES;
    }

    public void onEvent(final EventIterator events) {
        while (events.hasNext()) {
            try {
                JCRObservationManager.EventWrapper event = (JCRObservationManager.EventWrapper) events.next();

                String eventPath = event.getPath();

                // Only react to changes of the installed modules list
                if (eventPath.endsWith("/j:installedModules")) {
                    // Takes the text between /sites/ and /j:installedModules. For
                    // /sites/acme/j:installedModules that is acme. A deeper path such as
                    // /sites/acme/sub/j:installedModules gives acme/sub, which the slash check
                    // below skips.
                    String siteName = StringUtils.substringBetween(eventPath, "/sites/", "/j:installedModules");
                    if (siteName.equals("systemsite")) {
                        continue;
                    }

                    if (StringUtils.isEmpty(siteName) || StringUtils.contains(siteName, "/")) {
                        continue;
                    }

                    // The property is re-read through the iterator's session, so the cast expects
                    // a JCREventIterator. The property's current values decide, not the event's
                    // own data.
                    JCRPropertyWrapper prop = (JCRPropertyWrapper) ((JCREventIterator) events).getSession().getItem(event.getPath());
                    boolean enabled = isjExperienceInValues(prop.getValues());

                    if (enabled) {
                        // Calls refreshAll, not a refresh for this one site.
                        jExperienceConfigFactory.refreshAll();
                    }
                }
            } catch (RepositoryException re) {
                // A failure on one event is logged, and the loop continues with the next event.
                logger.error("Error while processing JCR event", re);
            }
        }
    }

    /**
     * True only for an exact, case-sensitive match with jexperience. An empty array gives false.
     */
    private boolean isjExperienceInValues(Value[] values) throws RepositoryException {
        boolean enabled = false;

        for (Value value : values) {
            if (StringUtils.equals("jexperience", value.getString())) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }
}
