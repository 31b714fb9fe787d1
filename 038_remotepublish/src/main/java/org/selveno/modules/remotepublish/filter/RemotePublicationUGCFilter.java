/*
 * Turns off user-generated content rendering for any resource whose path starts with a path
 * allowed for remote publication, unless this server runs in distant publication server mode. The
 * journal service must be injected before prepare runs, and prepare returns null on every branch.
 */
package org.selveno.modules.remotepublish.filter;

import java.util.Collection;

import org.selveno.modules.remotepublish.JournalService;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.settings.SettingsBean;

public class RemotePublicationUGCFilter extends AbstractFilter {
    private JournalService journalService;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        if (renderContext.isUgcEnabled() && !SettingsBean.getInstance().isDistantPublicationServerMode()) {
            final Collection<String> list = journalService.getAllowedPathsForRemotePublication();
            for (String p : list) {
                // This is a plain prefix test, so an allowed path of /sites/a matches both
                // /sites/a/home and /sites/ab.
                if (resource.getPath().startsWith(p)) {
                    renderContext.setUgcEnabled(false);
                    return null;
                }
            }
        }
        return null;
    }

    public void setJournalService(JournalService journalService) {
        this.journalService = journalService;
    }
}
