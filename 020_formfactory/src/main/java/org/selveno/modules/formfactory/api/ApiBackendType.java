package org.selveno.modules.formfactory.api;

/**
 * The backend that needs to populate the results for this api list
 */
public interface ApiBackendType {
    /**
     * Names the backend that supplies the results for this API list.
     */
    String getBackendType();
}
