/*
 * Static lookup of the registered DirectUdtPlugin. The cast holds since the plugin manager returns
 * only an instance of the requested class, or null.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.DirectUdtPlugin;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public final class UdtPluginLocator {

    private UdtPluginLocator() {
    }

    /**
     * @return the registered plugin, enabled or not, else null.
     */
    public static DirectUdtPlugin find(Controller controller) {
        return (DirectUdtPlugin) AbstractPFPlugin.findPluginByClass(controller, DirectUdtPlugin.class);
    }
}
