/*
 * Quality of a connection, with POOR as its only value.
 */
package de.prinonor.powerfolder.net;

public enum ConnectionQuality {
    POOR
}
