package fentario.android.net;

import java.util.StringTokenizer;

import fentario.android.common.Util;

public class FeelResponse {
	public int status = 0;
	public String user, pwd;
	
	public void parse(String str) {
		// Expects one name=value pair per line, split on CR or LF.
		StringTokenizer reply = new StringTokenizer(str, "\r\n");
		while (reply.hasMoreTokens()) {
			String token = reply.nextToken();

			String name = Util.getName(token);
			if (Util.isEmpty(name)) {
				continue;
			}
			String value = Util.getValueForParam(token, name);
			if (Util.isEmpty(value)) {
				continue;
			}

			if (name.compareTo("r") == 0) {
				// Any value of r other than "0" sets status 1. Nothing in this method resets it to
				// 0.
				if (value.compareTo("0") != 0) {
					this.status = 1;
				}
			} else if (name.compareTo("e") == 0) {
				this.user = value;
			} else if (name.compareTo("p") == 0) {
				this.pwd = value;
			}
		}
	}
}
