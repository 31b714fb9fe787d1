package org.selveno.modules.marketingfactory.admin;

import java.io.IOException;

/**
 * Service to manage form mappings between Selveno and Apache Unomi.
 */
public interface ContextServerFormMappingService {

    /**
     * Retrieves form mapping for a form mapping id.
     *
     * @param siteKey A brand or site key
     * @param formMappingID The form mapping id
     * @return the form mapping for this given id
     */
    String getFormMapping(String siteKey, String formMappingID) throws IOException;

    /**
     * Ensures the forms have been registered on Apache Unomi for you given site
     *
     * @param siteKey A brand or site key
     * @param json The form mapping as JSON
     * @return true if the registration was successful
     * @throws IOException if a communication error happens
     */
    boolean saveFormMapping(String siteKey, String json) throws IOException;

    /**
     * Ensures the forms are removed on Apache Unomi for you given site
     *
     * @param siteKey A brand or site key
     * @param formMappingID The form mapping id
     * @return true if the removal was successful
     * @throws IOException if a communication error happens
     */
    boolean deleteFormMapping(String siteKey, String formMappingID) throws IOException;

}
