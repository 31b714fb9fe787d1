package org.selveno.modules.osgiconfigmanager.admin;

import java.io.IOException;

/**
 * Being an IOException, it passes through any method declaring IOException.
 */
public class ConfigNotFoundException extends IOException {
    public ConfigNotFoundException(String message) {
        super(message);
    }
}
