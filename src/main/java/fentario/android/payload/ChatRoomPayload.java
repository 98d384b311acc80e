/*
 * Builds chat-room request packets. Each public gen method picks the packet's msgType and hands
 * off to a synchronized builder, which serializes the payload into the single static BytesWriter.
 * Every payload starts with the sequence id string, an operation byte from the constants below, a
 * zero byte and the room id as an int. Fields specific to the operation follow. Because the
 * builders share bwr, each one resets it first and holds the class lock until toByteArray has
 * copied the bytes out. A builder that hits an exception it catches returns null, and the packet
 * is still returned, carrying that null payload.
 */
package fentario.android.payload;

import fentario.android.common.BytesWriter;
import fentario.android.config.ConfigProxy;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.sys.MessageId;

public class ChatRoomPayload {
	/**
	 * Operation codes; the builders in this class write one of them as the byte right after the
	 * sequence id string.
	 */
	public static final byte INIT_USER_INFOR = 1;
	public static final byte CREATE_CHAT_ROOM = 2;
	public static final byte UPDATE_CHAT_ROOM = 3;
	public static final byte GET_CHATROOM_LIST_ = 4;
	public static final byte GET_CHATROOM_STATUS = 5;
	public static final byte SET_CHATROOM_PIC = 6;
	public static final byte GET_CHARTOOM_PIC = 7;
	public static final byte DESTROY_CHATROOM = 8;
	public static final byte ENTER_CHATROOM = 9;
	public static final byte LEAVE_CHATROOM = 10;	
	public static final byte GET_CHATROOM_PEERS = 11;
	public static final byte SEND_MESSAGE = 12; // muti user to all/one
	public static final byte CHANGE_STATUS = 13;
	public static final byte CHANGE_NICK_NAME = 14;
	public static final byte KICK_PEER = 15;
	public static final byte SEND_INVIT = 16;
	public static final byte ON_CHATROOM_MESSAGE = 17;	
	public static final byte ON_PEER_JOIN = 18;
	public static final byte ON_PEER_LEAVE = 19;
	public static final byte ON_PEER_CHANGE_NICK = 20;
	public static final byte ON_PEER_CHANGE_STAT = 21;
	public static final byte SEARCH_CHATROOM = 22;
	public static final byte GET_MY_CHATROOMS = 23;
	public static final byte ON_INVIT = 24;
	public static final byte ON_INIT_USER_INFOR = 25;
	public static final byte ON_CHATROOM_UPDATE = 26;
	
	public static final byte GET_ACTIVE_ROOM = 27;
	public static final byte GET_ACTIVE_SESSION = 28;
	public static final byte GET_RECENT_JOIN_ROOMS = 29;
	public static final byte GET_CATEGORY_LIST = 30;
	public static final byte GET_CATEGORY_ROOM_LIST = 31;
	public static final byte GET_MY_ROOMS = 32;
	
	public static final byte GET_ACTIVE_ROOM_COUNT = 33;
	public static final byte GET_ACTIVE_SESSION_COUNT= 34;
	public static final byte GET_RECENT_JOIN_ROOMS_COUNT = 35;
	public static final byte GET_CATEGORY_ROOM_LIST_COUNT = 36;
	public static final byte GET_MY_ROOM_COUNT = 37;
	
	public static final byte GET_CURRENT_CHATROOM_BY_USER = 38;
	
	public static final byte CHATROOM_HOT_CONFIG = -45;
	public static final byte GET_USER_UPLOAD_PIC_LIST = -53;
	
	public static final byte AUTHORIZE_CHATROOM_PWD = 42;
	
	public static final byte BAN_USER = -48;
	public static final byte UNBAN_USER = -47;
	public static final byte UPDATE_ROOM_TYPE = -49;
	public static final byte GET_ALL_ROOM_LIST_ORDERBY_MEMBER_NUM = -50;
	
	public static final byte GET_ALL_ROOM_LIST_ORDERBY_ID = -51;
	public static final byte SET_ROOM_PROPERTY = -52;
	public static final byte TRUNCATE_USER_INFOR = -54;
	public static final byte UPDATE_MAX_USER_LIMIT = -55;
	public static final byte SEND_REPORT_ABUSE_ALARM = -46;
	
	public static final byte ON_INVIT_INTO_ROOM = 45;
	public static final byte SEND_CHATROOM_INVIT = 46;
	public static final byte ON_SYSTEM_MESSAGE = 44;
	
	public static final byte GET_ROOM_MENU = 47;
	
	/**
	 * Scratch buffer shared by every builder in this class. It is only touched inside static
	 * synchronized methods, since two threads writing at once would interleave their bytes in one
	 * payload.
	 */
	private static BytesWriter bwr = new BytesWriter();
	private static final String LOG_TAG = "[Chatroom Payload]";
	/**
	 * A msgType of -1 selects the configured chat-room service id, and any other value is used as
	 * given. The sequence id is drawn fresh from MessageId.getNextSId for every call.
	 */
	public static MonetPacket genLeave(int roomid, int msgType)
	{
		MonetPacket pkt = new MonetPacket();
		if(msgType==-1)
			pkt.msgType = ConfigProxy.chatRoomSvcId;
		else
			pkt.msgType = msgType;
		byte[] payload = genLeaveChatroom(MessageId.getNextSId(),
				roomid);
		pkt.payload = payload;
		return pkt;
	}

	private static synchronized byte[] genLeaveChatroom(String strSeq, int roomId) {
		// The reset drops the previous request's bytes. Without it, this payload would carry the
		// last request in front of its own fields.
		bwr.reset();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(LEAVE_CHATROOM);
			bwr.writeByte((byte) 0);
			bwr.writeInt(roomId);
		} catch (java.io.IOException ex) {
			return null;
		}
		return bwr.toByteArray();
	}

	/**
	 * Draws a new sequence id; the four-argument overload takes the sequence id from the caller
	 * instead.
	 */
	public static MonetPacket genEnter(int roomid,int msgType,String passwd)
	{	
		return genEnter(roomid, msgType, MessageId.getNextSId(), passwd);
	}
	public static MonetPacket genEnter(int roomid,int msgType, String seq,String passwd)
	{	
		MonetPacket pkt = new MonetPacket();
		if(msgType==-1)
			pkt.msgType = ConfigProxy.chatRoomSvcId;
		else
			pkt.msgType = msgType;
		byte[] payload = genEnterChatroom(seq,roomid,passwd);
		pkt.payload = payload;
		return pkt;
	}
	private static synchronized byte[] genEnterChatroom(String strSeq, int roomId,String password) {
		bwr.reset();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(ENTER_CHATROOM);
			bwr.writeByte((byte) 0);
			bwr.writeInt(roomId);
			// The password follows the room id as a var-char string; up to the room id the layout
			// matches the leave payload.
			bwr.writeVarChar(password);
		} catch (java.io.IOException ex) {
			return null;
		}
		return bwr.toByteArray();
	}
	
	/**
	 * Passes a null target and an isPv of 0 to the full overload.
	 */
	public static MonetPacket genSendImg(int roomId,int msgType,byte[] img)
	{
		return genSendImg(roomId,msgType,null,(byte)0,img);
	}
	public static MonetPacket genSendImg(int roomId,
			int msgType,String target,byte isPv,byte[] img)
	{
		MonetPacket pkt = new MonetPacket();
		if(msgType==-1)
			pkt.msgType = ConfigProxy.chatRoomSvcId;
		else
			pkt.msgType = msgType;
		byte[] payload = genSendMessage(MessageId.getNextSId(),roomId,target,isPv,img);
		pkt.payload = payload;
		return pkt;
	}
	/**
	 * Unlike the other builders this one is public, so callers may serialize an image message
	 * directly. It is still synchronized on the class because it writes into bwr. Any Throwable,
	 * including one from a null img, is logged and turned into a null return.
	 */
	public static synchronized byte[] genSendMessage(String strSeq, int roomId,
			String target, byte isPv,byte[] img) {
		bwr.reset();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(SEND_MESSAGE);
			bwr.writeByte((byte) 0);
			bwr.writeInt(roomId);
			bwr.writeVarChar(target);
			bwr.writeByte(isPv);

			// Content-type byte: 2 is written before image data here, while the text builder
			// writes 0 before its string.
			bwr.writeByte((byte) 2);
			// The length goes into a 16-bit field, so anything above 65535 bytes is rejected. A
			// 70000-byte image throws here, is logged in the catch and makes the method return
			// null, while a 65535-byte image still fits.
			if (img.length > 0xFFFF)
				throw new java.io.IOException("image too large for a 16-bit length field: " + img.length);
			bwr.writeShort(img.length);
			bwr.write(img);
			return bwr.toByteArray();
		} catch (Throwable ex) {
	    	MoLog.e(LOG_TAG, "generate send chat pic error", ex);
			return null;
		}
	}
	
	
	public static MonetPacket genSendText(int roomId,int msgType, String txt)
	{
		return genSendText(roomId,msgType,null,txt,(byte)0);
	}
	/**
	 * The layout matches the image message up to isPv, but the text is written with
	 * writeShortString instead of as raw bytes.
	 */
	public static MonetPacket genSendText(int roomId,int msgType, String target,String txt,byte isPv)
	{
		MonetPacket pkt = new MonetPacket();
		if(msgType==-1)
			pkt.msgType =  ConfigProxy.chatRoomSvcId;
		else
			pkt.msgType = msgType;
		byte[] payload = genSendMessage(MessageId.getNextSId(),roomId,target,isPv,txt);
		pkt.payload = payload;
		return pkt;
	}

	/**
	 * Chosen over the public byte[] overload by the String argument. Unlike that one it catches
	 * only IOException, so any other exception reaches the caller.
	 */
	private static synchronized byte[] genSendMessage(String strSeq, int roomId,
			String target, byte isPv,String msg) {
		bwr.reset();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(SEND_MESSAGE);
			bwr.writeByte((byte) 0);
			bwr.writeInt(roomId);
			bwr.writeVarChar(target);
			bwr.writeByte(isPv);
			bwr.writeByte((byte) 0);
			bwr.writeShortString(msg);
		} catch (java.io.IOException ex) {
			return null;
		}
		return bwr.toByteArray();
	}

	/**
	 * Takes the sequence id from the caller rather than drawing one. The payload carries only
	 * GET_CHATROOM_PEERS and roomId after the common header.
	 */
	public static MonetPacket genFetchPeer(String seq, int roomId,int msgType)
	{
		MonetPacket pkt = new MonetPacket();
		if(msgType==-1)
			pkt.msgType = ConfigProxy.chatRoomSvcId;
		else
			pkt.msgType = msgType;
		byte[] payload = genGetPeers(seq,roomId);
		pkt.payload = payload;
		return pkt;
	}
	private static synchronized byte[] genGetPeers(String strSeq, int roomId) {
		bwr.reset();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(GET_CHATROOM_PEERS);
			bwr.writeByte((byte) 0);
			bwr.writeInt(roomId);
		} catch (java.io.IOException ex) {
			return null;
		}
		return bwr.toByteArray();
	}

	/**
	 * Same shape as genFetchPeer, with GET_ROOM_MENU as the operation byte.
	 */
	public static MonetPacket genFetchMenu(String seq, int roomId,int msgType)
	{
		MonetPacket pkt = new MonetPacket();
		if(msgType==-1)
			pkt.msgType = ConfigProxy.chatRoomSvcId;
		else
			pkt.msgType = msgType;
		byte[] payload = genGetMenu(seq,roomId);
		pkt.payload = payload;
		return pkt;
	}
	private static synchronized byte[] genGetMenu(String strSeq, int roomId) {
		bwr.reset();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(GET_ROOM_MENU);
			bwr.writeByte((byte) 0);
			bwr.writeInt(roomId);
		} catch (java.io.IOException ex) {
			return null;
		}
		return bwr.toByteArray();
	}
}
