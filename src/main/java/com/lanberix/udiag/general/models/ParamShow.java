package com.lanberix.udiag.general.models;

/**
 * Holds number, name and value like the other show rows, plus MIN, MAX and UNIT, all as strings.
 */
public class ParamShow {
    public String dNO;
    public String dname;
    public String dvalue;
    public String MIN;
    public String MAX;
    public String UNIT;
}
