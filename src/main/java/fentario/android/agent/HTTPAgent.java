/*
 * Handles an HTTP response stream according to a type code. The low two bits choose how the body
 * is read: as a whole text string, as a fixed-length binary block that is opened as a page, or as
 * one framed packet passed to PacketAgent. For text, bits 2 to 4 choose the action, and some
 * actions send new requests whose type codes lead back into this method.
 */
package fentario.android.agent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.StreamReader;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.history.HistoryProxy;
import fentario.android.net.FeelResponse;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;

public class HTTPAgent {
	private static final String LOG_TAG = "[HTTP Agent]";
	
	public static void procInputData(HttpURLConnection hc, InputStream is, int type) throws Throwable {
		// low two bits: data type; bits 2-4: action type
		int dataType = type & 3;
		int actType = type & 0x1c;

		byte[] buf;
		switch(dataType){
		case 0:
			String result;
			int len;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			while((len = is.read(chunk, 0, chunk.length)) != -1){
				bos.write(chunk, 0, len);
			}
			buf = bos.toByteArray();
			result = Util.genString(buf);
			switch(actType){
			case 4:
				CMDWrapper.showNote(result);
				break;
			case 8:
				HistoryProxy.i().setCurUrl(result, 255L, 4);
				NetworkProxy.i().sendPacket(null, result, type >> 8);
				break;
			case 16:
				procFetchLoginAddr(result);
				break;
			case 20:
				procLoginAction(result);
				break;
			case 12:
				procFeel(result);
				break;
			}
			break;
			
		case 2:
			// Binary mode needs a Content-Length header; when it is missing (-1), the body is
			// ignored.
			int brdLen = hc.getContentLength();
			if(brdLen != -1){
				buf = new byte[brdLen];
				int actLen = 0;
				do{
					actLen += is.read(buf, actLen, brdLen - actLen);
				}while(actLen < brdLen);
				BytesReader rd = new BytesReader(buf);
				HistoryProxy.i().setMsgId(255L);
				BrowserAgent.prcOpenURL(255L, rd, 4);
			}
			break;
			
		case 3:
			MonetPacket pkt = (new StreamReader(is)).readPacket(0, null);
			PacketAgent.procPacket(pkt);
			break;
		}
	}

	private static void procFeel(String result) {
		FeelResponse response = new FeelResponse();
		response.parse(result);
		if(response.status != 0)
			CMDWrapper.showNote("Feel failed");
		else{
			ConfigProxy.setUser(response.user, 0);
			ConfigProxy.setPlainPwd(response.pwd);
			// The plain password is shown so that the user can write it down, and then history is
			// cleared and a login starts.
			result = "Please take a note\nUsername: " + ConfigProxy.getShortUsr() + "\nPassword: " + response.pwd;
			CMDWrapper.showNote(result);
			HistoryProxy.i().clearAll();
			CMDWrapper.login(0);
		}
	}
	
	private static void procFetchLoginAddr(String result){
		if (result == null)
			return;
		StringBuffer url = new StringBuffer(result);
		url.append("?u=").append(URLEncoder.encode(ConfigProxy.getUser()));
		url.append("&p=").append(ConfigProxy.getMD5Pwd());
		// Type 20 decodes as data type 0 and action 20, so the reply comes back to
		// procLoginAction.
		NetworkProxy.i().sendPacket(null, url.toString(), 20);
	}
	
	private static void procLoginAction(String result){
		if (result == null)
			return;
		result = Util.getValueForParam(result, "server");
		// The server parameter is expected as host:port, split at the colon into address and port.
		String [] addr = result.split(":");
		ConfigProxy.monetAddr = addr[0];
		ConfigProxy.monetPort = Integer.parseInt(addr[1]);
		
		CMDWrapper.login(128);
	}
}
