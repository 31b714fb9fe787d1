package org.selveno.modules.osgiconfigmanager.admin;

import java.util.Locale;

/**
 * What an {@code ENC(...)} envelope is bound to: the configuration of the file it lives in, so an envelope copied
 * into another configuration does not open there. Disabling a file ({@code .disabled}) or changing its format keeps
 * the binding, and so does the case of the name.
 */
final class EnvelopeBinding {

    private EnvelopeBinding() {
    }

    static String ofFile(String filename) {
        return ConfigFileFilter.configurationStem(filename.trim()).toLowerCase(Locale.ROOT);
    }
}
