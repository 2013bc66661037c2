/*
 * Holds the client list that the licence service reports for the current licence key and this
 * node's id. The list is loaded once on start, then by a repeating timer task every ten minutes
 * until stop cancels it. Readers get the last loaded list, which is empty when no key is set.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.List;
import java.util.TimerTask;

/**
 * The clients that the licence service lists for the current key, reloaded every 10 minutes.
 */
public class ClientRegistry extends PFComponent {
    private static final long RELOAD_PERIOD_MS = 10 * 60000L;

    private final LicenseProvider provider;
    /**
     * Replaced whole on each reload; volatile so that the timer and callers see the newest list
     * without locking.
     */
    private volatile List<String> clients = List.of();
    private TimerTask reloadTask;

    public ClientRegistry(Controller controller) {
        super(controller);
        provider = new LicenseProvider(controller);
    }

    public synchronized void start() {
        reload();
        reloadTask = new TimerTask() {
            @Override
            public void run() {
                reload();
            }
        };
        getController().scheduleAndRepeat(reloadTask, RELOAD_PERIOD_MS, RELOAD_PERIOD_MS);
    }

    public synchronized void stop() {
        if (reloadTask != null) {
            reloadTask.cancel();
            reloadTask = null;
        }
    }

    public void reload() {
        LicenseKey key = LicenseActivationPlugin.findLicensePlugin(getController())
            .getLicenseKey();
        clients = key.isSet() ? provider.getClients(key.getId(),
            getController().getMySelf().getInfo().id) : List.of();
    }

    public List<String> getClients() {
        return clients;
    }
}
