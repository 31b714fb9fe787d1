/*
 * Checked exception with no members of its own; only its default constructor exists, so it carries
 * no message.
 */
package org.selveno.modules.augmentedsearch.graphql;

public class EmptySearchException extends Exception {

}
