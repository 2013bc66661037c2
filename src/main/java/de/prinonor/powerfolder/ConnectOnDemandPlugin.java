package de.prinonor.powerfolder;

import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Translation;

/**
 * Installed by the licence plugin; its own work is not part of this client.
 */
public class ConnectOnDemandPlugin extends AbstractPFPlugin {

    public ConnectOnDemandPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("connectondemand.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("connectondemand.description");
    }
}
