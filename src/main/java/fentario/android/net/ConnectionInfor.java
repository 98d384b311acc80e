package fentario.android.net;

public class ConnectionInfor {
	String protocol;
	String address;
	int port;
	int status;

	public ConnectionInfor() {
		protocol = null;
		address = null;
		port = 80;
		status = 0;
	}

	public final void clear() {
		protocol = null;
		address = null;
	}

	final boolean isNull() {
		return (protocol == null) && (address == null);
	}

	public static ConnectionInfor parse(String add) {
		ConnectionInfor rs = null;
		if (add != null) {
			rs = new ConnectionInfor();
			int pos = add.indexOf("://");
			if (pos != -1) {
				rs.protocol = add.substring(0, pos);
				pos += 3;
			} else {
				pos = 0;
			}

			int pos2 = add.indexOf(":", pos + 1);
			if (pos2 != -1) {
				rs.address = add.substring(pos, pos2);
			} else if (pos < add.length()) {
				rs.address = add.substring(pos);
			}

			pos = add.lastIndexOf(":");
			if (pos != -1) {
				try {
					rs.port = Integer.parseInt(add.substring(pos + 1));
				} catch (Exception e) {
					rs.port = 80;
				}
			}
			// Returns null when neither a protocol nor an address was found.
			if (rs.isNull()) {
				rs = null;
			}
		}
		return rs;
	}
}
