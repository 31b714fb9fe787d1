package org.selveno.modules.forge.security;

import org.selveno.services.content.DefaultEventListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/** Reasserts the denial when an advisories folder is created or its acl changed in {@code live}. */
@Component(service = DefaultEventListener.class, immediate = true)
public class AdvisoriesLockLiveListener extends AdvisoriesLockListener {

    @Activate
    public AdvisoriesLockLiveListener(@Reference AdvisoriesLock lock) {
        super(lock, "live");
    }
}
