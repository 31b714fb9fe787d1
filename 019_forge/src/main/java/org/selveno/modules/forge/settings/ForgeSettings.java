package org.selveno.modules.forge.settings;

/** The Forge settings of a site, as ForgeSettingsService stores them. */
public class ForgeSettings {
}
