package com.lanberix.udiag.general.models;

/**
 * Icon kinds as the digit strings "0" to "3", compared as text rather than numbers.
 */
public class DIcon {
    public static final String INFORMATION = "0";
    public static final String ASK = "1";
    public static final String WARNING = "2";
    public static final String ERROR_ICON = "3";
}
