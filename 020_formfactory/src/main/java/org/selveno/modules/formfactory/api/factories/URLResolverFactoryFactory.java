/*
 * Lets HK2 inject the URLResolverFactory by returning what SpringBeansAccess.getInstance()
 * supplies on each provide call; dispose is empty and leaves that factory untouched.
 */
package org.selveno.modules.formfactory.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.formfactory.api.SpringBeansAccess;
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
