/*
 * Holds the single licence model the UI shows; every call returns that same instance.
 */
package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.ui.model.LicenseModel;

/**
 * The models the UI shows.
 */
public class ApplicationModel {
    private final LicenseModel licenseModel = new LicenseModel();

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }
}
