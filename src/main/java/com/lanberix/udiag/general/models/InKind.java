package com.lanberix.udiag.general.models;

/**
 * Allowed input character kinds: letters, digits, or both.
 */
public class InKind {
    public static final String LETTER = "LETTER";
    public static final String DIGIT = "DIGIT";
    public static final String DIGIT_LETTER = "DIGIT_LETTER";
}
