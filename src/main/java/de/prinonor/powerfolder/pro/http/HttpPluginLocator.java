/*
 * Finds the registered HttpConnectionPlugin via the plugin manager. The cast holds because the
 * class search returns only an instance of that class, or null.
 */
package de.prinonor.powerfolder.pro.http;

import de.prinonor.powerfolder.HttpConnectionPlugin;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public final class HttpPluginLocator {

    private HttpPluginLocator() {
    }

    /**
     * @return the registered plugin, enabled or not, else null.
     */
    public static HttpConnectionPlugin find(Controller controller) {
        return (HttpConnectionPlugin) AbstractPFPlugin.findPluginByClass(controller, HttpConnectionPlugin.class);
    }
}
