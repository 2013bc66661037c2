package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

/**
 * A plugin: made by the PluginManager with the controller, started when enabled.
 */
public abstract class AbstractPFPlugin extends PFComponent {

    protected AbstractPFPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the registered plugin of that class, enabled or not, else null.
     */
    public static AbstractPFPlugin findPluginByClass(Controller controller,
        Class<? extends AbstractPFPlugin> pluginClass)
    {
        return controller.getPluginManager().findPlugin(pluginClass);
    }

    public abstract String getName();

    public abstract String getDescription();

    public void start() {
    }

    public void stop() {
    }

    public boolean hasOptionsDialog() {
        return false;
    }

    public void showOptionsDialog(PreferencesDialog preferencesDialog) {
    }
}
