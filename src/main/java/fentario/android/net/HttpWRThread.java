package fentario.android.net;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fentario.android.agent.HTTPAgent;
import fentario.android.command.CMDWrapper;
import fentario.android.common.StreamWriter;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;

public class HttpWRThread extends Thread {
	private static final String LOG_TAG = "[HTTPWR Thread]";
	
	private HttpURLConnection hc;
	private MonetPacket pkt;
	private String url, data, method, oldCookie;
	private int resFlag;

	public HttpWRThread(String url, MonetPacket toSend, int mode) {
		this.hc = null;
		this.oldCookie = null;
		this.pkt = null;
		this.url = null;
		this.data = null;
		this.resFlag = 0;
		this.method = null;

		this.url = url;
		this.pkt = toSend;
		this.resFlag = mode;
	}

	public HttpWRThread(String url, String dt, String method, int mode) {
		this.hc = null;
		this.oldCookie = null;
		this.pkt = null;
		this.url = null;
		this.data = null;
		this.resFlag = 0;
		this.method = null;

		this.url = url;
		this.data = dt;
		this.resFlag = mode;
		this.method = method;
	}

	public void run() {
		// Looper.prepare throws if called twice on a thread, so run() must execute once per
		// thread.
		Looper.prepare();
		try {
			// For GET, data moves into the query string and is cleared, so sendRequest writes no
			// body.
			if (method != null && method.compareToIgnoreCase("get") == 0) {
				StringBuffer buf = new StringBuffer(url);
				if (data != null) {
					buf.append("?");
					buf.append(data);
				}
				data = null;
				url = buf.toString();
			}

			hc = (HttpURLConnection) (new URL(url)).openConnection();
			// An explicit method wins. Otherwise a request with a body is POST and one without is
			// GET.
			if (method != null) {
				hc.setRequestMethod(method);
			} else if (data == null) {
				hc.setRequestMethod(HTTPProxy.GET);
			} else {
				hc.setRequestMethod(HTTPProxy.POST);
			}

			// Only the connect phase has a timeout here.
			hc.setConnectTimeout(HTTPProxy.HTTP_TIMEOUT_SEC);
			setHeader();
			// Must precede sendRequest, which reads oldCookie.
			setCookie();
			InputStream is = sendRequest();
			if (is != null) {
				HTTPAgent.procInputData(hc, is, resFlag);
				is.close();
			}

			hc.disconnect();
			hc = null;
			pkt = null;
			data = null;
		} catch (IOException e) {
			MoLog.e(LOG_TAG, "IOException", e);
			handleError();
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "Thread encountered abnormal problem", e);
			handleError();
		}
	}
	
	/**
	 * After 100 ms, MoAgent HTTP mode fails over. The first error marks address 1 failed (address
	 * 2 too if unconfigured) and restarts, the next marks both, and then the prompt shows. In
	 * other modes errors are only logged.
	 */
	private void handleError(){
		try {
			sleep(100);
		} catch (Throwable e) {
			MoLog.e(LOG_TAG, "http error", e);
		}
		if(NetworkProxy.i().isMoAgentHttp()){
			if(!NetworkProxy.getIsMoweb1Failed()){
				NetworkProxy.setMowebFails(true, Util.isEmpty(ConfigProxy.moAgentAddr_2));
				CMDWrapper.startMoAgentHttp();
			} else if(!NetworkProxy.getIsMoweb2Failed()){
				NetworkProxy.setMowebFails(true,true);
				CMDWrapper.startMoAgentHttp();
			} else {
				CMDWrapper.showBuildinPrompt();
			}
		}
	}

	private void setCookie() {
		if (hc != null) {
			String cookie = HTTPProxy.cookie;
			if (cookie == null) {
				cookie = "00000000000000000000000000000000";
			}
			hc.setRequestProperty("mrgkie", cookie);
			oldCookie = cookie;
		}
	}

	private void setHeader() {
		hc.setRequestProperty("Accept", "*/*");
		hc.setRequestProperty("Cache-Control", "no-cache");
		hc.setRequestProperty("Content-Type",
				"application/octet-stream;charset=UTF-8");
		hc.setRequestProperty("Connection", "Close");
	}

	private InputStream sendRequest() throws Throwable {
		InputStream stream = null;
		if (hc != null) {
			byte[] buf = null;
			int num = 0;					
			if (data != null) {
				hc.setDoOutput(true);
				// Content-Length uses the encoded byte count, not the string length.
				buf = StringUtils.toBytes(data);
				num = buf.length;
				hc.setRequestProperty("Content-Length", String.valueOf(num));
				StreamWriter wrtr = new StreamWriter(hc.getOutputStream());
				wrtr.writeBytes(buf);
			} else if (pkt != null) {
				hc.setDoOutput(true);
				num = num + pkt.length();
				// Declares pkt.length() + 4. For example, a 100-byte payload gives 12 + 100 + 4 =
				// 116.
				hc.setRequestProperty("Content-Length", String.valueOf(num + 4));
				StreamWriter wrtr = new StreamWriter(hc.getOutputStream());
				wrtr.writePacket(pkt);					
			} else {
				hc.setDoOutput(false);
			}
			
			int rtnCode = hc.getResponseCode();
			// A non-2xx status is logged and returns null without calling handleError, so no
			// failover happens.
			if (2 != (rtnCode / 100)) {
				MoLog.e(LOG_TAG, "return abnormal status code - " + rtnCode);
			} else {
				String cookie = hc.getHeaderField("Set-mrgkie");
				// The stored cookie changes only when the one sent differs from the default and
				// from the header. A missing header stores null, which setCookie replaces with the
				// default.
				if (!oldCookie.equals("00000000000000000000000000000000")
						&& !oldCookie.equals(cookie)) {
					MoLog.i(LOG_TAG, "cookie changed!");
					HTTPProxy.cookie = cookie;
				}
				stream = hc.getInputStream();
			}

		}
		return stream;
	}
}
