package de.prinonor.powerfolder;

/**
 * Features that are on unless the system property of their name is "false", e.g.
 * -DCORRECT_LAN_DETECTION=false.
 */
public enum Feature {
    CORRECT_LAN_DETECTION;

    public boolean isDisabled() {
        return "false".equals(System.getProperty(name()));
    }
}
