/*
 * Finds the registered FileListWriterPlugin via the plugin manager. Its class search yields only
 * an instance of the requested class or null, so the cast cannot fail.
 */
package de.prinonor.powerfolder.pro.filelist;

import de.prinonor.powerfolder.FileListWriterPlugin;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;

public final class FileListPluginLocator {

    private FileListPluginLocator() {
    }

    /**
     * @return the registered plugin, enabled or not, else null.
     */
    public static FileListWriterPlugin find(Controller controller) {
        return (FileListWriterPlugin) AbstractPFPlugin.findPluginByClass(controller, FileListWriterPlugin.class);
    }
}
