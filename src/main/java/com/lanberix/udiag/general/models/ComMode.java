package com.lanberix.udiag.general.models;

/**
 * Names of the two communication modes as plain strings.
 */
public class ComMode {
    public static final String BLUETOOTH = "BLUETOOTH";
    public static final String WIFI = "WIFI";
}
