package fentario.android.net;

import fentario.android.config.ConfigProxy;

public class HTTPProxy {
	public static final String POST = "POST";
	public static final String GET = "GET";

	private static HTTPProxy ins = null;
	
	/**
	 * RESP_TYPE_MASK selects a RESP_* kind and ACTION_RESP_MASK selects the action bits. For
	 * example, SMARTVIEW_SHOW 0x6 = SHOW_RESP 0x4 | RESP_SMARTVIEW 0x2.
	 */
	public static final int ACTION_RESP_MASK = 0x1c, RESP_TYPE_MASK = 0x3, NOACTION_RESP = 0x0,
		SHOW_RESP = 0x4,
		LOGIN_RESP = 0x14, 
		FETCH_RESP =0x8,
		STRING_FETCH = 0x08,
		FETCH_LOGIN_ADDR_RESP = 0x10,
		SMARTVIEW_SHOW = 0x6,
		FEEL_ACTION = 0xc,
		FEEL_RESP =0xc,
		FETCH_LOGIN_FLAG = 0x1410,
		REGISTER_FLAG = 0x608;
		
	public static final int RESP_BYTES = 0x1,
							RESP_STRING = 0x0,
							RESP_SMARTVIEW = 0x2,
							RESP_MONET_PACKET = 0x3;
	
	/**
	 * Passed to setConnectTimeout, which takes milliseconds, so this is 10 s.
	 */
	public static final int HTTP_TIMEOUT_SEC = 10000;
	
	private HTTPProxy() {
	}
	
	public static synchronized HTTPProxy i() {
		if (ins == null) {
			ins = new HTTPProxy();
		}
		return ins;
	}

	/**
	 * Each request gets its own new thread. A null url falls back to ConfigProxy.httpAddr.
	 */
	public final void sendPacket(String url, MonetPacket msg, int mode) {
		if(url == null) url = ConfigProxy.httpAddr;
		HttpWRThread thd = new HttpWRThread(url, msg, mode);
		thd.start();
	}

	public final void sendPacket(String url, String data, String method, int mode) {
		if(url == null) url = ConfigProxy.httpAddr;
		HttpWRThread thd = new HttpWRThread(url, data, method, mode);
		thd.start();
	}
	
	/**
	 * Every HttpWRThread reads this value and may replace it.
	 */
	public static String cookie = "00000000000000000000000000000000";
}
