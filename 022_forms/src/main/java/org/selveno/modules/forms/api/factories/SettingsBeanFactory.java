/*
 * HK2 factory whose provide returns the SettingsBean held by the SpringBeansAccess singleton,
 * fetched on every call. Its dispose does nothing.
 */
package org.selveno.modules.forms.api.factories;

import org.glassfish.hk2.api.Factory;
import org.selveno.modules.forms.api.SpringBeansAccess;
import org.selveno.settings.SettingsBean;

public class SettingsBeanFactory implements Factory<SettingsBean> {
    @Override
    public SettingsBean provide() {
        return SpringBeansAccess.getInstance().getSettingsBean();
    }

    @Override
    public void dispose(SettingsBean settingsBean) {
        // no action
    }
}
