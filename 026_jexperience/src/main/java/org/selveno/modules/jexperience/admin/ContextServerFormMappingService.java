package org.selveno.modules.jexperience.admin;

import java.io.IOException;

/**
 * The whole interface is deprecated. Each method takes a site key, then the form mapping id, or
 * the mapping's JSON when saving.
 */
@Deprecated
public interface ContextServerFormMappingService {

    @Deprecated
    String getFormMapping(String siteKey, String formMappingID) throws IOException;

    @Deprecated
    boolean saveFormMapping(String siteKey, String json) throws IOException;

    @Deprecated
    boolean deleteFormMapping(String siteKey, String formMappingID) throws IOException;

}
