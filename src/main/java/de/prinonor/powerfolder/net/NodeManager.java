package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

/**
 * Whether this node takes part in the network. Started and stopped by the licence plugin.
 */
public class NodeManager extends PFComponent {
    private volatile boolean started;

    public NodeManager(Controller controller) {
        super(controller);
    }

    public void start() {
        started = true;
        logInfo("Node started");
    }

    /**
     * Stops the node and disconnects the server.
     */
    public void shutdown() {
        started = false;
        getController().getOSClient().getServer().shutdown();
        logInfo("Node stopped");
    }

    public boolean isStarted() {
        return started;
    }
}
