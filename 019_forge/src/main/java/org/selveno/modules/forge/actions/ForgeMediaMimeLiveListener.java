/*
 * Registers an immediate OSGi DefaultEventListener whose ForgeMediaMimeListener parent is built
 * with "live"; the edit variant differs only in passing "default".
 */
package org.selveno.modules.forge.actions;

import org.selveno.services.content.DefaultEventListener;
import org.osgi.service.component.annotations.Component;

@Component(service = DefaultEventListener.class, immediate = true)
public class ForgeMediaMimeLiveListener extends ForgeMediaMimeListener {

    public ForgeMediaMimeLiveListener() {
        super("live");
    }

}
