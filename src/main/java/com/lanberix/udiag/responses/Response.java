/*
 * Holds a reply as one command header plus an array of data records, each a flat set of string
 * fields; nothing has an initializer, so every field starts null.
 */
package com.lanberix.udiag.responses;

public class Response {
    /**
     * A non-static inner class, so each record can only be created through an enclosing response
     * instance.
     */
    public class Data {
        public String INITVALUE;
        public String UBOUND;
        public String dstype;
        public String PRGVALU1;
        public String LBOUND;
        public String INITVAL;
        public String dbtn1;
        public String NAME1;
        public String MIN;
        public String FCHOICE;
        public String dNOF;
        public String STEP;
        public String INKIND;
        public String dicon;
        public String UNIT;
        public String MAC;
        public String INITCODE;
        public String NAME2;
        public String IP;
        public String SSID_Name;
        public String signal_strength;
        public String MAX;
        public String dvalue;
        public String Security;
        public String dname;
        public String SCHOICE;
        public String dtype;
        public String LENGHT;
        public String dNO;
        public String PH1;
        public String PRGVALU2;
        public String serial;
    }

    public Command Command;
    /**
     * Starts null, not as an empty array, until assigned.
     */
    public Data[] Data;

    public class Command {
        public String cstype;
        public String ctype;
    }
}
