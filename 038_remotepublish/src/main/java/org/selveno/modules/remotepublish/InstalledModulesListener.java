/*
 * Keeps the journal service's remote publication setting in step with each site's installed module
 * list. It observes property additions, changes and removals on virtual site nodes. For each
 * j:installedModules property, it compares whether remotepublish is now listed with whether
 * publication was already enabled for the site path. When the module becomes listed, it enables
 * the system site first if its path is not yet allowed, then the site itself. When the module
 * becomes unlisted, it disables the site, then the system site if only that path remains allowed.
 * Nothing happens on a distant publication server.
 */
package org.selveno.modules.remotepublish;

import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCREventIterator;
import org.selveno.services.content.JCRObservationManager;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables or disables remote publication for a site when the remotepublish module is added to or removed from its
 * installed modules.
 */
public class InstalledModulesListener extends DefaultEventListener implements
        ExternalEventListener {

    private static Logger logger = LoggerFactory.getLogger(JournalListener.class);

    private static String[] NODE_TYPES = { "jnt:virtualsite" };

    private JournalService journalService;

    public int getEventTypes() {
        // JCR event constants are distinct bits, so their sum is the mask selecting the three
        // property events.
        return Event.PROPERTY_CHANGED + Event.PROPERTY_ADDED + Event.PROPERTY_REMOVED;
    }

    public String[] getNodeTypes() {
        return NODE_TYPES;
    }

    public void onEvent(EventIterator events) {
        // The whole batch is ignored when this server runs in distant publication server mode.
        if (!SettingsBean.getInstance().isDistantPublicationServerMode()) {
            try {
                while (events.hasNext()) {
                    JCRObservationManager.EventWrapper event = (JCRObservationManager.EventWrapper) events.next();
                    String eventPath = event.getPath();
                    if (eventPath.endsWith("/j:installedModules")) {
                        // For /sites/mysite/j:installedModules, siteName is mysite and sitePath is
                        // /sites/mysite.
                        String siteName = StringUtils.substringBetween(eventPath, "/sites/", "/j:installedModules");
                        String sitePath = StringUtils.substringBeforeLast(eventPath, "/");
                        // Skips the system site, an empty name, and properties deeper than
                        // directly under a site node; /sites/mysite/sub/j:installedModules yields
                        // mysite/sub, which contains a slash.
                        if (!siteName.equals("systemsite") && StringUtils.isNotEmpty(siteName)  && !StringUtils.contains(siteName, "/")) {
                            // Reads the property through the session that delivered the events,
                            // casting it to the wrapper types the enable and disable calls need.
                            JCRPropertyWrapper prop = (JCRPropertyWrapper) ((JCREventIterator) events).getSession().getItem(event.getPath());
                            boolean wasEnabled = journalService.isRemotePublicationEnabledForPath(sitePath);
                            boolean enabled = isRemotePublishInValues(prop.getValues());
                            String systemSitePath = JCRContentUtils.getSystemSitePath();
                            Set<String> allowedPathsForRemotePublication = journalService
                                    .getAllowedPathsForRemotePublication();
                            // Only transitions act: being listed while already enabled, or
                            // unlisted while already disabled, changes nothing.
                            if (enabled && !wasEnabled) {
                                // The system site is enabled before the first site whenever its
                                // path is not yet among the allowed paths.
                                if (!allowedPathsForRemotePublication.contains(systemSitePath)) {
                                    journalService.enableRemotePublicationForSite(
                                            (JCRSiteNode) prop.getSession().getNode(systemSitePath),
                                            !event.isExternal());
                                }
                                journalService.enableRemotePublicationForSite(
                                        (JCRSiteNode) prop.getParent(),
                                        !event.isExternal());
                            } else if (!enabled && wasEnabled) {
                                journalService.disableRemotePublicationForSite((JCRSiteNode) prop.getParent(),
                                        !event.isExternal());
                                // This uses the set read before the site was disabled; when that
                                // set holds just the system site path, the system site is disabled
                                // as well.
                                if (allowedPathsForRemotePublication.size() == 1
                                        && allowedPathsForRemotePublication.contains(systemSitePath)) {
                                    journalService
                                            .disableRemotePublicationForSite((JCRSiteNode) prop.getSession().getNode(
                                                    systemSitePath), !event.isExternal());
                                }
                            }
                        }
                    }
                }
            } catch (RepositoryException e) {
                // A repository error is logged and ends processing of the remaining events in this
                // batch.
                logger.error(e.getMessage(), e);
            }
        }
    }

    public void setJournalService(JournalService journalService) {
        this.journalService = journalService;
    }

    /**
     * Returns true as soon as any value equals remotepublish exactly; an empty array yields false.
     */
    private boolean isRemotePublishInValues(Value[] values) throws RepositoryException {
        for (Value value : values) {
            if (StringUtils.equals("remotepublish", value.getString())) {
                return true;
            }
        }
        return false;
    }

}
