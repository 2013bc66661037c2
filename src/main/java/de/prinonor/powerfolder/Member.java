/*
 * Stands for one node and its connection: connect asks the HTTP plugin for a relay connection and
 * keeps it only if the handler accepts this member's identity. Incoming messages arrive through
 * handleMessage, which answers pings and ends the connection on fatal problems, and shutdown drops
 * the connection. The peer field is volatile because connect, handleMessage and shutdown may run
 * on different threads.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.message.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Ping;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.http.HttpPluginLocator;
import de.prinonor.powerfolder.pro.relay.RelayConnectionHandler;

/**
 * A node: this one (Controller.getMySelf) or another, reached through the HTTP connection
 * plugin.
 */
public class Member extends PFComponent {
    private final MemberInfo info;
    /**
     * Null while not connected.
     */
    private volatile RelayConnectionHandler peer;

    public Member(Controller controller, MemberInfo info) {
        super(controller);
        this.info = info;
    }

    public MemberInfo getInfo() {
        return info;
    }

    /**
     * Connects through the HTTP connection plugin and accepts the identity of the other side,
     * unless already connected.
     */
    public void connect() {
        // A live connection is kept, so repeated calls do not open a second one.
        if (peer != null && peer.isConnected()) {
            return;
        }
        // Without an address, as for this node's own Member, there is nothing to connect to.
        if (info.getConnectAddress() == null) {
            logWarning("No address to connect " + info);
            return;
        }
        try {
            RelayConnectionHandler handler = HttpPluginLocator.find(getController())
                .connect(info.getConnectAddress());
            if (handler.acceptIdentity(this)) {
                peer = handler;
                logInfo("Connected to " + info + " via " + handler);
            } else {
                // A rejected handler is shut down at once rather than left open.
                handler.shutdown();
            }
        } catch (ConnectionException e) {
            logWarning("Unable to connect to " + info + ": " + e.getMessage());
        }
    }

    /**
     * Puts this node first in the reconnection queue.
     */
    public void markForImmediateConnect() {
        getController().getReconnectManager().markForImmediateConnect(this);
    }

    /**
     * A Ping is answered with a Pong sent asynchronously on the same connection; a Problem is
     * logged and, when fatal, ends this member's connection; anything else is only logged.
     */
    public void handleMessage(Message message, RelayConnectionHandler from) {
        if (message instanceof Ping) {
            from.sendMessagesAsynchron(new Pong());
        } else if (message instanceof Problem) {
            Problem problem = (Problem) message;
            logWarning("Problem from " + info + ": " + problem.message);
            if (problem.fatal) {
                shutdown();
            }
        } else {
            logInfo("Received from " + info + ": " + message);
        }
    }

    /**
     * Disconnects.
     */
    public void shutdown() {
        // The field is cleared before the handler is shut down, so a later connect sees no peer
        // and a later shutdown finds null and does nothing.
        RelayConnectionHandler handler = peer;
        peer = null;
        if (handler != null) {
            handler.shutdown();
        }
    }

    @Override
    public String toString() {
        return "Member " + info;
    }
}
