/*
 * HK2 factory for PublicationHelper. Each time provide runs, it fetches the helper from the
 * SpringBeansAccess singleton, and dispose leaves the helper as it is.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.forms.api.SpringBeansAccess;

public class PublicationHelperFactory implements Factory<PublicationHelper> {
    @Override
    public PublicationHelper provide() {
        return SpringBeansAccess.getInstance().getPublicationHelper();
    }

    @Override
    public void dispose(PublicationHelper publicationHelper) {
        // no action
    }
}
