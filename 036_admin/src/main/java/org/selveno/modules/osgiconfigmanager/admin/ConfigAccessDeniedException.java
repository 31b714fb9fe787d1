package org.selveno.modules.osgiconfigmanager.admin;

import java.io.IOException;

/**
 * Being an IOException, it passes through any method declaring IOException.
 */
public class ConfigAccessDeniedException extends IOException {
    public ConfigAccessDeniedException(String message) {
        super(message);
    }
}
