/*
 * Plugin that opens a connection to another node through the HTTP relay, combining the controller,
 * the key provider plugin and the relay URL from the configuration.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.encryption.KeyProviderLocator;
import de.prinonor.powerfolder.pro.http.HttpRelayConnection;
import de.prinonor.powerfolder.util.Translation;

import java.net.InetSocketAddress;

/**
 * Connects to other nodes through the HTTP relay at HTTP_RELAY_URL.
 */
public class HttpConnectionPlugin extends AbstractPFPlugin {

    public HttpConnectionPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("http.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("http.description");
    }

    /**
     * @return the initialised connection to the node at the address, through the relay.
     */
    public HttpRelayConnection connect(InetSocketAddress address) throws ConnectionException {
        // The relay URL is read from the configuration on each call, so a changed HTTP_RELAY_URL
        // applies to the next connection.
        HttpRelayConnection connection = new HttpRelayConnection(getController(),
            KeyProviderLocator.findPlugin(getController()), address,
            ConfigurationProEntry.HTTP_RELAY_URL.getValue(getController()));
        // The connection is returned only after init succeeds; a ConnectionException from init
        // reaches the caller instead.
        connection.init();
        return connection;
    }
}
