/*
 * Judges connectivity only from the device's own interface list. A SocketException while listing
 * or querying interfaces counts as offline.
 */
package com.pelsario.eidalfitirsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a network interface that is up and not loopback. No host is asked.
     */
    public static boolean isOnline() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none; the null check then
            // reports offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
