package com.selvavel.ajmaladhan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
    private NetworkUtil() {}

    /** True when the device has a network interface that is up and is not the loopback. */
    public static boolean isNetworkAvailable() {
        try {
            for( NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()) )
                if( ni.isUp() && !ni.isLoopback() ) return true;
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
