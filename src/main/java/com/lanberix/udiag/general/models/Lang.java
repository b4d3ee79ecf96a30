package com.lanberix.udiag.general.models;

/**
 * Display names of the two languages, as full words.
 */
public class Lang {
    public static final String FARSI = "Farsi";
    public static final String ENGLISH = "English";
}
