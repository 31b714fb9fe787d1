/*
 * Hands HK2 the PublicationHelper obtained from SpringBeansAccess.getInstance() on every provide
 * call; the empty dispose leaves the helper untouched when HK2 releases it.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.formfactory.api.SpringBeansAccess;

public class PublicationHelperFactory implements Factory<PublicationHelper> {

    @Override
    public PublicationHelper provide() {
        return SpringBeansAccess.getInstance().getPublicationHelper();
    }

    @Override
    public void dispose(PublicationHelper publicationHelper) {

    }
}
