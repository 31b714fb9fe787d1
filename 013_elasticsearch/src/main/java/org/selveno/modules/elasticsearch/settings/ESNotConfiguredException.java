/*
 * Checked exception that ESConfig getters throw until a configuration has been loaded.
 */
package org.selveno.modules.elasticsearch.settings;

public class ESNotConfiguredException extends Exception {

    private static final long serialVersionUID = 3840692546999664711L;

    public ESNotConfiguredException(String message) {
        super(message);
    }
}
