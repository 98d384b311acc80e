/*
 * Builds the login request for the system service. genLoginPacket tags it with
 * ConfigProxy.systemSvcId and MESSAGE_LOGIN, then fills the payload from genLoginPayload, which
 * returns null when any exception occurs; in that case the packet method also returns null. The
 * payload is the password field, the protocol int, a 3-byte reserved field written from null, the
 * device value, and the user name through writeFixedLen with 104. Only the password field depends
 * on the protocol.
 */
package fentario.android.payload;

import fentario.android.common.BytesWriter;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.C;
import fentario.android.net.MonetPacket;

public class LoginPayload {
	private static final byte PWD_LENGTH = 16;
	private static final byte USR_LENGTH = 104;
	private static final byte RESERVED_LENGTH = 3;
	
	private static BytesWriter bwr = null;
	
	/**
	 * With NORMAL_LOGIN the byte array is written as given, its length unchecked; other protocols
	 * write it through writeFixedLen with PWD_LENGTH 16. Each call replaces the static bwr with a
	 * new writer of capacity 128.
	 */
	public static byte[] genLoginPayload(String usr, byte[] pwd, int prct, int dev) {
		bwr = new BytesWriter(128);
		byte[] bs = null;
		
		try {
			if (C.PROTOCOL_VERSION.NORMAL_LOGIN == prct) {
				bwr.write(pwd);
			} else {
				bwr.writeFixedLen(pwd, PWD_LENGTH);
			}
			bwr.writeInt(prct);
			bwr.writeFixedLen((byte[])null, RESERVED_LENGTH);
			bwr.write(dev);
			bwr.writeFixedLen(usr, USR_LENGTH);
		} catch (Exception e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}

	public static byte[] genLoginPayload(String usr, String pwd, int prct, int dev) {
		bwr = new BytesWriter(128);
		byte[] bs = null;

		try {
			// protocol 1 sends the MD5 of the password
			if (C.PROTOCOL_VERSION.NORMAL_LOGIN == prct) {
				// An MD5 digest is 16 bytes, so this field has the same width as the PWD_LENGTH
				// field used by the other protocols.
				bwr.write(Util.toMD5(StringUtils.toBytes(pwd)));
			} else {
				bwr.writeFixedLen(pwd, PWD_LENGTH);
			}
			bwr.writeInt(prct);
			bwr.writeFixedLen((byte[])null, RESERVED_LENGTH);
			bwr.write(dev);
			bwr.writeFixedLen(usr, USR_LENGTH);
		} catch (Exception e) {
			return bs;
		}
		bs = bwr.toByteArray();
		return bs;
	}

	/**
	 * Defaults to NORMAL_LOGIN and DEVICE_MOBILE, so the password string is sent as its MD5.
	 */
	public static byte[] genLoginPayload(String usr, String pwd) {
		return genLoginPayload(usr, pwd, C.PROTOCOL_VERSION.NORMAL_LOGIN, C.DEVICE_TYPE.DEVICE_MOBILE);
	}
	
	public static MonetPacket genLoginPacket(String usr, String pwd, int prct, int dev) {
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.systemSvcId;
		pkt.msgID = C.SYS_MESSAGE_ID.MESSAGE_LOGIN;
		pkt.payload = genLoginPayload(usr, pwd, prct, dev);
		if (null == pkt.payload) pkt = null;
		return pkt;
	}
	
	public static MonetPacket genLoginPacket(String usr, byte[] pwd, int prct, int dev) {
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.systemSvcId;
		pkt.msgID = C.SYS_MESSAGE_ID.MESSAGE_LOGIN;
		pkt.payload = genLoginPayload(usr, pwd, prct, dev);
		if (null == pkt.payload) pkt = null;
		return pkt;
	}

	public static MonetPacket genLoginPacket(String usr, String pwd) {
		return genLoginPacket(usr, pwd, C.PROTOCOL_VERSION.NORMAL_LOGIN, C.DEVICE_TYPE.DEVICE_MOBILE);
	}

	public static MonetPacket genLoginPacket(String usr, byte[] pwd) {
		return genLoginPacket(usr, pwd, C.PROTOCOL_VERSION.NORMAL_LOGIN, C.DEVICE_TYPE.DEVICE_MOBILE);
	}

}
