/*
 * Represents one multi-user chat session, keyed by a numeric session id plus a service type, and
 * keeps its member list, display name and message history. Outgoing text, ping and image messages
 * are added to the local history first, registered with MessageRetryProxy, and then sent as
 * packets through NetworkProxy. Member updates from the server are diffed against the local list
 * to produce joined/left system messages. Two separate cache entries are kept: the serialized
 * message history (save / loadLocalHistory) and the session info with members (SaveInfoIntoCache /
 * LoadInfoFromCache).
 */
package fentario.android.IM;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MessageInfor;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.GroupChatImgMessage;
import fentario.android.IM.msg.GroupChatSysMessage;
import fentario.android.IM.msg.GroupChatTextMessage;
import fentario.android.IM.msg.IGroupMessage;
import fentario.android.IM.msg.IResend;
import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.IM.msg.MoChatImageMessage;
import fentario.android.IM.ui.CreateGroupPage;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.history.HistoryProxy;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.GroupChatPayload;
import fentario.android.sys.TSLProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GroupChat extends ChatSession {
    private static final String LOG_TAG = "[GroupChatSession]";
    private static final String INFO_CACHE_KEY = "fentario://groupchat/";
    private static final String SERVICE_TYPE = "svcType";
    private static final String USERS = "users";
    private static Bitmap gDefaultIcon = null;
    /**
     * Starts true, so the first enter() asks the server for the member list; OnUserUpdated clears
     * it on every call, whatever the result.
     */
    public boolean fIsInvalid = true;
    /**
     * A zero session id or service type marks the chat as not ready (see IsReady); clear() sets
     * both back to zero.
     */
    private long fSessionID = 0;
    private int fServiceType = 0;
    /**
     * Guarded by its own monitor rather than by this, since member updates and reads lock only the
     * list.
     */
    private ArrayList<MonetPeer> fUsers = null;
    private String fName = "";
    /**
     * Compared in IsWaiting.
     */
    private String fWaitingMsgId = null;
    /**
     * The incoming list is copied into a new ArrayList, so later diffing and clearing change only
     * this chat's own list and not the caller's.
     */
    public GroupChat(long sessionId, int serviceType,
            java.util.ArrayList<MonetPeer> users) {
        super(buildSid(sessionId, serviceType), (byte) 4);
        fUsers = new ArrayList<MonetPeer>(users);
        fSessionID = sessionId;
        fServiceType = serviceType;
        updateGroupName();
        fLastMsgTimeStamp = Util.getCurtime();
    }

    /**
     * Joins service type and session id with a pipe, e.g. serviceType 3 and sessionId 42 give
     * "3|42".
     */
    public static String buildSid(long sessionId, int serviceType) {
        return Integer.toString(serviceType) + "|" + Long.toString(sessionId);
    }

    /**
     * Builds the name from member display names separated by ", ", e.g. members Ann and Bob give
     * "Ann, Bob"; with one member or none the translated "Empty Chat Group" text is used instead.
     */
    private void updateGroupName() {
        synchronized (fUsers) {
            if (fUsers.size() > 1) {
                StringBuilder sb = new StringBuilder();
                for (final MonetPeer p : fUsers) {
                    sb.append(p.getDisplay());
                    sb.append(", ");
                }
                // Drops the trailing ", " left after the last name.
                if (sb.length() > 2)
                    sb.delete(sb.length() - 2, sb.length());
                fName = sb.toString();
            } else {
                fName = TSLProxy.trans("Empty Chat Group");
            }
        }
    }

    public void ViewProfile() {
    }

    public void end() {
        LeaveSession(fSessionID, fServiceType);
    }

    public void enter() {
        CMDWrapper.executeCmds("mochatroom:EnterSession?sessionId=" + getSId(), null, 4);
        // Member list is fetched only while the chat is still marked invalid, so repeated entries
        // do not resend the request once a user update has arrived.
        if (fIsInvalid) {
            GetUsers();
        }
    }

    @Override
    public void clear(boolean del) {
        synchronized (this) {
            // Must run before the ids are zeroed below, because both IsReady and getCacheKey read
            // fSessionID; the history cache is deleted only when del is set and the chat has real
            // ids.
            if (del && this.IsReady())
                IMCache.gInstance.delCache(getCacheKey(fSessionID));
            super.clear(del);
            fSessionID = 0;
            fServiceType = 0;
            synchronized (fUsers) {
                fUsers.clear();
            }
            fName = "";
        }
    }

    public void save() {
        synchronized (this) {
            // Without real ids there is no cache key, so only the base class state is saved.
            if (!this.IsReady()) {
                super.save();
                return;
            }
            BytesWriter bwt = null;
            try {
                bwt = new BytesWriter();
                // The history JSON is written as a length-prefixed string under key "s" plus the
                // session id, the same key loadLocalHistory reads.
                bwt.writeIntString(toJSON());
                byte[] data = bwt.toByteArray();
                IMCache.gInstance.writeCache(getCacheKey(fSessionID), data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bwt != null)
                    try {
                        bwt.close();
                    } catch (IOException e) {
                    }
            }
            super.save();
        }
    }

    public Bitmap getChatIcon() {
        return GetDefaultGroupChatIcon();
    }

    public Bitmap getContactTypeIcon() {
        return null;
    }

    public String getName() {
        return fName;
    }

    public Bitmap getStatusIcon() {
        return null;
    }

    public void sendImgMsg(String path, boolean fromSd) {
        
        // A placeholder image is shown in the history at once; the real bytes are attached after
        // sending.
        Bitmap bmp = MoChatImageMessage.GetDefWaitingImage();
        GroupChatImgMessage msg = new GroupChatImgMessage(fSessionID, fServiceType, bmp);
        
        // When offline the message is still added, given status 2, and registered for retry below.
        if (false == TCPHandler.isOnline()) {
            msg.SetStatus((byte) 2);
        }
        addMsg(msg, 70, msg.getTime());
        
        // The file is resized and compressed with fixed limits before sending, so the packet, the
        // cache entry and the decoded image all use the same byte array.
        byte[] data = Util.resizeFileBySize2(path, fromSd, 320, 20480, 60);
        
        MessageRetryProxy.regRetryMsg(msg);
        MonetPacket pkt = GroupChatPayload.genSendImage(fSessionID, fServiceType, msg.getMessageString(), data);
        NetworkProxy.i().sendPacket(pkt);
        // The image bytes are cached under the message string, the same identifier the send packet
        // carries.
        IMCache.gInstance.writeCache(msg.getMessageString(), data, 0, data.length);
        msg.SetDataTobeDecoded(data);
        SetHisDirty();
    }

    public void sendPing() {
        GroupChatTextMessage msg = new GroupChatTextMessage(fSessionID, fServiceType, TSLProxy.trans("PING!!!"), 0xffff0000);
        if (false == TCPHandler.isOnline()) {
            msg.SetStatus((byte) 2);
        }
        addMsg(msg, 70, msg.getTime());
        MessageRetryProxy.regRetryMsg(msg);
        MonetPacket pkt = GroupChatPayload.genSendNudge(fSessionID, fServiceType, msg.getMessageString());
        NetworkProxy.i().sendPacket(pkt);
        SetHisDirty();
    }

    public long sendTextMsg(String msg, int flags, int color) {
        GroupChatTextMessage nMsg = new GroupChatTextMessage(fSessionID, fServiceType, msg, color);
        if (false == TCPHandler.isOnline()) {
            nMsg.SetStatus((byte) 2);
        }
        addMsg(nMsg, 70, nMsg.getTime());
        MessageRetryProxy.regRetryMsg(nMsg);
        // With bit 0x01 set the message is added locally and registered for retry but no packet is
        // sent and the history is not marked dirty; the id is returned either way.
        if (1 == (flags & 0x01)) {
            return nMsg.getMsgId();
        } else {
            MonetPacket pkt = GroupChatPayload.genSendText(fSessionID, fServiceType, nMsg.getMessageString(), msg);
            NetworkProxy.i().sendPacket(pkt);
            SetHisDirty();
            return nMsg.getMsgId();
        }
    }

    public void sendTyping(byte step) {
        return;
    }

    protected void updateMenu() {
        menus.clear();
        MoMenuItem temp = new MoMenuItem();
        temp = new MoMenuItem();
        temp.action = "mochatroom:SendPing";
        temp.display = TSLProxy.trans("Ping");
        temp.iconId = R.drawable.nudge;
        menus.add(temp);
        MoMenuItem sendPictureItem = new MoMenuItem();
        sendPictureItem.action = "mochatroom:SendPicture";
        sendPictureItem.display = TSLProxy.trans("Send Picture");
        sendPictureItem.iconId = android.R.drawable.ic_menu_send;
        menus.add(sendPictureItem);
        MoMenuItem inviteItem = new MoMenuItem();
        inviteItem.action = "moim:InviteIntoGroup";
        inviteItem.display = TSLProxy.trans("Invite");
        inviteItem.iconId = android.R.drawable.ic_menu_add;
        menus.add(inviteItem);
        MoMenuItem viewFriendsItem = new MoMenuItem();
        viewFriendsItem.action = "moim:ViewGroupFriends?sessionId=" + fSessionID;
        viewFriendsItem.display = TSLProxy.trans("View Friends");
        viewFriendsItem.iconId = R.drawable.im_contact_show;
        menus.add(viewFriendsItem);
        MoMenuItem exitItem = new MoMenuItem();
        exitItem.action = "im:Exit";
        exitItem.display = TSLProxy.trans("Exit Group");
        exitItem.iconId = android.R.drawable.ic_menu_close_clear_cancel;
        menus.add(exitItem);
    }

    public void click() {
        enter();
    }

    public Bitmap getAdditionalIcon() {
        return null;
    }

    /**
     * Summarises the latest message for a list row: null when there is no message, otherwise a
     * MessageInfor whose type depends on direction and delivery status. For categories other than
     * 1 and 2 the MessageInfor is returned without its type or text set here.
     */
    public MessageInfor getSecondLine() {
        AChatMessage chat = getLastMsg(0);
        if (chat == null) {
            return null;
        } else {
            MessageInfor rs = new MessageInfor();
            int msgType = chat.getCategory();
            if (1 == msgType || 2 == msgType) {
                byte ds = ((IGroupMessage) chat).GetStatus();
                if (chat.isIncoming()) {
                    // Incoming messages get type 1 when their status is 5 and type 2 otherwise.
                    if (ds == 5)
                        rs.type = 1;
                    else
                        rs.type = 2;
                } else {
                    // Outgoing messages get type 3 only for status 1; every other status maps to
                    // 8.
                    switch (ds) {
                    case 1:
                        rs.type = 3;
                        break;
                    default:
                        rs.type = 8;
                        break;
                    }
                }
                if (2 == msgType) {
                    rs.txt = TSLProxy.trans("An image");
                } else {
                    rs.txt = ((GroupChatTextMessage) chat).getMsgText();
                }
            }
            return rs;
        }
    }

    /**
     * Decodes the group icon on first use and reuses the same static Bitmap afterwards; needs
     * StaticReg.appCtx to be set first.
     */
    public static Bitmap GetDefaultGroupChatIcon() {
        if (gDefaultIcon == null)
            gDefaultIcon = BitmapFactory.decodeResource(StaticReg.appCtx.getResources(), R.drawable.group_session);
        return gDefaultIcon;
    }

    /**
     * History cache key, e.g. id 42 gives "s42".
     */
    private static final String getCacheKey(long id) {
        return "s" + Long.toString(id);
    }

    public final static void Invite(long sessionId, int serviceType, ArrayList<Integer> users) {
        MonetPacket pkt = GroupChatPayload.genInviteUsers(sessionId, serviceType, users);
        NetworkProxy.i().sendPacket(pkt);
    }

    public final static void LeaveSession(long sessionId, int serviceType) {
        MonetPacket pkt = GroupChatPayload.genLeaveSession(sessionId, serviceType);
        NetworkProxy.i().sendPacket(pkt);
    }

    /**
     * Produces {"lastMsgTS": ..., "msgs": [...]}, serialising only messages whose needSerialize()
     * is true, while holding the msgs lock so the list cannot change during iteration.
     */
    public final String toJSON() {
        JSONStringer root = new JSONStringer();
        JSONStringer obj;
        try {
            obj = root.object();
            obj.key("lastMsgTS").value(fLastMsgTimeStamp);
            JSONStringer array = obj.key("msgs").array();
            synchronized(msgs){
                for (AChatMessage msg: msgs) {
                    if (msg.needSerialize()) {
                        obj = array.object();
                        msg.toJSON(obj);
                        obj.endObject();
                    }
                }
                
            }
            array.endArray();
            obj.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    /**
     * Reverses toJSON: reads the cached string, rebuilds each message by its "messageType" and
     * adds it to the history. Every failure is caught and printed, so a missing or damaged cache
     * simply leaves the history as it was.
     */
    public final void loadLocalHistory() {
        try {
            byte[] data = IMCache.gInstance.readCacheB(getCacheKey(fSessionID));
            // Fewer than four bytes cannot hold the string's length prefix, so such data is
            // skipped.
            if (data != null && data.length >= 4) {
                BytesReader brd = null;
                String str = null;
                try {
                    brd = new BytesReader(data);
                    str = brd.readString();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    if (brd != null)
                        brd.finish();
                }
                if (str != null) {
                    JSONObject global = new JSONObject(str);
                    JSONArray array = global.getJSONArray("msgs");
                    int cnt = array.length();
                    JSONObject obj = null;
                    AChatMessage msg = null;
                    GroupChatTextMessage _msg = null;
                    GroupChatImgMessage _img = null;
                    int msgType = 0;
                    IResend resend = null;
                    // Types 1, 2 and 4 become text, image and system messages; any other type adds
                    // nothing for that entry.
                    for (int i = 0; i < cnt; i++) {
                        obj = array.getJSONObject(i);
                        msgType = obj.optInt("messageType");
                        if (msgType == 1) {
                            _msg = GroupChatTextMessage.fromJSON(obj);
                            // Outgoing messages whose status is not 1 are registered with the
                            // retry proxy again after a reload.
                            if (false == _msg.isIncoming() && _msg.GetStatus() != 1)
                                resend = _msg;
                            msg = _msg;
                        } else if (msgType == 2) {
                            _img = GroupChatImgMessage.fromJSON(obj);
                            if (false == _img.isIncoming() && _img.GetStatus() != 1)
                                resend = _img;
                            msg = _img;
                        } else if (msgType == 4) {
                            msg = GroupChatSysMessage.FromJson(obj);
                        }

                        if (msg != null)
                            addMsg(msg, 7, msg.getTime());
                        if (resend != null)
                            MessageRetryProxy.regRetryMsg(resend);
                        // Both are reset on each pass, so an entry of an unknown type does not add
                        // or re-register the previous message.
                        msg = null;
                        resend = null;
                    }
                    long _lst = global.optLong("lastMsgTS");
                    // A missing or zero timestamp keeps the value set in the constructor.
                    if (_lst > 0)
                        fLastMsgTimeStamp = _lst;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long GetSessionId() {
        return fSessionID;
    }

    public int GetServiceType() {
        return fServiceType;
    }

    /**
     * An empty or null list means this chat has no members left, so the adapter removes it.
     * Otherwise the lists are diffed; only when that yields text is a system message added, the
     * name rebuilt, the info cache rewritten and listeners notified, and only then is true
     * returned.
     */
    public boolean OnUserUpdated(ArrayList<MonetPeer> users) {
        boolean handled = false;
        if (users == null || users.size() == 0) {
            PrincipalGroupAdapter.I().LeaveGroupSession(this);
        } else {
            String str;
            synchronized (fUsers) {
                str = procUpdateUsers(users, fUsers);
            }
            if (false == StringUtils.isEmpty(str)) {
                updateGroupName();
                GroupChatSysMessage msg = new GroupChatSysMessage(fSessionID, 0, str, Util.getCurtime());
                addMsg(msg, 6, msg.getTime());
                CMDWrapper.updateChat(0x2);
                SaveInfoIntoCache();
                handled = true;
                SetHisDirty();
                PrincipalGroupAdapter.I().PostDataChanged();
            }
        }
        fIsInvalid = false;
        return handled;
    }

    /**
     * Reconciles iLoc in place with the server list iSvr and returns the change text. Each local
     * peer not found by int id is removed and recorded as left; each one found is removed from
     * iSvr, so whatever remains in iSvr is new and appended to iLoc. Example: local [A(1), B(2)],
     * server [B(2), C(3)] leaves local [B, C] and returns "C joined, A left" in the translated
     * forms. Note that iSvr itself is emptied of matches.
     */
    public static String procUpdateUsers(ArrayList<MonetPeer> iSvr, ArrayList<MonetPeer> iLoc) {
        LinkedList<String> enters = new LinkedList<String>();
        LinkedList<String> lefts = new LinkedList<String>();
        for (int l = 0; l < iLoc.size(); l++) {
            final MonetPeer lp = iLoc.get(l);
            MonetPeer sp = null;
            int s = 0;
            for (s = 0; s < iSvr.size(); s++) {
                final MonetPeer _p = iSvr.get(s);
                if (_p.getIntId() == lp.getIntId()) {
                    sp = _p;
                    break;
                }
            }
            if (sp == null) {
                lefts.add(lp.getDisplay());
                iLoc.remove(l);
                // Steps back because removing at l shifts the next peer into position l.
                l--;
            } else {
                iSvr.remove(s);
            }
        }
        if (iSvr.size() > 0) {
            int mySelfID = PrincipalGroupAdapter.I().GetMine().getIntId();
            for (int i = 0; i < iSvr.size(); i++) {
                final MonetPeer p = iSvr.get(i);
                iLoc.add(p);
                int _id = p.getIntId();
                // Peers with id 0 or the user's own id are still added to iLoc but are neither
                // announced nor asked to fetch an avatar.
                if (_id != 0 && _id != mySelfID) {
                    enters.add(p.getDisplay());
                    p.fetchAvatar();
                }
            }
        }
        StringBuilder sb;
        String strEnter = "";
        if (enters.size() > 0) {
            sb = new StringBuilder();
            for (int i = 0; i < enters.size(); i++)
                sb.append(enters.get(i)).append(", ");
            sb.delete(sb.length() - 2, sb.length());
            strEnter = String.format(TSLProxy.trans("%s joined"), sb.toString());
        }
        String strLeave = "";
        if (lefts.size() > 0) {
            sb = new StringBuilder();
            for (int i = 0; i < lefts.size(); i++)
                sb.append(lefts.get(i)).append(", ");
            sb.delete(sb.length() - 2, sb.length());
            strLeave = String.format(TSLProxy.trans("%s left"), sb.toString());
        }
        // A ", " separator is inserted only when both parts are present; with no changes the
        // result is an empty string.
        return new StringBuilder().append(strEnter).append(strEnter.length() > 0 && strLeave.length() > 0 ? ", " : "").append(strLeave).toString();
    }

    /**
     * Linear search by int id under the list lock; returns null when no member matches.
     */
    public MonetPeer GetPeerBy(int id) {
        MonetPeer rValue = null;
        synchronized (fUsers) {
            int c = fUsers.size();
            for (int i = 0; i < c; i++) {
                MonetPeer p = fUsers.get(i);
                if (p.getIntId() == id) {
                    rValue = p;
                    break;
                }
            }
        }
        return rValue;
    }

    /**
     * Appends, without clearing the target list first, every member except id 0 and the user's own
     * id.
     */
    public void GetPeersInto(ArrayList<MonetPeer> list) {
        synchronized (fUsers) {
            int myMonetId = PrincipalGroupAdapter.I().GetMine().getIntId();
            int c = fUsers.size();
            for (int i = 0; i < c; i++) {
                MonetPeer p = fUsers.get(i);
                int _id = p.getIntId();
                if (_id != 0 && _id != myMonetId)
                    list.add(p);
            }
        }
    }

    public boolean IsReady() {
        return fSessionID != 0 && fServiceType != 0;
    }

    /**
     * False whenever no waiting id is set, since the null check comes before equals.
     */
    public boolean IsWaiting(String msgId) {
        return fWaitingMsgId != null && fWaitingMsgId.equals(msgId);
    }

    public void GetUsers() {
        MonetPacket pkt = GroupChatPayload.genGetSessionUsers(fSessionID, fServiceType);
        NetworkProxy.i().sendPacket(pkt);
    }

    public void InviteMore() {
        // When the member count has reached the adapter's limit, a note is shown instead of
        // opening the invite page.
        if (fUsers.size() >= PrincipalGroupAdapter.gMaxGoupMembersCount) {
            CMDWrapper.showNote("We have reached the members quota");
        } else {
            // All current members' ids are passed to the invite page as exclusions, so they cannot
            // be invited twice.
            ArrayList<Integer> excIds = new ArrayList<Integer>();
            synchronized (fUsers) {
                for (final MonetPeer p : fUsers)
                    excIds.add(p.getIntId());
            }
            // The history URL is recorded before the view switch, so the invite page is the
            // current entry when it opens.
            HistoryProxy.i().setCurUrl("moim:InviteIntoGroup", 0, 0);
            CMDWrapper.switchView(new CreateGroupPage(StaticReg.appCtx, "invite", excIds, fSessionID,
                    fServiceType), 2052);
        }
    }

    /**
     * Writes session id, service type, member count and each member in that exact order;
     * LoadInfoFromCache reads the fields back in the same sequence. The key is the info prefix
     * followed by the decimal session id, separate from the history key.
     */
    public void SaveInfoIntoCache() {
        BytesWriter bwt = null;
        try {
            bwt = new BytesWriter();
            bwt.writeLong(fSessionID);
            bwt.writeInt(fServiceType);

            synchronized (fUsers) {
                bwt.writeInt(fUsers.size());
                for (final MonetPeer p : fUsers)
                    p.ToStream(bwt);
            }

            byte[] data = bwt.toByteArray();
            IMCache.gInstance.writeCache(INFO_CACHE_KEY + Long.toString(fSessionID), data, 0, data.length);
            bwt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (bwt != null) {
                try {
                    bwt.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null if the entry is missing or cannot be parsed, since every Throwable is caught.
     * The chat is built from the stored session id, not from the argument, and its members go
     * through the adapter's PreProcessUsers first.
     */
    public static GroupChat LoadInfoFromCache(long sessionId) {
        GroupChat gc = null;
        BytesReader brd = null;
        try {
            byte data[] = IMCache.gInstance.readCacheB(INFO_CACHE_KEY + Long.toString(sessionId));
            brd = new BytesReader(data);
            long sessionID = brd.readLong();
            int serviceType = brd.readInt();
            int count = brd.readInt();
            ArrayList<MonetPeer> list = new ArrayList<MonetPeer>(count);
            for (int i = 0; i < count; i++)
                list.add(MonetPeer.fromByte(brd));

            PrincipalGroupAdapter.I().PreProcessUsers(list);

            gc = new GroupChat(sessionID, serviceType, list);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (brd != null)
                brd.finish();
        }
        return gc;
    }

    @Override
    public void SetBlocked(boolean b) {
    }

    @Override
    public boolean PassFilter(String filter) {
        // Only the name is lower-cased, so the filter text matches only if it is already in lower
        // case.
        return fName.toLowerCase().contains(filter);
    }
}
