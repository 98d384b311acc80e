package fentario.android.net;

import fentario.android.common.Util;

public class MonetPacket {
	public int msgType, msgID, msgRsvd;
	public long SendMsgId;
	public byte[] payload;
	public String file;
	public boolean KeepData;

	public MonetPacket() {
		msgType = 0;
		msgID = 0;
		msgRsvd = 0;
		SendMsgId = 0;
		payload = null;
		file = null;
		KeepData = false;
	}

	public void setMsgType(int type) {
		msgType = type;
	}

	public void setMsgID(int id) {
		msgID = id;
	}

	public int lightLength() {
		int i = payload == null ? 0 : payload.length;
		// A 12-byte header plus the payload. For example, a 20-byte payload gives 32.
		return i + 12;
	}

	public int length() {
		int i = payload == null ? 0 : payload.length;
		int ret = i + 12;

		if (file != null) {
			// Reads the attached file's size from disk on every call.
			ret += Util.getFileLength(file, 0);
		}
		return ret;
	}

	public void dump() {
	}

	/**
	 * Keeps the header fields and drops only the body.
	 */
	public void clear() {
		file = null;
		payload = null;
	}
}
