/*
 * Responds to the removal of "wemmix:editItem" nodes by rechecking the experience that held them.
 * For each removal event it takes the removed node's parent path and loads the experience stored
 * there through the experience service. It then asks that experience's variants to check for a
 * missing control variant. The work runs in a system session acting as the event session's user,
 * with the listener's workspace and the session's locale.
 */
package org.selveno.modules.jexperience.listeners;

import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.impl.ExperienceServiceImpl;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCREventIterator;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperienceRemoveVariantListener extends DefaultEventListener {

    private static final Logger logger = LoggerFactory.getLogger(ExperienceRemoveVariantListener.class);

    /**
     * Must be set through the setter before events arrive, because onEvent calls it without a null
     * check.
     */
    ExperienceServiceImpl experienceService;

    public ExperienceServiceImpl getExperienceService() {
        return experienceService;
    }

    public void setExperienceService(ExperienceServiceImpl experienceService) {
        this.experienceService = experienceService;
    }

    @Override
    public String[] getNodeTypes() {
        return new String[] {
                "wemmix:editItem"
        };
    }

    @Override
    public int getEventTypes() {
        return Event.NODE_REMOVED;
    }

    @Override
    public void onEvent(EventIterator events) {
        // Assumes the iterator passed to this listener is a JCREventIterator; any other iterator
        // type throws a ClassCastException here.
        JCRSessionWrapper session = ((JCREventIterator) events).getSession();
        Locale locale = session.getLocale();
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(session.getUser(), workspace, locale, sessionWrapper -> {
                while (events.hasNext()) {
                    Event event = events.nextEvent();
                    try {
                        if (isExternal(event)) {
                            continue;
                        }
                        if (event.getType() == Event.NODE_REMOVED) {
                            // The removed item no longer exists, so its parent path is used
                            // instead, for example /sites/a/exp/variant1 gives /sites/a/exp.
                            String experienceNode = JCRContentUtils.getParentJCRPath(event.getPath());
                            // If the parent was removed as well, nothing is checked for this
                            // event.
                            if (sessionWrapper.nodeExists(experienceNode)) {
                                JCRNodeWrapper parent = sessionWrapper.getNode(experienceNode);
                                Experience experience = experienceService.getExperience(parent);
                                if ( experience != null) {
                                    experience.getVariants().checkForMissingControlVariant();
                                }
                            }
                        }
                    } catch (RepositoryException | JSONException e1) {
                        logger.error("Error when executing while inside the event", e1);
                    }
                }
                return null;
            }) ;
        } catch (RepositoryException e) {
            // Only failures from running the system-session callback itself reach this handler.
            logger.error("Error when executing event", e);
        }
    }
}
