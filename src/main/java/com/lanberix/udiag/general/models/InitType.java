package com.lanberix.udiag.general.models;

/**
 * Modes read by FragmentSelectRow.setArray, where SETTING hides both headers and uses the maximum
 * level.
 */
public class InitType {
    public static final String SETTING = "Setting";
    public static final String DIAGNOSTICS = "Diagnostics";
}
