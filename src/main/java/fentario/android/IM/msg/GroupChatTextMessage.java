/*
 * Represents one group chat text line, either received (first constructor) or typed locally
 * (second constructor). The local constructor registers the message with GroupMessageProxy so that
 * delivery updates can reach it. The sender's name and avatar are looked up lazily, first in the
 * group's member list and then in the global peer list, and are cached once found. Outgoing copies
 * are resent through the IResend methods, and all fields round-trip through toJSON and fromJSON.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;
import android.graphics.Color;

import fentario.android.IM.GroupChat;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.GroupChatPayload;
import fentario.android.sys.TSLProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GroupChatTextMessage extends ATextMessage
        implements IResend, IGroupMessage   {
    /**
     * JSON keys used by toJSON and fromJSON. Some spellings (forColor, uniqueID) differ from the
     * IMoChatMessage keys, so stored records of the two kinds cannot be read by each other's code.
     */
    protected static final String FROM_ID    = "fromID";
    protected static final String SESSION_ID = "sessionID";
    protected static final String FORE_COLOR = "forColor";
    protected static final String TIMESTAMP  = "timeStamp";
    protected static final String TEXT_MSG   = "txtMessage";
    
    protected long fSessionID = 0;
    private int fServiceType = 0;
    protected int fFromID = 0;
    /**
     * Server-facing identifier, also returned by getMessageString. Outgoing messages start with
     * the local message id in decimal, and SetMessageID can replace it.
     */
    private String fMessageID = "";
    
    /**
     * Time of the last send attempt. It is set at construction, so isTimeout and needResend first
     * turn true 10 s after the message is created.
     */
    private long lastTry = Util.getCurtime();
    private byte fStatus = ST_SENDING;
    
    private UIGroupMsgBlock fView = null;
    private String fSender = null;
    private Bitmap fSenderAvator = null;
    
    /**
     * Incoming constructor: the status starts as unread and the message is registered nowhere.
     */
    public GroupChatTextMessage(long sessionID, int serviceType, int from, String messageId, long time, String msg, int txtColor) {
        super(1024, msg, time, txtColor);
        fSessionID = sessionID;
        fServiceType = serviceType;
        fFromID = from;
        fMessageID = messageId;
        fStatus = ST_INCOMING_UNREAD;
        setOutgoing(false);
    }
    
    public GroupChatTextMessage(long sessionID, int serviceType, String msg, int txtColor) {
        super(1024, msg, Util.getCurtime(), txtColor);
        fSessionID = sessionID;
        fServiceType = serviceType;
        fFromID = FROMID_ME;
        // The decimal local id doubles as the retry key, which lets MessageRetryProxy.unregMsg
        // parse it back to a long and find this message in GroupMessageProxy.
        fMessageID = Long.toString(this.getMsgId());
        fStatus = ST_SENDING;
        setOutgoing(true);
        
        // Registration is keyed on getMsgId(), so GroupMessageProxy.UpdateMsg can change this
        // message's status later.
        GroupMessageProxy.RegMsg(this);
    }
    
    /**
     * Used only by fromJSON. It goes through the incoming constructor, so it does not register
     * with GroupMessageProxy, and fromJSON overwrites every field it sets.
     */
    private GroupChatTextMessage() {
        this(0, 0, 0, "", 0, "", Color.BLACK);
    }
    
    public void Clear() {
        if (fView != null) {
            fView.Clear(); fView = null;
        }
        if (fSenderAvator != null) {
            fSenderAvator = null;
        }
        super.Clear();
    }
    
    /**
     * For the local user, "me" is translated on every call and never cached. For others, the
     * display name is cached only once a peer is found, so this returns null until the group and
     * peer are known.
     */
    public String getSender() {
        if (fSender == null) {
            if (fFromID == FROMID_ME) {
                return TSLProxy.trans("me");
            } else {
                GroupChat gc = PrincipalGroupAdapter.I().getGroupChatBy(fSessionID);
                if (gc != null) {
                    MonetPeer mp = gc.GetPeerBy(fFromID);
                    if (mp == null) {
                        mp = PrincipalGroupAdapter.I().GetMonetPeer(fFromID);
                    }
                    if (mp != null) {
                        fSender = mp.getDisplay();
                    }
                }
            }
        }
        return fSender;
    }
    
    /**
     * Looks the avatar up again while it is missing or still the default placeholder, so a real
     * avatar replaces the placeholder once the peer has one.
     */
    public Bitmap getSenderAvator() {
        if (fSenderAvator == null || fSenderAvator == UIUtil.getDefAvatar()) {
            GroupChat gc = PrincipalGroupAdapter.I().getGroupChatBy(fSessionID);
            if (gc != null) {
                MonetPeer mp = gc.GetPeerBy(fFromID);
                if (mp == null) {
                    mp = PrincipalGroupAdapter.I().GetMonetPeer(fFromID);
                }
                if (mp != null) {
                    fSenderAvator = mp.getAvatar();
                }
            }
        }
        return fSenderAvator;
    }

    /**
     * The view is built only once. Later calls only refresh the sender name and avatar on incoming
     * messages, because both are looked up lazily and may resolve after the view exists.
     */
    public UIUnitBlock toView(int fg) {
        if (fView == null) {
            fView = new UIGroupMsgBlock(this);
        } else {
            if (isIncoming()) {
                fView.updateSender(getSender(), getSenderAvator());
            }
        }
        return fView;
    };
    
    public void clearViews() {
        if (fView != null) {
            fView.Clear(); fView = null;
        }
    };
    
    public void appendToJSON(JSONStringer root) {
    }

    public String getMessageString() {
        return fMessageID;
    }
    
    @Override
    public boolean isValid() {
        // An incoming message needs a real sender (0 means the local user); an outgoing one needs
        // a session to send to.
        return super.isValid() && (isIncoming() ? (fFromID != 0) : (0 != fSessionID));
    }

    /**
     * Both checks return true once more than 10 000 ms have passed since the last attempt. For
     * example, if lastTry is 5 000, they are true from 15 001.
     */
    public boolean isTimeout() {
        return (10000L < Util.getCurtime() - lastTry);
    }

    public boolean needResend() {
        return (10000L < Util.getCurtime() - lastTry);
    }

    public void resend() {
        // Resends the current text under the server-facing id fMessageID. Resetting lastTry
        // afterwards restarts the 10 s window.
        MonetPacket pp = GroupChatPayload.genSendText(fSessionID, fServiceType, fMessageID, txtMsg);
        NetworkProxy.i().sendPacket(pp);
        
        lastTry = Util.getCurtime();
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
        // Type tag 1 distinguishes this record from image messages, which write 2.
        obj.key("messageType").value(1L);
        obj.key(MESSAGE_ID).value(getMsgId());
        obj.key(FORE_COLOR).value(foreColor);
        // Stored as 1 or 0; fromJSON treats 0 as outgoing.
        obj.key(INCOMING).value(isIncoming() ? 1 : 0);
        
        obj.key(STATUS).value(fStatus);
        obj.key(TIMESTAMP).value(timestamp);
        obj.key(TEXT_MSG).value(txtMsg);
        // Social part
        obj.key(UNIQUE_ID).value(fMessageID);
        obj.key(SESSION_ID).value(fSessionID);
        obj.key(SERVICE_TYPE).value(fServiceType);
        obj.key(FROM_ID).value(fFromID);
    }
    
    /**
     * Every key except the unique id is required, and a missing one throws JSONException. A
     * missing unique id falls back to the local id in decimal, so msgId 42 gives "42".
     */
    public static final GroupChatTextMessage fromJSON(JSONObject obj) throws JSONException {
        long msgId = obj.getLong(MESSAGE_ID);
        
        GroupChatTextMessage cmsg = new GroupChatTextMessage();
        cmsg.setId(msgId);
        cmsg.fMessageID = obj.optString(UNIQUE_ID, Long.toString(msgId));
        cmsg.foreColor = obj.getInt(FORE_COLOR);
        cmsg.timestamp = obj.getLong(TIMESTAMP);
        cmsg.txtMsg = obj.getString(TEXT_MSG);
        int incoming = obj.getInt(INCOMING);
        cmsg.setOutgoing(incoming == 0);
        // The status was written from a byte, so the narrowing cast restores it unchanged.
        cmsg.fStatus = (byte)obj.getInt(STATUS);
        // social part
        cmsg.fSessionID = obj.getLong(SESSION_ID);
        cmsg.fServiceType = obj.getInt(SERVICE_TYPE);
        cmsg.fFromID = obj.getInt(FROM_ID);
        
        return cmsg;
    }

    public void SetMessageID(String mid) {
        fMessageID = mid;
    }

    public void SetStatus(byte st) {
        fStatus = st;
    }

    public byte GetStatus() {
        return fStatus;
    }

    /**
     * Makes only the unread-to-read transition. It returns true on that single transition so the
     * caller can act once, and false for outgoing or already-read messages.
     */
    public boolean SetIsRead() {
        if (fStatus == ST_INCOMING_UNREAD) {
            fStatus = ST_INCOMING_READ;
            return true;
        } else {
            return false;
        }
    }

    private static final String UNIQUE_ID     = "uniqueID";
    /**
     * 1 - successfully sent.
     * 2 - time out, failed.
     * 3 - not sent, failed.
     */
    private static final String STATUS = "msgStatus";
    
    private static final String MESSAGE_ID = "msgId";
    private static final String SERVICE_TYPE = "serviceType";
    private static final String INCOMING     = "incoming";
}
