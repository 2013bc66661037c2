/*
 * Holds two byte counters, one for bytes sent and one for bytes received; each getter always
 * returns the same instance, so all callers add to one shared total.
 */
package de.prinonor.powerfolder.transfer;

/**
 * Counts the bytes sent and received.
 */
public class TransferManager {
    private final TransferCounter totalUploadTrafficCounter = new TransferCounter();
    private final TransferCounter totalDownloadTrafficCounter = new TransferCounter();

    public TransferCounter getTotalUploadTrafficCounter() {
        return totalUploadTrafficCounter;
    }

    public TransferCounter getTotalDownloadTrafficCounter() {
        return totalDownloadTrafficCounter;
    }
}
