/*
 * Checked exception with an optional message, which callers must catch or declare.
 */
package org.selveno.modules.jexperience.admin;

public class UnomiVersionException extends Exception {
    public UnomiVersionException() {
        super();
    }

    public UnomiVersionException(String message) {
        super(message);
    }
}
