/*
 * HK2 factory whose provide returns the URLResolverFactory fetched from the SpringBeansAccess
 * singleton on every call. Its dispose method body is empty.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.services.render.URLResolverFactory;

public class URLResolverFactoryFactory implements Factory<URLResolverFactory> {

    @Override
    public URLResolverFactory provide() {
        return SpringBeansAccess.getInstance().getUrlResolverFactory();
    }

    @Override
    public void dispose(URLResolverFactory urlResolverFactory) {

    }
}
