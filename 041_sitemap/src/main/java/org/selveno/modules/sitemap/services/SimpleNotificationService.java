/*
 * Interface with two no-argument operations and a nested no-argument callback type.
 */
package org.selveno.modules.sitemap.services;

public interface SimpleNotificationService {

    interface NotificationCallback {
        void execute();
    }

    void unregister();
    void notifyNodes();

}
