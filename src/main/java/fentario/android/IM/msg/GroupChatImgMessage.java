/*
 * Group-chat image message that can be resent, restored from JSON, and tracks a delivery status
 * byte. The first public constructor builds a received message with status 4, marked incoming. The
 * second builds one this device sends, with sender id 0, status 0 and the local id as its message
 * string, and registers it with GroupMessageProxy. resend rebuilds the send packet from cached
 * bytes and restarts the 10-second retry window, while toJSON and fromJSON write and rebuild the
 * record. Sender name and avatar are looked up lazily from the group chat, falling back to the
 * global peer list.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.GroupChat;
import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.GroupChatPayload;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GroupChatImgMessage extends AImageMessage implements IResend, IGroupMessage{
	private long fSessionID = 0;
	private int fServiceType = 0;
	private int fFromID = 0;
	private String fMessageID = "";
	/**
	 * Starts at construction time, so isTimeout and needResend first report true more than 10
	 * seconds after creation or after the last resend.
	 */
	private long lastTry = Util.getCurtime();
	private byte fStatus = 0;

	protected UIGroupMsgBlock fView = null;

    private String fSender = null;
	private android.graphics.Bitmap fSenderAvator = null;

	public GroupChatImgMessage(long sessionID, int serviceType, int from, String messageId, long time, Bitmap bmp) {
		super(TYPE_GROUPCHAT, bmp, null, time);
		fSessionID = sessionID;
		fServiceType = serviceType;
		fFromID = from;
		fMessageID = messageId;
        fStatus = 4;
		setOutgoing(false);
	}
	
	public GroupChatImgMessage(long sessionID, int serviceType, Bitmap bmp){
		super(TYPE_GROUPCHAT, bmp, null, Util.getCurtime());
		fSessionID = sessionID;
		fServiceType = serviceType;
		fFromID = 0;
		// The message string equals the local id, so for outgoing images the cache key used by
		// resend matches the one used by fromJSON and DeleteCache.
		fMessageID = Long.toString(getMsgId());
        fStatus = 0;
		setOutgoing(true);
		GroupMessageProxy.RegMsg(this);
	}
	
	private GroupChatImgMessage() {
		this( 0, 0,0,"",0,null);
	}

	@Override
	public void Clear() {
		if (fView != null) {
			fView.Clear();
			fView = null;
		}
		if (fSenderAvator != null)
			fSenderAvator = null;
		super.Clear();
	}

	public void UpdateImage(Bitmap b) {
		bmp = b;
		if (fView == null)
			fView = new UIGroupMsgBlock(this);
		fView.updateImage(bmp);
	}

	@Override
	public String getSender() {
        if(fSender==null) {
            // Sender id 0 marks the local user; that name is translated on each call and not
            // cached.
            if (fFromID == 0) {
                return TSLProxy.trans("me");
            } else {
                GroupChat chat = PrincipalGroupAdapter.I().getGroupChatBy(fSessionID);
                if(chat!=null) {
                    MonetPeer p = chat.GetPeerBy(fFromID);
                    if (p == null) // may not in the groupchat
                        p = PrincipalGroupAdapter.I().GetMonetPeer(fFromID);
                    // Only a name that was found is cached; if neither lookup succeeds, null is
                    // returned and later calls try again.
                    if (p != null)
                        fSender = p.getDisplay();
                }
            }
        }
        return fSender;
	}

	@Override
	public Bitmap getSenderAvator() {
        // Looks the avatar up again while the cached one is missing or is still the shared
        // default, so a real avatar replaces the default once it is available.
        if(fSenderAvator == null || fSenderAvator == UIUtil.getDefAvatar()){
			GroupChat chat = PrincipalGroupAdapter.I().getGroupChatBy(fSessionID);
			if(chat!=null) {
				MonetPeer p = chat.GetPeerBy(fFromID);
				if (p == null) // may not in the groupchat
					p = PrincipalGroupAdapter.I().GetMonetPeer(fFromID);
				if (p != null)
					fSenderAvator = p.getAvatar();
			}
		}
		return (fSenderAvator!=null)?(fSenderAvator):null;
	}

	@Override
	public UIUnitBlock toView(int fg) {
		if (fView == null)
			fView = new UIGroupMsgBlock(this);
		else if(isIncoming())
            fView.updateSender(getSender(), getSenderAvator());
		return fView;
	}

	@Override
	public void clearViews() {
		if (fView != null) {
			fView.Clear();
			fView = null;
		}
	}
	

	@Override
	public void appendToJSON(JSONStringer root) {
	}

	@Override
	public String getMessageString() {
		return fMessageID;
	}

	public boolean isTimeout() {
		return ((10 * 1000) < (Util.getCurtime() - lastTry));
	}

	public boolean needResend() {
		return ((10 * 1000) < (Util.getCurtime() - lastTry));
	}

	public void resend() {
		// The image bytes come from the cache under the message string, not from the bitmap held
		// by this message.
		byte[] data = IMCache.gInstance.readCacheB(fMessageID);
		MonetPacket pkt = GroupChatPayload.genSendImage(fSessionID, fServiceType, fMessageID, data);
		NetworkProxy.i().sendPacket(pkt);

		lastTry = Util.getCurtime();
	}

	@Override
	public boolean isValid() {
		return super.isValid();
	}
	
	//serialize
	private static final String SESSION_ID = "sessionID";
	private static final String SERVICE_TYPE = "serviceType";
	private static final String FROM_ID = "fromID";
	private static final String UNIQUE_ID = "uniqueID";
	private static final String INCOMING = "incoming";
	private static final String MESSAGE_ID = "msgId";
	private static final String STATUS = "msgStatus";
	private static final String TIMESTAMP = "timeStamp";
	private static final String TEXT_MSG = "txtMessage";
	private static final String FORE_COLOR = "forColor";
	
	@Override
	public boolean needSerialize(){
		return true;
	}
	
	public void toJSON(JSONStringer obj) throws JSONException{
		obj.key(MESSAGE_TYPE).value(AChatMessage.IMAGE_MESSAGE);
		obj.key(MESSAGE_ID).value(getMsgId());
		obj.key(INCOMING).value(isIncoming() ? 1 : 0);
		obj.key(STATUS).value(fStatus);
		obj.key(TIMESTAMP).value(timestamp);
		obj.key(UNIQUE_ID).value(fMessageID);
		
		obj.key(SESSION_ID).value(fSessionID);
		obj.key(SERVICE_TYPE).value(fServiceType);
		obj.key(FROM_ID).value(fFromID);
	}
	
	public final static GroupChatImgMessage fromJSON(JSONObject obj) throws JSONException{
		final long msgId = obj.getLong(MESSAGE_ID);
		final boolean outgoing = (obj.getInt(INCOMING) == 0);
		final String mId = Long.toString(msgId);
		// The image is decoded here synchronously, with the same half-screen size bound
		// DecodeImageTask uses; with no cached bytes the message gets a null bitmap and isValid
		// returns false.
		byte[] data = IMCache.gInstance.readCacheB(mId);
		Bitmap image = null;
		if (data != null) {
			final int MAX_SIZE = Math.min(SystemProxy.getScreenW(), SystemProxy.getScreenH()) / 2;
			image = Util.resize(data, MAX_SIZE);
		}
		
		// Built through the received-message constructor, which does not call
		// GroupMessageProxy.RegMsg; the id, direction and status are then overwritten from the
		// record.
		GroupChatImgMessage msg = new GroupChatImgMessage(
			obj.getLong(SESSION_ID),
			obj.getInt(SERVICE_TYPE),obj.getInt(FROM_ID),
			obj.optString(UNIQUE_ID,mId),
			obj.getLong(TIMESTAMP),
			image);
		msg.setId(msgId);
		msg.setOutgoing(outgoing);
		msg.fStatus = (byte)obj.getInt(STATUS);
		return msg;
	}
	
	public void SetStatus(byte status) {
		fStatus = status;
	}

	public byte GetStatus() {
		return fStatus;
	}

	public boolean SetIsRead() {
		// 4: received, 5: shown
		if (fStatus == 4) {
			fStatus = 5;
			return true;
		} else
			return false;
	}

}
