/*
 * Holds the fields of an init command as a nested object whose string fields all start empty.
 */
package com.lanberix.udiag.requests;

public class InitRequest {
    public InitCommandClass Command = new InitCommandClass();

    public InitRequest() {
    }

    public InitRequest(InitRequest _p){
        // Shares the source's command object rather than copying it.
        Command = _p.Command;
    }

    public class InitCommandClass {
        public String ctype = "";
        public String cstype = "";
        public String Model = "";
        public String Lang = "";
        public String dtype = "";
        public String serial = "";
    }
}
