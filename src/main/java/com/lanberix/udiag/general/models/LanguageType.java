package com.lanberix.udiag.general.models;

/**
 * Two-letter language codes; FA matches the default of Statics.LANGUAGE.
 */
public class LanguageType {
    public static final String FA = "fa";
    public static final String EN = "en";
}
