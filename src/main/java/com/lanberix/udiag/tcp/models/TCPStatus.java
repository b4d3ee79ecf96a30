/*
 * Names four integer connection states, numbered 0 through 3.
 */
package com.lanberix.udiag.tcp.models;

public class TCPStatus {
    public static final int WAITING = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int ERROR = 3;
}
