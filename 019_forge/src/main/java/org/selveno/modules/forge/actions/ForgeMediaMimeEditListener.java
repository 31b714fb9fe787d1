/*
 * Registers an immediate OSGi DefaultEventListener whose ForgeMediaMimeListener parent is built
 * with "default"; the live variant differs only in passing "live".
 */
package org.selveno.modules.forge.actions;

import org.selveno.services.content.DefaultEventListener;
import org.osgi.service.component.annotations.Component;

@Component(service = DefaultEventListener.class, immediate = true)
public class ForgeMediaMimeEditListener extends ForgeMediaMimeListener {

    public ForgeMediaMimeEditListener() {
        super("default");
    }

}
