package com.lanberix.udiag.general.models;

/**
 * String constants for dvalue fields; FIRST and SECOND are digit strings, and the underscore
 * constants spell their numbers as text.
 */
public class DValue {
    public static final String FIRST = "1";
    public static final String SECOND = "2";
    public static final String _32767 = "32767";
    public static final String _255 = "255";
    public static final String ESC = "ESC";
}
