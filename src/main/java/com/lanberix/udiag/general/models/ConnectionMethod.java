package com.lanberix.udiag.general.models;

/**
 * String constants for the two connection methods, direct and indirect.
 */
public class ConnectionMethod {
    public static final String DIRECT = "DIRECT";
    public static final String INDIRECT = "INDIRECT";
}
