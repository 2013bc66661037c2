/*
 * Finds the registered EncryptionPlugin through the plugin manager. Its class search returns an
 * instance of the requested class or null, so the cast holds.
 */
package de.prinonor.powerfolder.pro.encryption;

import de.prinonor.powerfolder.EncryptionPlugin;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public final class KeyProviderLocator {

    private KeyProviderLocator() {
    }

    /**
     * @return the registered plugin, enabled or not, else null.
     */
    public static EncryptionPlugin findPlugin(Controller controller) {
        return (EncryptionPlugin) AbstractPFPlugin.findPluginByClass(controller, EncryptionPlugin.class);
    }
}
