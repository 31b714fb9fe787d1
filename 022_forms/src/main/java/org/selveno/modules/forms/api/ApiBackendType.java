/*
 * Contract for types that report their backend type as a string.
 */
package org.selveno.modules.forms.api;

public interface ApiBackendType {

    String getBackendType();
}
