package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Told by the licence check task what failed.
 */
public interface LicenseListener extends CoreListener {

    void onLicenseExpired(LicenseKey key);

    void onNoValidLicense(LicenseKey key);

    void onStorageExceeded(LicenseKey key);

    void onTooManyClients(LicenseKey key, ClientRegistry registry);
}
