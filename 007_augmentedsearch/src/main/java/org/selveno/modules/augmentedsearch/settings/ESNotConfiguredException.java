/*
 * Checked exception that carries only a message; a failed first write attempt handles it the same
 * way as a lost connection.
 */
package org.selveno.modules.augmentedsearch.settings;

public class ESNotConfiguredException extends Exception {
    private static final long serialVersionUID = 3840692546999664711L;

    public ESNotConfiguredException(String message) {
        super(message);
    }
}
