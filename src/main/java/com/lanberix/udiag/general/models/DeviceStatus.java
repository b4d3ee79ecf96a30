package com.lanberix.udiag.general.models;

/**
 * Connection status codes 1 to 3, in the order disconnected, connecting, connected.
 */
public class DeviceStatus {
    public static final int DISCONNECTED = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
}
