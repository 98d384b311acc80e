/*
 * Runs a one-to-one chat session between the local user and a single peer. The send methods share
 * one sequence: build a message, mark it outgoing, set deliver status 6 when TCPHandler reports
 * offline, add it to the session, register it with MessageRetryProxy, send a packet through
 * NetworkProxy and mark history dirty. History is stored as JSON in IMCache under a key derived
 * from the peer id. save writes toJSON there, and loadLocalHistory parses it back and re-registers
 * pending outgoing messages for retry. clear sets peer and mine to null, and only the methods that
 * check peer for null remain usable afterwards.
 */
package fentario.android.IM;

import android.graphics.Bitmap;
import android.graphics.Color;

import fentario.android.IM.data.IMCache;
import fentario.android.IM.data.MessageInfor;
import fentario.android.IM.data.MonetPeer;
import fentario.android.IM.msg.AChatMessage;
import fentario.android.IM.msg.IMoChatMessage;
import fentario.android.IM.msg.IResend;
import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.IM.msg.MoChatImageMessage;
import fentario.android.IM.msg.MoChatStickerMsg;
import fentario.android.IM.msg.MoChatTextMessage;
import fentario.android.IM.msg.MoChatTransferMessage;
import fentario.android.R;
import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.OptionFlag;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;
import fentario.android.payload.PrivateChatPayload;
import fentario.android.sys.PhraseProxy;
import fentario.android.sys.TSLProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PrivateChat extends ChatSession {
	/**
	 * The remote user. It sets the session key and is sent as the recipient id in every outgoing
	 * packet.
	 */
	private MonetPeer peer = null;
	/**
	 * The local user. It is set as the sender on new messages and is serialized as "fr".
	 */
	private MonetPeer mine = null;
	
	/**
	 * Session type 2 is keyed by the peer's primary key.
	 */
	public PrivateChat(MonetPeer p, MonetPeer m) {
		super(p.getPrimaryKey(), (byte) 2);
		peer = p;
		mine = m;
	}
	
	public int getId() {
		return peer.getIntId();
	}

	/**
	 * Asks the server to clear the chat history with this peer. After clear, peer is null and
	 * nothing is sent.
	 */
	public void end() {
		if(peer != null) {
			MonetPacket pkt = PrivateChatPayload.genClearChatHistory(
					peer.getIntId());
			NetworkProxy.i().sendPacket(pkt);
		}
	}
	public void enter() {
		
	}
	public String getName() {
		return peer.getDisplay();
	}
	/**
	 * The waiting placeholder is shown, and the message is registered for retry, before the file
	 * is resized and sent. The resized bytes are also cached under the message id string and given
	 * to the message to decode.
	 */
	public void sendImgMsg(String fileName, boolean hasHeader) {
		Bitmap bmp = MoChatImageMessage.GetDefWaitingImage();
		MoChatImageMessage msg = new MoChatImageMessage(mine, peer, bmp, null);
		msg.setOutgoing(true);
		if (!TCPHandler.isOnline()){
			msg.setDeliverStatus((byte) 6, false);
		}
		// Outgoing messages are added with 70, while history loaded from cache uses 7.
		addMsg(msg, 70, msg.getTime()); 
		byte[] data = Util.resizeFileBySize2(fileName, hasHeader, 320, 
				20480, 60);
		MessageRetryProxy.regRetryMsg(msg);
		MonetPacket pkt = PrivateChatPayload.genSendImg(msg.getMsgId(), peer.getIntId(), data);
		NetworkProxy.i().sendPacket(pkt);
		
		IMCache.gInstance.writeCache(Long.toString(msg.getMsgId()), data, 0, data.length);
		msg.SetDataTobeDecoded(data);
		
		SetHisDirty();
	}
	/**
	 * Bit 0x20 of mode sets flag 1 on both the message and the packet. If bit 1 is set, the
	 * message is still added and registered for retry, but no packet is sent and history is not
	 * marked dirty. For example, mode 0x21 gives flag 1 and no send. The message id is returned to
	 * the caller.
	 */
	public long sendTextMsg(String txt, int mode, int color) {
		MoChatTextMessage msg = new MoChatTextMessage(mine, peer, txt, color);
		long _msgId = msg.getMsgId();
		msg.setOutgoing(true);
		msg.setFlag(0x20 == (mode & 0x20) ? 1 : 0);
		if (!TCPHandler.isOnline()){
			msg.setDeliverStatus((byte) 6, false);
		}
		addMsg(msg, 70, msg.getTime()); 

		MessageRetryProxy.regRetryMsg(msg);
		if (1 != (mode & 1)) {
			MonetPacket pkt = PrivateChatPayload.genSendText(_msgId, peer.getIntId(), txt, 
					(0x20 == (mode & 0x20)) ? 1 : 0);
			NetworkProxy.i().sendPacket(pkt);
			SetHisDirty();
		}
		return _msgId;
	}
	
	/**
	 * Adds a red, translated "PING!!!" text locally but sends a ping packet, not a text packet.
	 */
	final public void sendPing() {
		MoChatTextMessage msg = new MoChatTextMessage(mine, peer, TSLProxy.trans("PING!!!"), Color.RED);
		msg.setOutgoing(true);
		if (!TCPHandler.isOnline()){
			msg.setDeliverStatus((byte) 6, false);
		}
		addMsg(msg, 70, msg.getTime()); 

		MessageRetryProxy.regRetryMsg(msg);

		MonetPacket pkt = PrivateChatPayload.genPing(msg.getMsgId(), peer.getIntId());
		NetworkProxy.i().sendPacket(pkt);
		SetHisDirty();
	}
	
	/**
	 * Status 1 is sent only when toSend() allows it, while other statuses skip that gate. All
	 * statuses still need a session id and an online connection. For example, status 0 while
	 * online with a session id is always sent.
	 */
	public void sendTyping(byte status) {
		if((status != 1) || toSend())
		{
			if(null != getSId() && TCPHandler.isOnline()) {
				MonetPacket pkt = PrivateChatPayload.genSendTyping(peer.getIntId(), status);
				NetworkProxy.i().sendPacket(pkt);
			}
		}
	}
	
	/**
	 * Unlike the other send methods, this sets status 5 when online. The peers are set through
	 * setPeers because the constructor does not take them.
	 */
	public void SendSticker(Bitmap placeHolder, String imageUrl, String viewActionUrl) {
		MoChatStickerMsg msg = new MoChatStickerMsg(placeHolder, imageUrl, viewActionUrl);
		msg.setOutgoing(true);
		msg.setPeers(mine, peer); 
		
		if (!TCPHandler.isOnline()){
			msg.setDeliverStatus((byte) 6, false);
		} else {
			msg.setDeliverStatus((byte) 5, false);
		}
		addMsg(msg, 70, msg.getTime()); 
		
		MessageRetryProxy.regRetryMsg(msg);
		MonetPacket pkt = PrivateChatPayload.genSendSticker(msg.getMsgId(), peer.getIntId(),
				imageUrl, viewActionUrl);
		NetworkProxy.i().sendPacket(pkt);
		SetHisDirty();
	}
	
	/**
	 * This locks the same monitor as save, so a save cannot run midway. Once peer is null, save
	 * only calls super.save and the cache key can no longer be built.
	 */
	public void clear(boolean deleteFile) {
		synchronized(this) {
			if (deleteFile)
				IMCache.gInstance.delCache(getCacheKey(peer.getIntId()));
			super.clear(deleteFile);
			peer = null;
			mine = null;
			fIsHisDirty = false;
		}
	}
	
	public final boolean supportNewSendFile() {
		return peer.supportNewTransfer(); 
	}
	
	/**
	 * Rebuilds menus from scratch. Optional items (ping, VoIP, phrases, picture, file, stickers)
	 * are added according to peer capabilities and option flags. They are followed, in fixed
	 * order, by History, View Profile, Block or Unblock, Delete and End Chat.
	 */
	private final void initMenu() {
		menus.clear(); 
		if (peer.supportSendNudge()) {
			MoMenuItem i = new MoMenuItem();
			i.action = "mochatroom:SendPing";
			i.display = TSLProxy.trans("Ping");
			i.iconId = R.drawable.nudge;
			menus.add(i);
		}
		if (OptionFlag.IsVOIPEnabled()) {
			MoMenuItem i = new MoMenuItem(); 
			i.action = "im:voip";
			i.display = TSLProxy.trans("VoIP Call");
			i.iconId = R.drawable.menu_default;
			menus.add(i);
		}
		if (PhraseProxy.hasPhrase()) {
			MoMenuItem i = new MoMenuItem();
			i.action = "im:Shortcut";
			i.display = TSLProxy.trans("Common Phrases");
			menus.add(i);			
		}
		if (peer.supportSendPicture()) {
			MoMenuItem i = new MoMenuItem();
			i.action = "mochatroom:SendPicture";
			i.display = TSLProxy.trans("Send Picture");
			i.iconId = android.R.drawable.ic_menu_send;
			menus.add(i);
		}

		if (supportNewSendFile()) {
			MoMenuItem i = new MoMenuItem(); 
			i.action = "im:SendFile";
			i.display = TSLProxy.trans("Send File"); 
			i.iconId = android.R.drawable.ic_menu_send;
			menus.add(i);
		}
		if (OptionFlag.IsStickersMenuEnabled()) {
			MoMenuItem i = new MoMenuItem();
			i.action = "mochat:SendSticker";
			i.display = TSLProxy.trans("Stickers");
			i.iconId = android.R.drawable.ic_menu_send;
			menus.add(i);
		}
		MoMenuItem i = new MoMenuItem(); 
		i.action = "moim:ShowHistory"; 
		i.display = TSLProxy.trans("History"); 
		i.iconId = R.drawable.broadcast;
		menus.add(i);

		MoMenuItem profileItem = new MoMenuItem();
		profileItem.action = "moim:ViewProfile";
		profileItem.display = TSLProxy.trans("View Profile");
		profileItem.iconId = android.R.drawable.ic_menu_view;
		menus.add(profileItem);

		MoMenuItem blockItem = new MoMenuItem();
		// Shows the opposite of the current block state, so a blocked peer gets Unblock.
		if (peer.isBlocked()) {
			blockItem.action = "CP:UNBLOCK_MOCHAT";
			blockItem.display = TSLProxy.trans("Unblock");
			blockItem.iconId = R.drawable.im_contact_show;
		} else {
			blockItem.action = "CP:BLOCK_MOCHAT";
			blockItem.display = TSLProxy.trans("Block");
			blockItem.iconId = R.drawable.im_contact_hide;
		}
		menus.add(blockItem);

		MoMenuItem deleteItem = new MoMenuItem();
		deleteItem.action = "CP:DELETE_MOCHAT";
		deleteItem.display = TSLProxy.trans("Delete");
		deleteItem.iconId = android.R.drawable.ic_menu_delete;
		menus.add(deleteItem);

		MoMenuItem endChatItem = new MoMenuItem(); 
		endChatItem.action = "im:Exit"; 
		endChatItem.display = TSLProxy.trans("End Chat"); 
		endChatItem.iconId = android.R.drawable.ic_menu_close_clear_cancel;
		menus.add(endChatItem);
	}
	/**
	 * The always-online option forces state 1 whatever the peer's presence is.
	 */
	public Bitmap getStatusIcon()
	{
		if(OptionFlag.IsMochatAlwaysOnline()){
			return IMIcon.getPrincipalStatus((byte) 1);
		}
		Bitmap rs = IMIcon.getPrincipalStatus(peer.getPresence()); 
		return rs; 
	}
	
	public Bitmap getContactTypeIcon() {
		return peer.getTypeIcon();
	}
	
	public Bitmap GetRightIcon() {
		return peer.GetRightIcon();
	}
	
	public Bitmap getChatIcon()
	{
		return peer.getAvatar();
	}
	
	/**
	 * For example, id 42 gives "s42". hasLocalHistory, loadLocalHistory, save and clear all use
	 * this key.
	 */
	private static final String getCacheKey(int id) {
		return "s" + String.valueOf(id);
	}
	public static final boolean hasLocalHistory(int id) {
		return IMCache.gInstance.hasCache(getCacheKey(id));
	}
	/**
	 * Expects a UTF-8 JSON object with a "msgs" array and an optional "lastMsgTS", as written by
	 * toJSON. Entries that parse to null are skipped. Any exception stops the load, but messages
	 * already added stay, and it is only printed.
	 */
	public final void loadLocalHistory() {
		try {
			byte[] data = IMCache.gInstance.readCacheB(getCacheKey(peer.getIntId()));
			if (data != null) {
				String str = new String(data, "UTF-8");
				JSONObject global = new JSONObject(str);

				JSONArray array = global.getJSONArray("msgs");
				int cnt = array.length();
				for (int i = 0; i < cnt; i++) {
					AChatMessage msg = AChatMessage.parseJSON(array.getJSONObject(i));

					if (msg != null) {
						msg.setPeers(mine, peer);
						addMsg(msg, 7, msg.getTime());
						if(msg instanceof IMoChatMessage){
							if ((msg instanceof IResend) && !msg.isIncoming()) {
								IMoChatMessage tmp = (IMoChatMessage)msg;
								byte s = tmp.getDeliverStatus();
								// outgoing messages still in transit or pending are retried
								if (s == 5 || s == 6) {
									MessageRetryProxy.regRetryMsg((IResend)msg);
								}
							}
						}
					}
				}

				// optLong returns 0 when the key is missing, so the timestamp is replaced only by
				// a positive stored value.
				long _lastMsgTS = global.optLong("lastMsgTS");
				if (_lastMsgTS > 0)
					fLastMsgTimeStamp = _lastMsgTS;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * When peer is null, as after clear, only super.save runs. A failed cache write is printed,
	 * and super.save still runs.
	 */
	final public void save() {
		synchronized(this) {
			if (peer == null)
				super.save();
			else {
				try {
					byte[] data = toJSON().getBytes("UTF-8");
					IMCache.gInstance.writeCache(getCacheKey(peer.getIntId()), data, 0, data.length);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				super.save();
			}
		}
	}
	/**
	 * Writes session type, session id, both user ids as strings, lastMsgTS, and each message whose
	 * needSerialize is true. The message list is locked while it is iterated. A JSONException is
	 * only printed.
	 */
	public final String toJSON() {
		JSONStringer root = new JSONStringer();

		try {
			JSONStringer obj = root.object();
			obj.key("type").value(sessionType);
			obj.key("seId").value(getSId());
			obj.key("fr").value(Integer.toString(mine.getIntId()));
			obj.key("to").value(Integer.toString(peer.getIntId()));
			obj.key("lastMsgTS").value(fLastMsgTimeStamp);
			JSONStringer array = obj.key("msgs").array();

			synchronized (msgs) {
				for (AChatMessage msg : msgs) {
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
	public void ViewProfile() {
		if (peer != null)
			CMDWrapper.executeCmds("moapp:mochat:ViewFriendHomepage?userId=" + peer.getIntId(), null, 0);
	}
	
	protected void updateMenu() {
		initMenu();
	}
	
	/**
	 * Category 3 marks a transfer message, so the cast happens only after that check. It returns
	 * the first message whose task id matches, or null.
	 */
	public MoChatTransferMessage FindTransferMsgByTaskID(long id) {
		MoChatTransferMessage msg = null;
		synchronized(msgs) {
			for (AChatMessage _m : msgs) {
				if (3 == _m.getCategory() && ((MoChatTransferMessage)_m).getTaskID() == id) {
					msg = (MoChatTransferMessage)_m;
					break;
				}
			}
		}
		return msg;
	}
	public MessageInfor getSecondLine(){
		return peer != null ? peer.getLastShowing() : null;
	}
	
	public void click() {
		if (peer != null)
			peer.click();
	}
	
	public MonetPeer GetRecipientPeer(){
		return peer;
	}
	public Bitmap getAdditionalIcon() {
		return peer.getAdditionalIcon();
	}
	/**
	 * A cleared session (peer null) counts as online, and the always-online option overrides the
	 * peer's own state.
	 */
	public boolean IsRecpOnline(){
		return (peer != null) ? (OptionFlag.IsMochatAlwaysOnline() ? true : peer.isOnline())  : true;
	}
	public void SetBlocked(boolean b){
		if(peer != null)
			peer.setBlocked(b);
	}
	
	public boolean PassFilter(String filterStr) {
		return peer != null ? peer.passFilter(filterStr) : false;
	}
	/**
	 * Returns 0 once the session has been cleared.
	 */
	public long  GetLastLoginTime(){
		return peer == null ? 0 : peer.GetLastLoginTime();
	}
}
