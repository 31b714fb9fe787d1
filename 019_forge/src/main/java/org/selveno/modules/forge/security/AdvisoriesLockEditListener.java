package org.selveno.modules.forge.security;

import org.selveno.services.content.DefaultEventListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/** Reasserts the denial when an advisories folder is created or its acl changed in {@code default}. */
@Component(service = DefaultEventListener.class, immediate = true)
public class AdvisoriesLockEditListener extends AdvisoriesLockListener {

    @Activate
    public AdvisoriesLockEditListener(@Reference AdvisoriesLock lock) {
        // This listens in default, and the live workspace has its own listener. Either one resyncs
        // both workspaces.
        super(lock, "default");
    }
}
