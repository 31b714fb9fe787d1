/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package org.selveno.modules.augmentedsearch.graphql;

public class AugmentedSearchException extends Exception {

    public AugmentedSearchException(String message) {
        super(message);
    }

}
