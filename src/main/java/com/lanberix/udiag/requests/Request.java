/*
 * Holds a command object whose string fields all start null.
 */
package com.lanberix.udiag.requests;

public class Request {
	public CommandClass Command = new CommandClass();

	public Request() {
	}

	public Request(Request _p) {
		// Both requests then share one command object.
		Command = _p.Command;
	}

	public class CommandClass {
		public String ctype = null;
		public String cstype = null;
		public String dname = null;
		public String dvalue = null;
		public String serial = null;
		public String SSID_Name = null;
		public String PASSWORD = null;
	}
}
