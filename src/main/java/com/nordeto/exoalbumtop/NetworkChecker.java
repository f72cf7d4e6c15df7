package com.nordeto.exoalbumtop;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (final NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (final SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
