package de.prinonor.powerfolder.pro.service;

import de.prinonor.powerfolder.SystemServicePlugin;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.os.OSUtil;

public final class ServicePluginLocator {

    private ServicePluginLocator() {
    }

    /**
     * @return the registered plugin, enabled or not, else null.
     */
    public static SystemServicePlugin find(Controller controller) {
        return (SystemServicePlugin) AbstractPFPlugin.findPluginByClass(controller, SystemServicePlugin.class);
    }

    /**
     * @return true where the client can run as a system service: on Windows.
     */
    public static boolean isSupported() {
        return OSUtil.isWindowsSystem();
    }
}
