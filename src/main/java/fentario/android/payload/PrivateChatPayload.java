/*
 * Builds the binary request payloads for the private-chat service and wraps each in a MonetPacket
 * whose msgType is ConfigProxy.privateChatSvcId. Every builder resets one static BytesWriter,
 * writes a request id as a var-char string, then a command code and command-specific fields, and
 * returns the result of toByteArray. All writing to that shared writer happens inside static
 * synchronized methods, and the public builders without the modifier hand off to synchronized
 * private helpers, so one request's reset-write-read sequence cannot interleave with another's.
 * Chat content goes through SEND_MESSAGE_EX, whose body ends in a count byte followed by that many
 * tagged entries.
 */
package fentario.android.payload;

import java.io.IOException;

import fentario.android.IM.data.MonetPeer;
import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.Language;
import fentario.android.constant.UIC;
import fentario.android.net.MonetPacket;
import fentario.android.sys.MessageId;

public class PrivateChatPayload {
	/**
	 * Scratch writer shared by every builder; each use starts with reset and is read back before
	 * the class lock is released.
	 */
	private static BytesWriter bwr = new  BytesWriter();
	
	/**
	 * Command byte of the extended chat message; typing, ping, text, image and sticker payloads
	 * all use it and differ only in the kind byte and tagged entries that follow.
	 */
	public static final byte SEND_MESSAGE_EX = 64;
	public static final byte UPDATE_MESSAGE_STATUS = 65;
	public static final byte ACK_MESSAGE = 66;
	public static final byte FRIEND_STATUS_CHANGED = 35;
	//8 = delete friend
	//9 = update status
	public static final int GET_FRIENDS = 101;
	public static final int UPDATE_FRIENDS = 102;
	public static final int REMOVE_FRIENDS = 103;
	public static final int REPORT_CAPABILITY = 104;	
	public static final int ADD_FRIEND_BY_PIN = 105;
	public static final int UPDATE_MYSELF = 106;
	public static final int BLOCK_FRIEND = 107;
	public static final int UNBLOCK_FRIEND = 108;
	public static final int CHANGE_MYUIR = 110;
	public static final int GET_TAB_MENU = 111;
	public static final int LOGOUT_CLIENT = 112;
	public static final int ON_OFFLINE_MSG = 113;
	public static final int GET_LINK_ITEMS = 114;
	public static final int GET_ALL_CHAT_SESSIONS = 115;
	public static final int GET_CHAT_HISTORY = 116;
	public static final int CLEAR_CHAT_HISTORY = 117;
	public static final byte GET_ONLINE = 1;
	public static final byte GET_OFFLINE = 2;
	public static final byte SEND_MESSAGE = 1;
	public static final byte DELETE_FRIEND = 8;
	public static final byte CHANGE_STATUS = 9;
	public static final byte GET_PICTURE = 28;
	
	/**
	 * Typing indicator: a SEND_MESSAGE_EX of kind 4 with one entry (tag 0, length 1, the caller's
	 * type byte). Both the header id and the inner message id are fresh ids from MessageId, and
	 * SendMsgId is left unset, unlike ping and text.
	 */
	public static synchronized MonetPacket genSendTyping(int friendId, byte type){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(SEND_MESSAGE_EX);
			// The zero byte, int 0 and int friendId form the addressing prefix that every message,
			// status and ack builder in this class writes after its command.
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(4);
			// Entry count: exactly one tag, length, value entry follows.
			bwr.writeByte(1);
			bwr.writeByte(0);
			bwr.writeShort(1);
			bwr.writeByte(type);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	
	}
	
	/**
	 * Only the header id, DELETE_FRIEND, a zero byte and the friend id; block and unblock use the
	 * same shape with their own command codes.
	 */
	public static synchronized MonetPacket genDeleteFriend(int friendId){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(DELETE_FRIEND);
			bwr.write(0);
			bwr.writeInt(friendId);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * Needs no lock here because genCapability holds the class lock while it uses the shared
	 * writer.
	 */
	public static MonetPacket genReportCap(int cap){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.payload = genCapability(cap);
		return packet;
	}
	
	/**
	 * The header id is the caller's msgId rather than a fresh one, and the friend's serial id and
	 * the status byte follow the addressing prefix.
	 */
	public static synchronized MonetPacket genUpdataMessageStatus(String msgId,String friendSid,int friendId,byte status){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		
		bwr.reset();
		try{
			bwr.writeVarChar(msgId);
			bwr.writeByte(UPDATE_MESSAGE_STATUS);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(friendSid);
			bwr.writeByte(status);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * Acknowledges a received message: a fresh header id, the prefix, the sender's serialId and a
	 * status byte.
	 */
	public static synchronized MonetPacket genACKMessage(String serialId,int friendId,byte status){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(ACK_MESSAGE);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(serialId);
			bwr.writeByte(status);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * Ping is kind 5 with two entries: tag 0 holding the byte 1 and tag 1 holding a 4-byte
	 * timestamp. msgId is stored in SendMsgId and also written as the inner id in decimal, so 42
	 * becomes "42".
	 */
	public static synchronized MonetPacket genPing(long msgId,int friendId){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.SendMsgId = msgId;
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(SEND_MESSAGE_EX);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(Long.toString(msgId));
			bwr.writeByte(5);
			bwr.writeByte(2);
			bwr.writeByte(0);
			bwr.writeShort(1);
			bwr.writeByte(1);

			// Entry tag 1: length 4 and the current time in seconds; text, image and sticker
			// messages end with the same entry.
			bwr.writeByte(1);
			bwr.writeShort(4);
			bwr.writeInt(Util.getCurtimeSeconds());
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	public static synchronized MonetPacket genBlock(int friend){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(BLOCK_FRIEND);
			bwr.write(0);
			bwr.writeInt(friend);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	
	public static synchronized MonetPacket genUnblock(int friend){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(UNBLOCK_FRIEND);
			bwr.write(0);
			bwr.writeInt(friend);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	public static synchronized MonetPacket genGetTabMenu(){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(GET_TAB_MENU);
			bwr.writeByte(0);
			bwr.writeVarChar(Language.getISOLanStr(ConfigProxy.lang));
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;		
	}
	
	/**
	 * The shortest request: the header id and LOGOUT_CLIENT with no zero byte or body.
	 */
	public static synchronized MonetPacket genLogoutClient(){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(LOGOUT_CLIENT);
			
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;		
	}
	
	/**
	 * Writes the CHANGE_MYUIR code and appends the peer's own serialization from toBytes(1) as the
	 * body.
	 */
	public static synchronized MonetPacket genUpdateMyself(MonetPeer user,int updateFlag){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(CHANGE_MYUIR);
			bwr.write(0);
			bwr.write(user.toBytes(1));
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;	
	}
	
	/**
	 * The header id is the caller's msgId in decimal instead of a fresh id, followed by the PIN
	 * string.
	 */
	public static synchronized MonetPacket genAddPin(int msgId,String pin){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try{
			bwr.writeVarChar(Integer.toString(msgId));
			bwr.writeByte(ADD_FRIEND_BY_PIN);
			bwr.write(0);
			bwr.writeVarChar(pin);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * The text payload comes from the synchronized genNewSendMessage overload; msgId is also kept
	 * in SendMsgId.
	 */
	public static MonetPacket genSendText(long msgId, int friendId, String text, int size){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.SendMsgId = msgId;
		packet.payload = genNewSendMessage(msgId, friendId, text, size);
		return packet;
	}
	
	/**
	 * Uses the plain SEND_MESSAGE command with one entry (tag 6, length 1, status). Returns null
	 * instead of a packet when a write fails, so callers must check.
	 */
	public static synchronized MonetPacket genReportStatus(String serialId,int receiver,byte status){
		MonetPacket packet = new MonetPacket();
		
		packet.msgType = ConfigProxy.privateChatSvcId;
		bwr.reset();
		try{
			bwr.writeVarChar(serialId);
			bwr.writeByte(SEND_MESSAGE);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(receiver);
			bwr.writeByte(6);
			bwr.writeShort(1);
			bwr.writeByte(status);
			
		}catch(IOException e){
			return null;
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * When the image helper hits an IOException it returns null, so the packet comes back with a
	 * null payload.
	 */
	public static MonetPacket genSendImg(long msgId, int friendId, byte[] bt){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.SendMsgId = msgId;
		packet.payload = genNewSendMessage(msgId, friendId, bt);
		return packet;		
	}
	
	/**
	 * Sticker is kind 7 with two entries: tag 0 carries a nested block built in a separate writer
	 * and tag 1 the timestamp. Returns null on IOException.
	 */
	public static synchronized MonetPacket genSendSticker(long msgId, int friendId, String imageUrl, String viewActionUrl ){
		
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.SendMsgId = msgId;
		
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(SEND_MESSAGE_EX);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(Long.toString(msgId));
			bwr.writeByte(7);
			bwr.writeByte(2);
			bwr.writeByte(0);
			{
				BytesWriter notiData = new BytesWriter();
				// The nested block opens with its own count, 3, matching the three tagged entries
				// below: 3 for the view action URL, 4 for the image URL and 6 for a single zero
				// byte.
				notiData.writeByte(3);
				notiData.writeByte(3);
				notiData.writeShortString(viewActionUrl);	

				notiData.writeByte(4);
				notiData.writeShortString(imageUrl);

				notiData.writeByte(6);
				notiData.writeShortBytes(new byte[]{0});
				// The nested bytes become the value of entry 0 in the outer message.
				bwr.writeShortBytes(notiData.toByteArray());
				notiData.close();			
			}

			bwr.writeByte(1);
			bwr.writeShort(4);
			bwr.writeInt(Util.getCurtimeSeconds());
		}catch(IOException e){
			return null;
		}
		packet.payload = bwr.toByteArray();
		return packet;
		
	}

	/**
	 * The caller supplies the header id; the helper adds GET_FRIENDS, a zero byte and a trailing
	 * byte 3.
	 */
	public static MonetPacket genGetFriend(String msgId){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.payload = genGetFriendPayload(msgId);
		return packet;
	}
	
	private final static synchronized byte[] genGetFriendPayload(String id){
		try{
			bwr.reset();
			bwr.writeVarChar(id);
			bwr.writeByte(PrivateChatPayload.GET_FRIENDS);
			bwr.write(0);
			bwr.writeByte(3);
		}catch(IOException e){
			e.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	/**
	 * Plain SEND_MESSAGE text layout: the message id itself is the header, then the prefix, a 0
	 * type byte and the text, with no entry count or timestamp.
	 */
	private final static synchronized byte[] genSendMessage(long msgId,int friendId,String text){
		bwr.reset();
		try{
			bwr.writeVarChar(Long.toString(msgId));
			bwr.writeByte(PrivateChatPayload.SEND_MESSAGE);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeByte(0);
			bwr.writeShortString(text);
		}catch(IOException e){
			e.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	/**
	 * Image form of the extended message: kind 2 and two entries (tag 0 with the picture bytes,
	 * tag 1 with the time). bs is set only after every write succeeds, so an IOException yields
	 * null.
	 */
	private final static synchronized byte[] genNewSendMessage(long msgId,int friendId,byte[] pic){
		bwr.reset();
		byte[] bs=null;
		try{			
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(SEND_MESSAGE_EX);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(Long.toString(msgId));
			bwr.writeByte(2);
			bwr.writeByte(2);
			bwr.writeByte(0);
			bwr.writeShortBytes(pic);

			bwr.writeByte(1);
			bwr.writeShort(4);
			bwr.writeInt(Util.getCurtimeSeconds());

			bs = bwr.toByteArray();
		}catch(IOException e){
		}
		return bs;
	}
	
	/**
	 * Text form, kind 0: the count is 2, or 3 when size is non-zero, because a tag 3 entry holding
	 * size as one byte is then appended. Size 0 gives entries 0 and 1; size 14 gives count 3 and a
	 * final entry 3, length 1, value 14.
	 */
	private final static synchronized byte[] genNewSendMessage(long msgId,int friendId,String text,int size){
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(SEND_MESSAGE_EX);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeVarChar(Long.toString(msgId));
			bwr.writeByte(0);
			byte cnt = 2;
			if (size != 0) {
				cnt = 3;
			}
			bwr.writeByte(cnt);
			bwr.writeByte(0);
			bwr.writeShortString(text);

			bwr.writeByte(1);
			bwr.writeShort(4);
			bwr.writeInt(Util.getCurtimeSeconds());
			
			// Must use the same test as cnt above so the count matches the entries written.
			if (size != 0) {				
				bwr.writeByte(3);
				bwr.writeShort(1);
				bwr.writeByte(size);
			}
			
		}catch(IOException e){
			e.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	/**
	 * A fresh id, REPORT_CAPABILITY, a zero byte and cap as an int; returns null if any write
	 * fails.
	 */
	private final static synchronized byte[] genCapability(int cap){
		byte[] bs=null;
		bwr.reset();
		try{			
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(REPORT_CAPABILITY);
			bwr.write(0);
			bwr.writeInt(cap);
			bs = bwr.toByteArray();
		}catch(IOException e){
			
		}
		return bs;
	}

	/**
	 * Plain SEND_MESSAGE image layout: the message id as header, type byte 2 and the picture;
	 * returns null on IOException.
	 */
	private final static synchronized byte[] genSendMessage(long msgId,int friendId,byte[] pic){
		bwr.reset();
		byte[] bs=null;
		try{			
			bwr.writeVarChar(Long.toString(msgId));
			bwr.writeByte(PrivateChatPayload.SEND_MESSAGE);
			bwr.write(0);
			bwr.writeInt(0);
			bwr.writeInt(friendId);
			bwr.writeByte(2);
			bwr.writeShortBytes(pic);
			bs = bwr.toByteArray();
		}catch(IOException e){
		}
		return bs;
	}
	
	/**
	 * Requests a square picture by passing the big-avatar width as both width and height.
	 */
	public static MonetPacket genGetPicture(int peerId){
		return genGetPicture(peerId, UIC.getBigAvatarWidth(), UIC.getBigAvatarWidth());
	}
	
	public static MonetPacket genGetPicture(int peerId,short w,short h){
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;
		packet.payload = genGetPicPayload(peerId, w, h);
		return packet;
	}
	
	/**
	 * Layout: a fresh id, GET_PICTURE, a zero byte, the peer id, then width and height as shorts.
	 */
	private final static synchronized byte[] genGetPicPayload(int peerId,short w,short h){
		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(PrivateChatPayload.GET_PICTURE);
			bwr.write(0);
			bwr.writeInt(peerId);
			bwr.writeShort(w);
			bwr.writeShort(h);
		}catch(IOException e){
			e.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	public static synchronized MonetPacket genGetLinkItems(String lang) {
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try{
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(GET_LINK_ITEMS);
			bwr.write(0);
			bwr.writeVarChar(lang);
		}catch(IOException e){
			e.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * Both limits follow the header as shorts, sessions first.
	 */
	public static synchronized MonetPacket genGetAllChatSessions(int maxSessions,
			int maxMsgPerSessions) {
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try {
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(GET_ALL_CHAT_SESSIONS);
			bwr.write(0);
			bwr.writeShort(maxSessions);
			bwr.writeShort(maxMsgPerSessions);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	/**
	 * Peer id as an int, then the record limit as a short.
	 */
	public static synchronized MonetPacket genGetChatHistory(int peerId, short maxRecordCount) {
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try {
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(GET_CHAT_HISTORY);
			bwr.write(0);
			bwr.writeInt(peerId);
			bwr.writeShort(maxRecordCount);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
	
	public static synchronized MonetPacket genClearChatHistory(int peerId) {
		MonetPacket packet = new MonetPacket();
		packet.msgType = ConfigProxy.privateChatSvcId;

		bwr.reset();
		try {
			bwr.writeVarChar(MessageId.getNextSId());
			bwr.writeByte(CLEAR_CHAT_HISTORY);
			bwr.write(0);
			bwr.writeInt(peerId);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		packet.payload = bwr.toByteArray();
		return packet;
	}
}
