/*
 * Holds one content template's name, default flag, the node types it applies on, its priority, and
 * optional display restrictions. The package-private constructor sets only the first four; the
 * restriction fields start null, meaning unrestricted, and are filled through setters.
 * checkTemplateRestrictions tests those restrictions against a render context. compareTo orders
 * templates so that a sorted list puts the preferred candidates first.
 */
package org.selveno.modules.augmentedsearch.service;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.render.RenderContext;
import org.selveno.services.usermanager.SelvenoUser;

/**
 * A bean to hold useful information about a content template
 */
public class ContentTemplateInfo implements Comparable<ContentTemplateInfo>, Serializable {

    private static final long serialVersionUID = 670653730388232823L;

    private String name;
    /**
     * Must be non-null before instances are compared, since compareTo orders on it directly.
     */
    private Boolean canBeUsedAsDefault;
    private Set<String> applyOn;
    /**
     * Also compared directly in compareTo, so it must be non-null when sorting.
     */
    private Long priority;
    private String requireMode;
    private Boolean requireLoggedUser;
    private Boolean requirePrivilegedUser;
    private Boolean inverseRestrictions;

    ContentTemplateInfo(String name, Boolean canBeUsedAsDefault, Set<String> applyOn, Long priority) {
        this.name = name;
        this.canBeUsedAsDefault = canBeUsedAsDefault;
        this.applyOn = applyOn;
        this.priority = priority;
    }

    /**
     * Apply restrictions defined on the content template in current context
     * @param renderContext Current render context
     * @return true if all restrictions are satisfied, otherwise false (the result is inverted when the restrictions are inverted)
     */
    public boolean checkTemplateRestrictions(RenderContext renderContext) {
        // A null inversion flag counts as false.
        boolean invert = inverseRestrictions != null && inverseRestrictions;

        // Skipped when the render context has no mode. Example: requireMode "edit" with context
        // mode "live" fails this check and returns invert, which is false unless the restrictions
        // are inverted.
        if (requireMode != null && renderContext.getMode() != null && !renderContext.getMode().equals(requireMode)) {
            return invert;
        }

        if (requireLoggedUser != null && requireLoggedUser && !renderContext.isLoggedIn()) {
            return invert;
        }

        if (requirePrivilegedUser != null && requirePrivilegedUser) {
            SelvenoUser user = renderContext.getUser();
            // A null user skips the privileged check. Otherwise the user name, realm and root flag
            // are tested for membership of the "privileged" group.
            if (user != null && !JCRContentUtils.isUserMemberOfGroup(null, "privileged", user.getName(), user.getRealm(), user.isRoot())) {
                return invert;
            }
        }

        // Reached only when every set restriction passes. So with inversion on, the template is
        // accepted exactly when at least one restriction fails.
        return !invert;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getCanBeUsedAsDefault() {
        return canBeUsedAsDefault;
    }

    public void setCanBeUsedAsDefault(Boolean canBeUsedAsDefault) {
        this.canBeUsedAsDefault = canBeUsedAsDefault;
    }

    public Set<String> getApplyOn() {
        return applyOn;
    }

    public void setApplyOn(Set<String> applyOn) {
        this.applyOn = applyOn;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getRequireMode() {
        return requireMode;
    }

    public void setRequireMode(String requireMode) {
        this.requireMode = requireMode;
    }

    public Boolean getRequireLoggedUser() {
        return requireLoggedUser;
    }

    public void setRequireLoggedUser(Boolean requireLoggedUser) {
        this.requireLoggedUser = requireLoggedUser;
    }

    public Boolean getRequirePrivilegedUser() {
        return requirePrivilegedUser;
    }

    public void setRequirePrivilegedUser(Boolean requirePrivilegedUser) {
        this.requirePrivilegedUser = requirePrivilegedUser;
    }

    public Boolean getInverseRestrictions() {
        return inverseRestrictions;
    }

    public void setInverseRestrictions(Boolean inverseRestrictions) {
        this.inverseRestrictions = inverseRestrictions;
    }

    @Override
    public int compareTo(ContentTemplateInfo templateInfo) {
        // Orders by canBeUsedAsDefault ascending (false before true), then by priority descending.
        // Example: A(false,5), B(false,10), C(true,MAX) sorts as B, A, C, because false precedes
        // true and 10 precedes 5 in reverse order.
        return Comparator.comparing(ContentTemplateInfo::getCanBeUsedAsDefault)
                .thenComparing(ContentTemplateInfo::getPriority, Comparator.reverseOrder())
                .compare(this, templateInfo);
    }
}
