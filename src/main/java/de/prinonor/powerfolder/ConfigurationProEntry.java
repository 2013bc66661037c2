package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.StringUtils;

/**
 * The settings of the licence and of the HTTP relay, each a key in the configuration file with
 * its default.
 */
public enum ConfigurationProEntry {
    LICENSE_REQUIRES_SERVER("license.requires.server", "false"),
    LICENSE_CHECK_ENABLED("license.check.enabled", "true"),
    /** Overrides the user limit of the key; 0 or less means none. */
    LICENSE_LIMIT_USER("license.limit.user", null),
    LICENSE_AUTO_SWITCH("license.autoswitch", "true"),
    LICENSE_SERVICE_USERNAME("license.service.username", null),
    LICENSE_SERVICE_PASSWORD_OBF("license.service.password_obf", null),
    /** The key text. */
    LICENSE_KEY("license.key", null),
    LICENSE_SERVICE_URL("license.service.url", null),
    LICENSE_REGISTER_URL("license.register.url", null),
    HTTP_RELAY_URL("http.relay.url", null);

    private final String key;
    private final String defaultValue;

    ConfigurationProEntry(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getValue(Controller controller) {
        return controller.getConfig().getProperty(key, defaultValue);
    }

    public boolean getValueBoolean(Controller controller) {
        return Boolean.parseBoolean(getValue(controller));
    }

    public int getValueInt(Controller controller) {
        return Integer.parseInt(getValue(controller).trim());
    }

    public boolean hasValue(Controller controller) {
        return StringUtils.isNotBlank(controller.getConfig().getProperty(key));
    }

    public void setValue(Controller controller, String value) {
        controller.getConfig().setProperty(key, value);
    }
}
