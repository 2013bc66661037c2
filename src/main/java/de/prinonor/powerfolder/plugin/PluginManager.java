/*
 * Creates the plugins named comma-separated in PLUGINS by reflection, then registers and enables
 * each before starting them. setEnabled later starts or stops a single plugin and writes PLUGINS
 * back from the enabled set, in registration order.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Makes and starts the plugins named in PLUGINS and keeps that value the list of the enabled
 * ones.
 */
public class PluginManager extends PFComponent {
    /**
     * Registration order; disabled plugins stay listed.
     */
    private final List<AbstractPFPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<AbstractPFPlugin> enabled = ConcurrentHashMap.newKeySet();

    public PluginManager(Controller controller) {
        super(controller);
    }

    /**
     * Registers every plugin first, so that one starting finds the others, then starts them in
     * order.
     */
    public void start() {
        for (String className : ConfigurationEntry.PLUGINS.getValue(getController())
            .split(","))
        {
            // Blank entries, as from an empty value or a trailing comma, are skipped.
            if (className.isBlank()) {
                continue;
            }
            try {
                // Each class needs a public constructor taking only the Controller. A missing
                // class or constructor, a failing constructor or a non-plugin class is logged and
                // skipped, so the other entries still load.
                AbstractPFPlugin plugin = (AbstractPFPlugin) Class.forName(className.trim())
                    .getConstructor(Controller.class).newInstance(getController());
                plugins.add(plugin);
                enabled.add(plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                logSevere("Unable to load plugin " + className + ": " + e, e);
            }
        }
        for (AbstractPFPlugin plugin : plugins) {
            logInfo("Starting plugin " + plugin.getName());
            plugin.start();
        }
    }

    /**
     * Registers the plugin once, starts or stops it and rewrites PLUGINS to the enabled plugins.
     */
    public void setEnabled(AbstractPFPlugin plugin, boolean enable) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        // Start or stop runs only when the set actually changed, so a repeated enable does not
        // start a plugin twice.
        if (enable && enabled.add(plugin)) {
            plugin.start();
        } else if (!enable && enabled.remove(plugin)) {
            plugin.stop();
        }
        // Example: registered A, B, C with B disabled writes the class names of A and C, joined as
        // A,C.
        ConfigurationEntry.PLUGINS.setValue(getController(), plugins.stream()
            .filter(enabled::contains).map(p -> p.getClass().getName())
            .collect(Collectors.joining(",")));
    }

    public void saveConfig() {
        getController().saveConfig();
    }

    /**
     * Returns the first registered instance of the class, enabled or not, so a superclass matches
     * its subclass plugins.
     */
    public AbstractPFPlugin findPlugin(Class<? extends AbstractPFPlugin> pluginClass) {
        for (AbstractPFPlugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return plugin;
            }
        }
        return null;
    }

    public List<AbstractPFPlugin> getPlugins() {
        return plugins;
    }
}
