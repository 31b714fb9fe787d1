package org.selveno.modules.formfactory.api;

import java.util.List;

/**
 * Format of the data for a list of forms
 * there should be separate service for each backend type (= module name)
 */
public interface ResultsProviderService {
    /**
     * Names of the APIs this provider serves results for.
     */
    List<String> getApiNames();

    /**
     * One provider is expected per backend type.
     */
    String getBackendType();
}
