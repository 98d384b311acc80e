/*
 * Models one IM contact under an account. parse reads its wire record, toBytes writes a minimal
 * one, and update merges a later record into an existing object. Bits in fileds tell update which
 * optional fields a record carried, while attrs holds the permission bits that the allow checks
 * test. Sessions are found in PrincipalGroupAdapter under a key built from the owning account id
 * and uId, so hasMessage, getSession, createSession and getLastShowing depend on setAccoutId
 * having been called first.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

import fentario.android.IM.BitmapWrapper;
import fentario.android.IM.ChatSession;
import fentario.android.IM.IMIcon;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.IMTextMessage;
import fentario.android.IM.ui.PrincipalLongClickDialog;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;
import fentario.android.common.UIUtil;
import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;

public class IMPrincipal extends Principal {

    /**
     * Bits kept in fileds, one per optional field that parse found; IMPrincipalSort also reads a
     * rank from bits 16 to 23 of the same int.
     */
    public static final int HAS_NICK = 0x01;
    public static final int HAS_PRESENCE = 0x02;
    public static final int HAS_PVT_MSG = 0x08;
    public static final int HAS_BLOCK = 0x40;
    public static final int HAS_GROUP = 0x10;
    public static final int HAS_ATTRS = 0x04;
    public static final int IN_CHAT = 0x20;

    /**
     * Tags of the optional fields in a parsed record. Only nick, private message, presence, attrs
     * and block are decoded; any other tag is skipped.
     */
    public static final byte FIED_PASSWD = 0x01;
    public static final byte FIED_PRVT_MESSAGE = 0x02;
    public static final byte FIED_PRESENCE = 0x03;
    public static final byte FIED_NICK = 0x04;
    public static final byte FIED_ATTRS = 28;
    public static final byte FIED_BLOCK = 29;
    public static final byte FIED_GRPID_START = 15;
    public static final byte FIED_GRPID_END = 25;
    public static final byte FIED_PIC_WIDTH = 26;
    public static final byte FIED_PIC_HEIGHT = 27;

    public static final int LOGIN_INVISIBLE = 0x80;
    public static final int AUTO_LOGIN = 0x40;
    public static final int SHOW_INVISIBLE_CHECBOX = 0x10;

    /**
     * Permission bits tested against attrs. For example, attrs 0x0103 allows changing profile and
     * status and sending nudges, and sets no other flag.
     */
    public static final int ALLOW_CHANGE_PROFILE = 0x01;
    public static final int ALLOW_CHANGE_STATUS = 0x02;
    public static final int ALLOW_SEND_PIC = 0x04;
    public static final int ALLOW_SEND_FILE = 0x08;
    public static final int ALLOW_SEND_NUDGE = 0x100;
    public static final int ALLOW_SERVER_HISTORY = 0x1000;
    public static final int ALLOW_EDIT_ACCOUNT = 0x20;
    public static final int ALLOW_ADD_FRIEND = 0x0800;
    public static final int ALLOW_DELETE_FRIEND = 0x0400;
    public static final int ALLOW_BLOCK_FIRNED = 0x0200;

    public static final int RANK_MASK = 0x00FF0000;

    public static final byte UNSPECIFIED = 0;
    public static final byte ONLINE = 1;
    public static final byte AWAYLINE = 2;
    public static final byte BUSY = 3;
    public static final byte SKYPE = 11;
    public static final byte FACEBOOK = 10;
    public static final byte OFFLINE = 0;

    public static final byte JABBER = 7;
    public static final byte MSN = 1;
    public static final byte GTALK = 2;
    public static final byte YAHOO = 3;
    public static final byte ICQ = 4;
    public static final byte AOL = 5;
    public static final byte ICHAT = 6;
    public static final byte MOCHAT = 9;

    public static final byte GROUP_CHAT = 100;
    public static final byte QQ = 8;

    private static final String LOG_TAG = "[IM Principal]";

    protected String uId = null;
    protected int fChildID = -1;
    protected String contactName = null;
    private String accId = null;

    public String nick = null;
    public String prtMsg = null;
    public BitmapWrapper avatar = null;

    protected int attrs = 0;
    protected int fileds = 0;

    /**
     * Starts with the default avatar and asks PrincipalGroupAdapter for a child id, so each
     * instance, parsed temporaries included, gets its own id.
     */
    protected IMPrincipal() {
        category = 2;
        avatar = new BitmapWrapper();
        avatar.img = UIUtil.getDefAvatar();
        fChildID = PrincipalGroupAdapter.GetNextID();
    }

    public final String getUID() {
        return uId;
    }

    public final String getName() {
        return contactName;
    }

    public final String getParentId() {
        return accId;
    }

    /**
     * Looks the parent up by accId on each call, so the result is null once the account is no
     * longer in IMAccountAdapter.
     */
    final AccountPrincipal getParentAccount() {
        return IMAccountAdapter.i().getAccount(accId);
    }

    public void setAttr(int att) {
        attrs = att;
    }

    public final void setAccoutId(String id) {
        accId = id;
    }

    public void clear() {

    }

    /**
     * Builds a tab-separated command naming the account and contact ids and hands it to CMDWrapper
     * with argument 4.
     */
    public void click() {
        String cmd = "moim:StartChat?frmId=" + accId + "\ttoId=" + uId;
        CMDWrapper.executeCmds(cmd, null, 4);
    }

    public Bitmap getAvatar() {
        return avatar.img;
    }

    public String getDisplay() {
        return (nick == null ? contactName : nick);
    }

    public String getLastMessage() {
        return null;
    }

    public String getTagline() {
        return prtMsg;
    }

    /**
     * False when no session exists for the account-qualified key; inChat gives the same answer.
     */
    public boolean hasMessage() {
        boolean rs = false;
        ChatSession chat = PrincipalGroupAdapter.I().getSessionById(getIDWithAccount());
        if (chat != null) {
            rs = chat.hasMsg();
        }

        return rs;
    }
    
    public boolean inChat(){
    	return hasMessage();
    }

    /**
     * Falls back to attrs 0 when the parent account is gone, so the dialog sees every permission
     * bit cleared.
     */
    public void longClick(Context ct) {
        AccountPrincipal act = getParentAccount();
        PrincipalLongClickDialog.getDialog(this, ct, act == null ? 0 : act.attrs)
                .show();
    }

    public static IMPrincipal fromByte(BytesReader br) throws ParseException {
        IMPrincipal ins = new IMPrincipal();
        ins.parse(br);
        return ins;
    }

    /**
     * Record layout: a type byte, the contact name as a varchar, a field-count byte, then that
     * many tagged fields. uId is the name followed by the type, so the name bob with type 3 gives
     * bob3. Nick and private message are plain varchars. Every other tag carries a length byte
     * first, which is also how unknown tags are skipped without losing position.
     */
    public void parse(BytesReader br) throws ParseException {
        type = (byte) br.readByte();
        contactName = br.readVarchar();
        uId = contactName + type;
        int cnt = br.readByte();
        for (int i = 0; i < cnt; i++) {
            int tag = br.readByte();
            switch (tag) {
                case FIED_NICK: {
                    fileds |= HAS_NICK;
                    nick = br.readVarchar();
                }
                    break;
                case FIED_PRVT_MESSAGE: {
                    fileds |= HAS_PVT_MSG;
                    prtMsg = br.readVarchar();
                }
                    break;
                case FIED_PRESENCE: {
                    fileds |= HAS_PRESENCE;
                    int len = br.readByte();
                    presence = (byte) br.readByte(len);
                }
                    break;
                case FIED_ATTRS: {
                    fileds |= HAS_ATTRS;
                    int len = br.readByte();
                    attrs = br.readInt(len);
                }
                    break;
                case FIED_BLOCK: {
                    fileds |= HAS_BLOCK;
                    int len = br.readByte();
                    // Only a value greater than zero marks the contact blocked.
                    boolean b = 0 < br.readByte(len);
                    setBlocked(b);
                }
                    break;
                default: {
                    // unknown field: skip its length-prefixed payload
                    int len = br.readByte();
                    br.skip(len);
                }
                    break;
            }
        }
    }

    public final boolean allowChangProfile() {
        return ALLOW_CHANGE_PROFILE == (attrs & ALLOW_CHANGE_PROFILE);
    }

    public final boolean allowEditAccount() {
        return ALLOW_EDIT_ACCOUNT == (attrs & ALLOW_EDIT_ACCOUNT);
    }

    public final boolean allowChangStatus() {
        return ALLOW_CHANGE_STATUS == (attrs & ALLOW_CHANGE_STATUS);
    }

    public final boolean allowSendPic() {
        return ALLOW_SEND_PIC == (attrs & ALLOW_SEND_PIC);
    }

    public final boolean allowSendNudege() {
        return ALLOW_SEND_NUDGE == (attrs & ALLOW_SEND_NUDGE);
    }

    public final boolean allowSendFile() {
        return ALLOW_SEND_FILE == (attrs & ALLOW_SEND_FILE);
    }

    public final boolean allowServerHistory() {
        return ALLOW_SERVER_HISTORY == (attrs & ALLOW_SERVER_HISTORY);
    }

    public final boolean allowAddFriend() {
        return ALLOW_ADD_FRIEND == (attrs & ALLOW_ADD_FRIEND);
    }

    public final boolean allowDelFriend() {
        return ALLOW_DELETE_FRIEND == (attrs & ALLOW_DELETE_FRIEND);
    }

    public final boolean allowBLockFriend() {
        return ALLOW_BLOCK_FIRNED == (attrs & ALLOW_BLOCK_FIRNED);
    }

    public final boolean invisibleLoginAttr() {
        return LOGIN_INVISIBLE == (attrs & LOGIN_INVISIBLE);
    }

    public final boolean autoLogin() {
        return AUTO_LOGIN == (attrs & AUTO_LOGIN);
    }

    /**
     * Does nothing unless both records name the same contact. It then copies only the fields
     * flagged in t.fileds, leaves the rest untouched, and does not merge t.fileds into this
     * object.
     */
    private void update(IMPrincipal t) {
        if (Util.stringEqual(contactName, t.contactName)) {

            if (HAS_PRESENCE == (t.fileds & HAS_PRESENCE)) {
                if (presence != t.presence) {
                    presence = t.presence;
                }
            }
            if (HAS_BLOCK == (t.fileds & HAS_BLOCK)) {
                setBlocked(t.isBlocked());
            }

            if (HAS_PVT_MSG == (t.fileds & HAS_PVT_MSG)) {
                prtMsg = t.prtMsg;
            }

            if (HAS_NICK == (t.fileds & HAS_NICK)) {
                nick = t.nick;
            }

            if (HAS_ATTRS == (t.fileds & HAS_ATTRS)) {
                attrs = t.attrs;
            }
        }
    }

    @Override
    public ChatSession getSession() {
        return PrincipalGroupAdapter.I().getSessionById(getIDWithAccount());
    }

    /**
     * Reuses the session stored under the account-qualified key and creates one through
     * PrincipalGroupAdapter only when none exists.
     */
    public final ChatSession createSession() {
        ChatSession rValue = getSession();
        if (rValue == null) {
            AccountPrincipal p = IMAccountAdapter.i().getAccount(accId);
            rValue = PrincipalGroupAdapter.I().newIMSession(p, this);
        }
        return rValue;
    }

    private String fullId = null;

    /**
     * Built once from accId, a plus sign and uId, for example acc1+bob3, and then cached, so a
     * later setAccoutId or parse does not change the key.
     */
    private final String getIDWithAccount() {
        if (fullId == null) {
            fullId = String.format("%s+%s", accId, uId);
        }
        return fullId;
    }

    public String getPrimaryKey() {
        return getIDWithAccount();
    }

    public void update(Principal p) {
        if (p instanceof IMPrincipal) {
            update((IMPrincipal) p);
        }
    }

    /**
     * Writes the type, the name and a field count of zero, the same layout parse reads, so a round
     * trip yields a contact with no optional fields. Returns null if writing fails.
     */
    public byte[] toBytes() {
        BytesWriter bw = new BytesWriter();
        try {
            bw.writeByte(type);
            bw.writeVarChar(contactName);
            bw.writeByte(0);
        } catch (IOException e) {
            MoLog.e(LOG_TAG, "IOException in to bytes", e);
            return null;
        }
        return bw.toByteArray();
    }

    @Override
    public Bitmap getTypeIcon() {
        return IMIcon.getAccIcon(category, type, (byte) 1);
    }

    /**
     * Presence is set locally first, and the status change is then sent as a packet through
     * NetworkProxy.
     */
    @Override
    public void changeStatus(byte st) {
        presence = st;
        MonetPacket pkt = IMPayload.genChangeMyStatus(this, st);
        NetworkProxy.i().sendPacket(pkt);
    }
    
    /**
     * type is 2 for an incoming message while the session has new messages, 1 for an incoming one
     * otherwise, and 8 for an outgoing one. Returns null when the session has no last message. The
     * text is read by casting the last message to IMTextMessage.
     */
    public MessageInfor getLastShowing(){
        ChatSession se = getSession();
        AChatMessage chat = se.getLastMsg(0);
        MessageInfor rs = null;
        if(chat!= null){
            boolean hasNew = se.hasNewMsg();
            rs = new MessageInfor();
            if(chat.isIncoming()){
                if(hasNew){
                    rs.type = 2;
                }else{
                    rs.type = 1;
                }
            }else{
                rs.type = 8;
            }
            rs.txt = ((IMTextMessage)chat).getMsgText();
        }
        return rs;
    }
    
    /**
     * Returns null for a null or empty private message; otherwise returns type 0 with that text.
     */
    public MessageInfor getSecondLine(){
        MessageInfor rValue = null;
        if(prtMsg!= null&&prtMsg.length() >0){
            rValue = new MessageInfor();
            rValue.type = 0;
            rValue.txt = prtMsg;
        }
        return rValue;
    }
    
    public final void UpdateAvatar(byte[] data) {
        avatar.setImg(data);
    }

    public final void UpdateAvatar(Bitmap bmp) {
        avatar.img = bmp;
    }

    @Override
    public int GetCID() {
        return fChildID;
    }

    @Override
    public boolean IsGrayIcon() {
        return !isOnline();
    }

    /**
     * A blocked contact shows the blocked icon whatever its presence.
     */
    @Override
    public Bitmap GetRightIcon() {
        Bitmap img = null;
        if (blocked) {
            img = IMIcon.getBlocked();
        } else {
            img = IMIcon.getPrincipalStatus(getPresence());
        }
        return img;
    }

    /**
     * Only the name and nick are lower-cased, so key must already be in lower case to match
     * regardless of case.
     */
    @Override
    public boolean passFilter(String key) {
        return (contactName != null && contactName.toLowerCase().contains(key))
                || (nick != null && nick.toLowerCase().contains(key));
    }
}
