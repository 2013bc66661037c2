package de.prinonor.powerfolder.ui.model;

import com.jgoodies.binding.value.ValueHolder;

import javax.swing.Action;

/**
 * The licence as the UI shows it: days valid, the key and the GB allowed, and the action that
 * opens the licence dialog.
 */
public class LicenseModel {
    private final ValueHolder daysValidModel = new ValueHolder();
    private final ValueHolder licenseKeyModel = new ValueHolder();
    private final ValueHolder gbAllowedModel = new ValueHolder();
    private volatile Action activationAction;

    public ValueHolder getDaysValidModel() {
        return daysValidModel;
    }

    public ValueHolder getLicenseKeyModel() {
        return licenseKeyModel;
    }

    public ValueHolder getGbAllowedModel() {
        return gbAllowedModel;
    }

    public Action getActivationAction() {
        return activationAction;
    }

    public void setActivationAction(Action activationAction) {
        this.activationAction = activationAction;
    }
}
