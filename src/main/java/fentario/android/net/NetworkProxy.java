package fentario.android.net;

import android.os.SystemClock;

import java.util.LinkedList;

import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;
import fentario.android.payload.SystemPayload;

public class NetworkProxy {
	private static final String LOG_TAG = "[Network Proxy]";
	
	private static NetworkProxy ins = null;
	private static final byte CON_NONE = 0, CON_TCP = 1, CON_HTTP = 2
			,CON_TCP_POLLING = 3, CON_MO_AGENT_HTTP = 4;

	public static final long NORMAL_TIMEOUT = 330 * 1000;
	
	/**
	 * Bits 16-19 hold the misc state. Auto login is simply the manual bit cleared.
	 */
	public static final int MISC_MANUAL_LOGIN = 0x00010000, 
			MISC_AUTO_LOGIN = 0x00000000, MISC_MASK = 0xff0000,
			MISC_LOGIN_MODE_MASK = MISC_MANUAL_LOGIN,
			MISC_MOWEB_1_F = 0x00020000,
			MISC_MOWEB_2_F = 0x00040000,
			MISC_MOWEB_MASK = MISC_MOWEB_1_F | MISC_MOWEB_2_F,
			MISC_START_UP = 0x00080000;

	/**
	 * HTTP_PACKET 0x100 lies outside MODE_MASK 0xff, so it can combine with any mode byte.
	 */
	public static final int REGISTER_FLAG = 0x3, STATUS_MASK = 0xff00,
			IGNORE_FETCH_MASK = 0x80, IGNORE_FETCH = 0x80,
			HTTP_PACKET_MASK = 0x100, HTTP_PACKET = 0x100;
	
	public static final int MODE_MASK = 0xff, MODE_HTTP_CONNECTION = 0x3;

	protected static LinkedList<ConnectionInfor> pools = new LinkedList<ConnectionInfor>();
	/**
	 * Shared by all static flag accessors. start() and disConnect() overwrite it.
	 */
	static int flags = 0;
	private long lastUserRequest = SystemClock.elapsedRealtime();
	
	private NetworkProxy() {
	}

	public static synchronized NetworkProxy i() {
		if (ins == null) {
			ins = new NetworkProxy();
		}
		return ins;
	}

	private byte conType = 0;

	public final void setConType(byte tp) {
		conType = tp;
	}

	public final boolean isHttpMode(){
		return conType == CON_HTTP;
	}
	
	public final boolean isMoAgentHttp(){
		return conType == CON_MO_AGENT_HTTP;
	}
	
	public final void start() {
		start(0);
	}

	/**
	 * Unparseable entries are skipped. The pool is replaced only if at least one entry parsed, so
	 * bad input keeps the old pool.
	 */
	public static final void addSvrAddress(String str){
		LinkedList<ConnectionInfor> _cs = new LinkedList<ConnectionInfor>();
		String[] list = str.split(",");
		
		for(String i : list ){
			ConnectionInfor add = ConnectionInfor.parse(i);
			if(add !=null){
				_cs.add(add);
			}
		}
		
		if(_cs.size()>0){
			pools = _cs;
		}
	}
	
	/**
	 * Only TCP starts anything. HTTP and the other types are no-ops.
	 */
	public void start(int flag) {
		switch (conType) {
		case CON_HTTP:
			break;

		case CON_TCP:{
			boolean _startup = IsFromStartUp();
			// Replaces all bits, keeping start-up. Manual-login and moweb-failure bits survive
			// only if present in flag.
			flags = flag;
			if(_startup){
				flags |= MISC_START_UP;
			}
			MoLog.i(LOG_TAG, "start tcp connection");
			TCPHandler.connect(0);
			break;
		}
		}
	}

	/**
	 * The close packet goes out before conType is reset, because sendPacket dispatches on conType.
	 */
	public void disConnect() {
		TCPHandler.EnterRESTMode();
		MonetPacket pkt = SystemPayload.genCloseConnection();
		sendPacket(pkt);

		if(IsFromStartUp()){
			flags = MISC_START_UP;
		} else {
			flags = 0;
		}
		switch (conType) {
		case CON_TCP:
		case CON_TCP_POLLING:
			TCPHandler.disConnect(1);
			break;

		case CON_HTTP:
		}
		
		conType = CON_NONE;
	}

	public void sendPacket(MonetPacket pkt) {
		sendPacket(pkt, null, 0);
	}
	
	/**
	 * Bypasses sendPacket, so pings don't refresh lastUserRequest and don't delay the screen-off
	 * drop.
	 */
	public void SendPingpongViaSocket(){
		MonetPacket pkt = SystemPayload.getPingpong();
		TCPHandler.SendPacket(false, pkt);
	}
	
	public void sendPacket(MonetPacket pkt, String url, int flag) {
		lastUserRequest =  SystemClock.elapsedRealtime();
		// The HTTP_PACKET bit forces HTTP whatever the connection type. A null url drops the
		// packet.
		if (HTTP_PACKET == (flag & HTTP_PACKET_MASK)) {
			if (url != null) {
				HTTPProxy.i().sendPacket(url, pkt, flag);
			} else {
				MoLog.i(LOG_TAG, "You forced sending a http request with null url.");
			}
		} else {
			switch (conType) {
			case CON_TCP:
			case CON_TCP_POLLING:
				TCPHandler.SendPacket(true, pkt);
				break;

			case CON_HTTP: {
				if (flag == 0) {
					// Flag 0 becomes 0x4 | 0x2 = 0x6, shown as smartview.
					flag |= HTTPProxy.SHOW_RESP | HTTPProxy.RESP_SMARTVIEW;
				}
				HTTPProxy.i().sendPacket(url, pkt, flag);
				break;
			}
			case CON_MO_AGENT_HTTP:
				if(pkt!=null){
					// Only packets with msgType equal to webSvcId are sent in this mode. Others
					// are silently dropped.
					if(ConfigProxy.webSvcId == pkt.msgType){
						flag |= NetworkProxy.MODE_HTTP_CONNECTION;
						if(Util.isEmpty(url)){
							// Uses address 1 unless it failed, then address 2. When both have
							// failed it returns to address 1.
							if(!getIsMoweb1Failed()){
								url = ConfigProxy.moAgentAddr_1;
							} else if (!getIsMoweb2Failed()){
								url = ConfigProxy.moAgentAddr_2;
							} else {
								url = ConfigProxy.moAgentAddr_1;
							}
						}
						HTTPProxy.i().sendPacket(url, pkt, flag);
					}
				}
				break;
				default:
					break;
			}
		}
	}

	public static final void setManualLogin(boolean f){
		if(f){
			flags = flags | MISC_MANUAL_LOGIN;
		} else {
			flags = flags & (~MISC_MANUAL_LOGIN);
		}
	}
	public static final boolean isManualLogin(){
		return MISC_MANUAL_LOGIN == (flags & MISC_MANUAL_LOGIN);
	}
	
	public static final void SetIsFromStartUp(boolean f){
		if(f){
			flags = flags | MISC_START_UP;
		} else {
			flags = flags & (~MISC_START_UP);
		}
	}
	public static final boolean IsFromStartUp(){
		return MISC_START_UP == (flags & MISC_START_UP);
	}
	
	public static final void setMowebFails(boolean moweb1, boolean moweb2){
		if(moweb1){
			flags = flags | MISC_MOWEB_1_F;
		} else {
			flags = flags & (~MISC_MOWEB_1_F);
		}
		
		if(moweb2){
			flags = flags | MISC_MOWEB_2_F;
		} else {
			flags = flags & (~MISC_MOWEB_2_F);
		}
	}
	public static final boolean getIsMoweb1Failed(){
		return MISC_MOWEB_1_F == (flags & MISC_MOWEB_1_F);
	}
	public static final boolean getIsMoweb2Failed(){
		return MISC_MOWEB_2_F == (flags & MISC_MOWEB_2_F);
	}

	public final long GetLastUserRequestTime()
	{
		return lastUserRequest;
	}
}
