/*
 * Shared base for experience handlers, each wrapping one content node and the MFExperienceType set
 * by the service. isActive combines the wem:active flag with the start and end dates, measured
 * against the session's preview date when one is set. The remove helpers first call
 * checkPermission, which tests the node against the permission each subclass names in
 * getPermission, and they save the node's session when done.
 */
package org.selveno.modules.marketingfactory.api.experiences.impl;

import java.util.Calendar;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.MFExperience;
import org.selveno.modules.marketingfactory.api.experiences.MFExperienceType;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public abstract class MFExperienceImpl implements MFExperience {

    protected JCRNodeWrapper contentNode;
    protected MFExperienceType experienceType;

    @Override
    public MFExperienceType getExperienceType() {
        return experienceType;
    }

    @Override
    public JCRNodeWrapper getContentNode() {
        return contentNode;
    }

    public abstract String getPermission();

    @Override
    public boolean isActive() throws RepositoryException {
        // A missing wem:active counts as false. When a start date is present it replaces the flag:
        // a start at or before the checked time makes the experience active even when wem:active
        // is false.
        boolean isActive = contentNode.hasProperty("wem:active") ?
                contentNode.getProperty("wem:active").getBoolean() : false;
        Calendar start = contentNode.hasProperty("wem:startsOn") ?
                contentNode.getProperty("wem:startsOn").getDate() : null;
        Calendar previewDate = contentNode.getSession().getPreviewDate();
        long timeToCheck = previewDate != null ? previewDate.getTimeInMillis() : System.currentTimeMillis();
        if (start != null) {
            isActive = start.getTimeInMillis() <= timeToCheck;
        }
        // The end bound is exclusive. With start 10:00 and end 12:00, a check at 12:00 returns
        // false, while a check at 10:00 returns true.
        if (isActive) {
            Calendar end = contentNode.hasProperty("wem:endsOn") ?
                    contentNode.getProperty("wem:endsOn").getDate() : null;
            if (end != null) {
                isActive = end.getTimeInMillis() > timeToCheck;
            }
        }
        return isActive;
    }

    @Override
    public void checkPermission() throws AccessDeniedException {
        if (!contentNode.hasPermission(getPermission())) {
            throw new AccessDeniedException("Unauthorized action on Marketing Factory Experience: " +
                    contentNode.getPath());
        }
    }

    /**
     * These setters write without saving, unlike the remove helpers.
     */
    public void setActive(boolean active) throws RepositoryException {
        contentNode.setProperty("wem:active", active);
    }

    public void setStartsOn(String startsOn) throws RepositoryException {
        contentNode.setProperty("wem:startsOn", startsOn);

    }

    public void setEndsOn(String endsOn) throws RepositoryException {
        contentNode.setProperty("wem:endsOn", endsOn);
    }

    /**
     * Removes the experience container and puts the variant named by fallbackPropertyName (else the first child) in
     * its place, under the container's name.
     */
    protected void removeContainerKeepingVariant(String fallbackPropertyName) throws RepositoryException {
        checkPermission();
        JCRSessionWrapper session = contentNode.getSession();
        JCRNodeIteratorWrapper children = contentNode.getNodes();
        if (children.hasNext()) {
            // The kept variant is the node referenced by the fallback property if that property is
            // set, otherwise the first child. With no children, the container is simply removed.
            JCRNodeWrapper kept = contentNode.hasProperty(fallbackPropertyName)
                    ? (JCRNodeWrapper) contentNode.getProperty(fallbackPropertyName).getNode() : (JCRNodeWrapper) children.next();
            JCRNodeWrapper parent = contentNode.getParent();
            // The kept node moves up to the container's parent under the name
            // findAvailableNodeName returns. When the parent orders its children, the node is
            // placed just before the container, so it takes the container's position.
            String name = JCRContentUtils.findAvailableNodeName(parent, kept.getName());
            session.move(kept.getPath(), parent.getPath() + "/" + name);
            if (parent.getPrimaryNodeType().hasOrderableChildNodes()) {
                parent.orderBefore(name, contentNode.getName());
            }
        }
        contentNode.remove();
        session.save();
    }

    /**
     * Takes the experience off a page: its variants and its experience mixin go, the page stays.
     */
    protected void removePageExperience(String mixin) throws RepositoryException {
        checkPermission();
        // Only wemnt:pageVariant children are removed, and the page's other children are left in
        // place.
        for (JCRNodeWrapper variant : JCRContentUtils.getChildrenOfType(contentNode, "wemnt:pageVariant")) {
            variant.remove();
        }
        contentNode.removeMixin(mixin);
        contentNode.getSession().save();
    }

    public void setContentNode(JCRNodeWrapper contentNode) {
        this.contentNode = contentNode;
    }

    public void setExperienceType(MFExperienceType experienceType) {
        this.experienceType = experienceType;
    }
}
