/*
 * An image sent or received in a private chat between two peers, which tracks its delivery state
 * and takes part in the retry queue. sid starts as the local message id and becomes the server id
 * through setServerId; resend reads the image bytes from the cache under sid. Marking the message
 * outgoing registers it with MoChatMessageProxy, which later pushes delivery updates. Only
 * metadata is persisted: fromJSON reloads the bitmap from the cache, and the peers are supplied
 * afterwards through setPeers.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.PrivateChat;
import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.sys.SystemProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MoChatImageMessage extends AImageMessage implements IMoChatMessage, IResend {
	/**
	 * Defaults to incoming unread; setOutgoing(true) switches it to OUTGOING_SENDING.
	 */
	private byte deliver = INCOMING_UNREAD;
	
	protected MonetPeer to = null;
	protected MonetPeer fr = null;
	
	private String sid = null;
	
	protected UIMoChatBlock fView = null;
	
	/**
	 * Time of the last send attempt, set at construction. isTimeout and needResend both turn true
	 * 10 000 ms after it.
	 */
	private long lastTry = Util.getCurtime();

	public MoChatImageMessage(MonetPeer fr, MonetPeer to, Bitmap bmp, String path) {
		super(256, bmp, path);
		this.fr = fr;
		this.to = to;
		sid = Long.toString(this.getMsgId());
	}

	public MoChatImageMessage(MonetPeer fr, MonetPeer to, Bitmap bmp, String path, long time) {
		super(256, bmp, path, time);
		this.fr = fr;
		this.to = to;
		sid = Long.toString(this.getMsgId());
	}

	public String getSender() {
		return fr.getDisplay();
	}

	public byte getDeliverStatus() {
		return deliver;
	}

	/**
	 * Only an outgoing message with a recipient marks that private chat's history dirty. In every
	 * other case, the miss is only logged, and only when debug is on.
	 */
	public void setDeliverStatus(byte b, boolean updateSession) {
		deliver = b;
		if (updateSession) {
		    if (!isIncoming() && to != null) {
        		PrivateChat privateChat = PrincipalGroupAdapter.I().getPvtChatById(to.getIntId());
        		if(privateChat != null){        		    
        			privateChat.SetHisDirty();
        		}else if(OptionFlag.IsDebugEnabled()){
        		    MoLog.i("MOCHATMSG","cannot set dirty session: session not found");
        		}
		    }else if(OptionFlag.IsDebugEnabled()){
		        MoLog.i("MOCHATMSG","can not found [img]"+isIncoming());
		    }
		}
	}
	
	public boolean IsPushed() {
		return false;
	}

	/**
	 * Requires a sender, so a message restored by fromJSON is invalid until setPeers provides one.
	 */
	public boolean isValid() {
		return super.isValid() && (fr != null);
	}

	public UIUnitBlock toView(int fg) {
		if (fView == null) {
			fView = new UIMoChatBlock(this, fg);
		}
		
		return fView;
	}

	public void clearViews() {
		if (fView != null) {
			fView.Clear(); fView = null;}
	}

	/**
	 * Creates a view with flag 0 when none exists, so the new bitmap always has a block to show
	 * in.
	 */
	public void UpdateImage(Bitmap b) {
		this.bmp = b;
		if (fView == null) {
			fView = new UIMoChatBlock(this, 0);
		}
		fView.updateImage(bmp);
	}
	
	public void Clear() {
		if (fView != null) {
			fView.Clear(); fView = null;
		}
		super.Clear();
	}
	
	/**
	 * Registration uses getMsgId(), so setId must be called before setOutgoing, as fromJSON does.
	 */
	public void setOutgoing(boolean out) {
    	super.setOutgoing(out);
    	if (out) {
    		deliver = OUTGOING_SENDING;
            // register to message handler.
            MoChatMessageProxy.regMessage(getMsgId(), this);
    	}
    }

	/**
	 * Acts only on incoming unread messages. An unread report sends a delivered ack on every call
	 * without changing state. A read report switches the state to read, queues a ReadReport for
	 * retry and sends it at once; only this case returns true.
	 */
	public boolean reportDeliverStatus(byte reportType) {
		if (deliver == INCOMING_UNREAD) {
			if (reportType == INCOMING_UNREAD) {
				MonetPacket pp = PrivateChatPayload.genReportStatus(sid, fr.getIntId(), OUTGOING_DELIVERED);
				NetworkProxy.i().sendPacket(pp);
			} else if (reportType == INCOMING_READ) {
				if (deliver == INCOMING_UNREAD) {
					deliver = INCOMING_READ;
					
					ReadReport rpt = new ReadReport(sid, fr.getIntId());
					MessageRetryProxy.regRetryMsg(rpt);
					rpt.resend();
					return true;
				}
			}
		}
		
		return false;
	}

	public void setServerId(String sid) {
		this.sid = sid;
	}
	
	public Bitmap getSenderAvator() {
		return fr.getAvatar();
	}

	public boolean needResend() {
		return (10000L < Util.getCurtime()-lastTry);
	}

	/**
	 * Sends the cached bytes under the local id to the recipient. Resetting lastTry restarts the
	 * 10 s window.
	 */
	public void resend() {
        final byte[] data = IMCache.gInstance.readCacheB(sid);
        MonetPacket pp = PrivateChatPayload.genSendImg(getMsgId(), to.getIntId(), data);
		NetworkProxy.i().sendPacket(pp);
        
        lastTry = Util.getCurtime();
	}

	public String getMessageString() {
		return sid;
	}

	public void appendToJSON(JSONStringer root) {
	}

	public boolean isTimeout() {
		return (10000L < Util.getCurtime()-lastTry);
	}

	/**
	 * Assigns the pair by direction: incoming messages go from buddy to owner, and outgoing ones
	 * from owner to buddy.
	 */
	public void setPeers(MonetPeer owner, MonetPeer buddy) {
		if (isIncoming()) {
			fr = buddy;
			to = owner;
		} else {
			fr = owner;
			to = buddy;
		}
	}
	
	// ************************************************************************************
    //  
    // Serialize part.
    //  
    // ************************************************************************************
    
    public boolean needSerialize() {
        return true;
    }
        
    public void toJSON(JSONStringer obj) throws JSONException {
        // Type tag 2 marks an image record; the bitmap itself is not written.
        obj.key("messageType").value(2L);
        obj.key(MESSAGE_ID).value(getMsgId());
        obj.key(INCOMING).value(isIncoming() ? 1 : 0);
        obj.key(SENT_STATUS).value(deliver);
        obj.key(TIMESTAMP).value(timestamp);
        obj.key(UNIQUE_ID).value(sid);
    }

    public static final MoChatImageMessage fromJSON(JSONObject obj) throws JSONException {
        final long msgId = obj.getLong(MESSAGE_ID);
        final boolean outgoing = (obj.getInt(INCOMING) == 0);
        final byte status = (byte)obj.getInt(SENT_STATUS);
        final long timestamp = obj.getLong(TIMESTAMP);

        final String sId = Long.toString(msgId);
        Bitmap bmp = null;
        byte[] data = IMCache.gInstance.readCacheB(sId);
        if (data != null) {
            // Passes half the shorter screen side to Util.resize, so a 720 by 1280 screen gives
            // 360.
            int out = Math.min(SystemProxy.getScreenW(), SystemProxy.getScreenH());
            bmp = Util.resize(data, out/2);
        }

        // The peers stay null here and must be set with setPeers before getSender, getSenderAvator
        // or resend, which dereference them.
        MoChatImageMessage im = new MoChatImageMessage(null, null, bmp, null, timestamp);
        im.setId(msgId);
        im.setOutgoing(outgoing);
        // Assigned after setOutgoing; otherwise outgoing messages would be left at
        // OUTGOING_SENDING.
        im.deliver = status;
        // The unique id is optional and falls back to the local id string.
        im.sid = obj.optString(UNIQUE_ID, sId);

        return im;
    }
}
