package de.prinonor.powerfolder;

import de.prinonor.powerfolder.pro.loader.LicenseActivationPlugin;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * The settings of the client, each a key in the configuration file with its default.
 */
public enum ConfigurationEntry {
    /** Comma-separated class names of the enabled plugins. */
    PLUGINS("plugins", LicenseActivationPlugin.class.getName()),
    SERVER_CONNECT_NO_PASSWORD_ALLOWED("server.connect.nopassword", "false"),
    /** host:port of the server node. */
    SERVER_HOST("server.host", null),
    SERVER_CONNECT_USERNAME("server.connect.username", null),
    SERVER_CONNECT_PASSWORD_OBF("server.connect.password_obf", null),
    /** Made and saved on first start. */
    NODE_ID("node.id", null),
    /** Comma-separated directories of the shared folders. */
    FOLDERS("folders", null);

    private final String key;
    private final String defaultValue;

    ConfigurationEntry(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getValue(Controller controller) {
        return controller.getConfig().getProperty(key, defaultValue);
    }

    public boolean getValueBoolean(Controller controller) {
        return Boolean.parseBoolean(getValue(controller));
    }

    public boolean hasValue(Controller controller) {
        return StringUtils.isNotBlank(controller.getConfig().getProperty(key));
    }

    public void setValue(Controller controller, String value) {
        controller.getConfig().setProperty(key, value);
    }
}
