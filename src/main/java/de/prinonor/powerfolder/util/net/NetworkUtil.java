package de.prinonor.powerfolder.util.net;

import java.net.InetAddress;

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * @return true for the wildcard address 0.0.0.0 (or ::), which names no host.
     */
    public static boolean isNullIP(InetAddress address) {
        return address.isAnyLocalAddress();
    }
}
