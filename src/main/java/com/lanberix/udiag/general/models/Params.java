package com.lanberix.udiag.general.models;

/**
 * Holds a parameter's name, number, amount, unit and description, all as strings.
 */
public class Params {
    public String name;
    public String number;
    public String amount;
    public String unit;
    public String desc;
}
