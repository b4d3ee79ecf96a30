package com.lanberix.udiag.general.models;

/**
 * One selectable row; its int number becomes the ENTER dvalue, and name and dNO fill the next
 * header.
 */
public class SelectRow {
    public int number;
    public String name;
    public String dNOF;
    public String dNO;
}
