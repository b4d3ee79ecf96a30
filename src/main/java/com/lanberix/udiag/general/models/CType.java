package com.lanberix.udiag.general.models;

/**
 * String constants for command types; each value equals its name.
 */
public class CType {
    public static final String CMD = "CMD";
    public static final String SCRIPT = "SCRIPT";
    public static final String ECUFOL = "ECUFOL";
    public static final String MFOL = "MFOL";
}
