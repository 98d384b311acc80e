/*
 * Base type for chat messages. It packs a message's category, direction and conversation type into
 * one int flag, and gives each instance a process-wide id and a timestamp. It also declares the
 * view, validity and sender hooks that subclasses fill in. Subclasses set the category in the
 * constructor, then adjust type and direction through setType and setOutgoing; the getters only
 * mask the flag. Serialization is opt-in: needSerialize and toJSON default to doing nothing, and
 * parseJSON turns a stored JSON record back into a concrete message chosen by its messageType.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.data.MonetPeer;
import fentario.android.common.Util;
import fentario.android.framework.IClearable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public abstract class AChatMessage implements IClearable{
	/**
	 * Bit layout of flag: bits 0-3 hold the category, bits 6-7 the direction and bits 8-10 the
	 * conversation type, and each mask selects one of these fields.
	 */
	public static final int SOURCE_MASK = 0x000000C0;
	public static final int INCOMING_MESSAGE = 0x00000000;
	public static final int OUTGOING_MESSAGE = 0x00000040;
	
	public static final int TYPE_MASK = 0x00000700;
	public static final int TYPE_MOCHAT = 0x00000100;
	public static final int TYPE_IM = 0x00000200;	
	public static final int TYPE_CHATROOM = 0x00000300;
	public static final int TYPE_GROUPCHAT = 0x00000400;
	public static final int TYPE_READ_REPORT = 0x00000500;
	
	public static final int SUBCATEGORY_MASK = 0x00000030;
	public static final int WITHOUT_TIME_STAMP = 0x00000001; 
	public static final int SUPPORT_EMOTICON = 0x00000002; 
	
	public static final int CATEGORY_MASK = 0x0000000f;
	
	public static final int NORMAL_TEXT_MESSAGE = 0x00000001;
	public static final int IMAGE_MESSAGE = 0x00000002;
	public static final int FILE_TRANSFER_MESSAGE = 0x00000003;
	public static final int SYSTEM_MESSAGE = 0x00000004;
	/**
	 * GP_SYS_MESSAGE shares the value 4 with SYSTEM_MESSAGE, and NOTIFICATION_MSG shares 5 with
	 * PING_MESSAGE, so a stored category number alone cannot tell the two members of either pair
	 * apart.
	 */
	public static final int GP_SYS_MESSAGE = 0x00000004;
	public static final int PING_MESSAGE = 0x00000005;
	public static final int NOTIFICATION_MSG = 0x00000005;
	public static final int STICKER_MSG = 0x00000006;
	
	public static final  int COLOR_DEFAULT_TEXT = 0xff000000;
	public static final  int COLOR_DEFAULT_SYSTEM = 0xffaaaaaa;
	public static final  int COLOR_OTHER_NICK = 0xff7d7d7d;
	public static final  int COLOR_MINE_NICK = 0xff00af1d;
	public static final  int COLOR_SCREEN_BACKGROUND = 0x22888888;
	public static final  int COLOR_TIMESTAMP = 0xff6c94b0;
	public static final  int COLOR_ALERT_TEXT = 0xffff0000;
	public static final int COLOR_REF_TEXT = 0xff666666;
	public static final int COLOR_CHATROOM_PEER = 0xff009900;
	public static final int COLOR_CHATROOM_SYSTEM = 0xff009cff;

	public static final String MESSAGE_TYPE = "messageType";
	protected long timestamp = 0;
	/**
	 * Seeded from the current time when the class loads and advanced by one for each constructed
	 * message; if it starts at T, the first message gets id T and the next gets T+1.
	 */
	private static long curMsgId = Util.getCurtime();
	private long msgId = 0;
	private int flag = 0;

	public AChatMessage(int category) {
		msgId = curMsgId ++;
		flag = category;
		timestamp = Util.getCurtime();
	}

	public AChatMessage(int category, long msgTime) {
		msgId = curMsgId ++;
		flag = category;
		timestamp = msgTime;
	}

	public final long getTime() {
		return timestamp;
	}
	
	public final void setTime(long time){
		timestamp = time;
	}

	final void setId(long id) {
		msgId = id;
	}
	
	public final long getMsgId(){
		return msgId;
	}

	public final int getType() {
		return flag & TYPE_MASK;
	}
	
	public void setOutgoing(boolean out){
		if (out) {
			flag |= 0x00000040;
		}
		else{
			// Clearing covers both direction bits, so the message reads as incoming afterwards
			// even if bit 7 had been set.
			flag &= ~0x000000C0;
		}
	}
	
	public final void setType(int t){
		// & binds tighter than |, so this clears the old type bits and ORs in only the type bits
		// of t; for example, flag 0x041 with TYPE_GROUPCHAT gives 0x441.
		flag = flag & (~TYPE_MASK) | t&TYPE_MASK;
	}
	
	public final boolean isIncoming(){
		return (flag & SOURCE_MASK) == 0;
	}

	public final int getCategory() {
		return flag & CATEGORY_MASK;
	}
	
	public final int getSubCategory(){
		return flag & SUBCATEGORY_MASK;
	}

	public final int getDirect() {
		return flag & 0xc0;
	}

	public abstract UIUnitBlock toView(int fg);
	public abstract void clearViews();
	public abstract boolean isValid();

	public Bitmap getSenderAvator() {
		return null;
	}

	public abstract String getSender();

	@Override
	public void Clear() {
		clearViews();
	}

	public void DeleteCache() {
	}

	public boolean needUpdate() {
		return false;
	}

	public boolean needSerialize() {
		return false;
	}

	public void setPeers(MonetPeer me, MonetPeer him) {
	}

	public void toJSON(JSONStringer obj) throws JSONException {
	}
	
	public static AChatMessage parseJSON(JSONObject obj) throws JSONException{
		// A record with no messageType, or with a value not handled below such as 4, yields null
		// rather than an exception.
		if(obj.has(MESSAGE_TYPE)){
			final int msgType = obj.getInt(MESSAGE_TYPE);
			switch(msgType){
			case NORMAL_TEXT_MESSAGE:
				return MoChatTextMessage.fromJSON(obj);
			case FILE_TRANSFER_MESSAGE:
				return MoChatTransferMessage.fromJSON(obj);
			case IMAGE_MESSAGE:
				return MoChatImageMessage.fromJSON(obj);
			case NOTIFICATION_MSG:
				return MoChatNotificationMsg.fromJson(obj);
            case STICKER_MSG:
                return MoChatStickerMsg.fromJson(obj);
			default:
					return null;

			}
		}
		
		return null;
	}
}
