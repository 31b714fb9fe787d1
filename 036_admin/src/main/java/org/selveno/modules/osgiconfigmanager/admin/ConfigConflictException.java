package org.selveno.modules.osgiconfigmanager.admin;

import java.io.IOException;

/**
 * Being an IOException, it passes through any method declaring IOException.
 */
public class ConfigConflictException extends IOException {
    public ConfigConflictException(String message) {
        super(message);
    }
}
