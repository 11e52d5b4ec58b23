/*
 * Checks whether the device has an active network by walking every interface the platform reports
 * and returning true at the first one that is up and not loopback.
 */
package com.ObmeDex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Returns whether a network interface other than the loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is skipped because it is up even with no real network.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
