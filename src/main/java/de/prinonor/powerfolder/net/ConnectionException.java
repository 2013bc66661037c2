package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.pro.relay.RelayConnectionHandler;

/**
 * A connection could not be made or broke.
 */
public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    private transient RelayConnectionHandler handler;

    public ConnectionException(String message) {
        super(message);
    }

    /**
     * @return this, naming the connection in its message.
     */
    public ConnectionException with(RelayConnectionHandler connection) {
        this.handler = connection;
        return this;
    }

    @Override
    public String getMessage() {
        return handler == null ? super.getMessage() : super.getMessage() + " (" + handler + ")";
    }
}
