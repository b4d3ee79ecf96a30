package com.lanberix.udiag.general.models;

/**
 * Plain holder of three public strings: dNO, dname and dvalue.
 */
public class IdenShow {
    public String dNO;
    public String dname;
    public String dvalue;
}
