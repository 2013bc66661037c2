/*
 * Static lookup of the ConnectOnDemandPlugin among the registered plugins. The cast holds because
 * the plugin manager returns only an instance of the class it is given, or null.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.ConnectOnDemandPlugin;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public final class ConnectOnDemandLocator {

    private ConnectOnDemandLocator() {
    }

    /**
     * @return the registered plugin, enabled or not, else null.
     */
    public static ConnectOnDemandPlugin find(Controller controller) {
        return (ConnectOnDemandPlugin) AbstractPFPlugin.findPluginByClass(controller, ConnectOnDemandPlugin.class);
    }
}
