/*
 * Contract exposing the API names an implementation serves and its backend type.
 */
package org.selveno.modules.forms.api;

import java.util.List;

public interface ResultsProviderService {
    List<String> getApiNames();
    String getBackendType();
}
