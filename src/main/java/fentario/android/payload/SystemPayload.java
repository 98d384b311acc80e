/*
 * Builds packets for the system service, tagging each with ConfigProxy.systemSvcId and a message
 * id from C.SYS_MESSAGE_ID. The ping-pong packet is created lazily and kept in a static field, so
 * repeated calls return the same instance. The other packets are built anew on each call.
 */
package fentario.android.payload;

import fentario.android.common.BytesWriter;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.C;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.sys.UserAgent;

public class SystemPayload {
	/**
	 * Shared ping-pong packet, filled on first use by getPingpong.
	 */
	private static MonetPacket pingPong = null;
	public final static MonetPacket getPingpong() {
		if (null == pingPong) {
			pingPong = new MonetPacket();
			pingPong.msgType = ConfigProxy.systemSvcId; // system
			pingPong.msgID = C.SYS_MESSAGE_ID.MESSAGE_PINGPONG; // pingpong
		}

		// The payload is checked apart from the packet, so a failed write leaves it null and is
		// retried on the next call.
		if (pingPong.payload == null) {
			BytesWriter bwr = null;
			try {
				bwr = new BytesWriter();
				bwr.writeByte(80);
				pingPong.payload = bwr.toByteArray();
				bwr.close();
				bwr = null;
			} catch (Exception e) {
				MoLog.e("[System Payload]", "generate pingpong packet error", e);
			} finally {
				try {
					if(null != bwr) {
						bwr.close();
					}
				} catch (Throwable t) {
				}
			}
		}
		return pingPong;
	}
	
	public final static MonetPacket genGetServers() {
		
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.systemSvcId; // system
		packet.msgID = C.SYS_MESSAGE_ID.MESSAGE_GET_SERVERS; // get servers
		try {
			BytesWriter bwr = new BytesWriter();
			String sUserAgent = UserAgent.getUserAgent();
			// The user agent, as a short string, is the only field of the get-servers payload.
			bwr.writeShortString(sUserAgent);
			packet.payload = bwr.toByteArray();
			bwr.close();
		} catch (Exception e) {
			MoLog.e("[System Payload]", "generate getservers packet error", e);
		}

		return packet;
	}
	
	public final static MonetPacket genCloseConnection() {
		// Close-connection carries only service type and message id; its payload is never assigned
		// here.
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.systemSvcId; // system
		packet.msgID = C.SYS_MESSAGE_ID.MESSAGE_CLOSE_CONNECTION; // close connection
		return packet;
	}
}
