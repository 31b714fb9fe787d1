package org.selveno.modules.jexperience.admin;

import java.io.IOException;

/**
 * The whole interface is deprecated. Each method identifies a form by a property name and its
 * value.
 */
@Deprecated
public interface ContextServerFormMappingService {

    @Deprecated
    String getFormMapping(String formIdProperty, String formIdValue) throws IOException;

    @Deprecated
    boolean saveFormMapping(String formIdProperty, String formIdValue) throws IOException;

    @Deprecated
    boolean deleteFormMapping(String formIdProperty, String formIdValue) throws IOException;

}
