/*
 * Runs a chat-room session on top of ChatSession. It keeps the room id, service id, an entered bit
 * and the peer list, and it turns user actions into ChatRoomPayload packets sent through
 * NetworkProxy. Joins and leaves are posted as local system messages, and the peer list page is
 * refreshed when it is the current view. fetchPeer records a request id that waitPeer later
 * matches against replies. After clear(true or false) the peer list is null, so the peer methods
 * can no longer be used.
 */
package fentario.android.IM;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

import fentario.android.IM.data.MessageInfor;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.IM.msg.AImageMessage;
import fentario.android.IM.msg.ChatroomImgMessage;
import fentario.android.IM.msg.ChatroomSystemMessage;
import fentario.android.IM.msg.ChatroomTextMessage;
import fentario.android.common.Util;
import fentario.android.framework.MoViewRoot;
import fentario.android.menu.MoMenuItem;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.ChatRoomPayload;
import fentario.android.sys.MessageId;
import fentario.android.sys.PhraseProxy;
import fentario.android.sys.TSLProxy;

public class ChatRoom extends ChatSession {
	/**
	 * Mode bits for addPeer: with SHOW_CONTACT_MSG set, a join message is posted.
	 */
	public static final int NOSHOW_CONTACT_MSG = 0;
	public static final int SHOW_CONTACT_MSG = 1 << 0;
	
	/**
	 * Bit within flag; it shares the value 1 with SHOW_CONTACT_MSG but is kept in a separate
	 * field.
	 */
	public static final int ENTERED = 1 << 0;
	private int roomId = 0;
	private String roomName = null;
	private int flag = 0;
	/**
	 * Holds the id of the latest fetchPeer request and stays 0 until the first fetch.
	 */
	private long waitPeerMsgId = 0;
	private int svcId = -1;
	private ArrayList<ChtRoomPeer> peers = new ArrayList<ChtRoomPeer>();
	public ChatRoom(int rId, String room, int svType) {
		super(Integer.toString(rId), (byte) 1);
		roomId = rId;
		svcId = svType;
		roomName = room;
		initMenu();
	}
	/**
	 * Only a reply carrying the most recent fetchPeer id matches; replies to earlier fetches do
	 * not.
	 */
	public boolean waitPeer(long msgId) {
		return waitPeerMsgId == msgId;
	}
	/**
	 * Replaces the whole peer list. Old peers are cleared, each new peer is added without a join
	 * message, and a single "User list" system message is posted. The caller's list is emptied
	 * afterwards.
	 */
	public void addPeers(ArrayList<ChtRoomPeer> add) {
		StringBuffer usr = new StringBuffer(TSLProxy.trans("User list: "));
		ChtRoomPeer p = null;
		for (Iterator<ChtRoomPeer> iter = peers.iterator(); iter.hasNext(); ) {
			p = iter.next();
			p.clear();
		}
		peers.clear();
		for (Iterator<ChtRoomPeer> iter = add.iterator(); iter.hasNext(); ) {
			// A name repeated inside add makes addPeer call rmPeer, which posts a leave message
			// before the peer is added again.
			p = iter.next(); addPeer(p, NOSHOW_CONTACT_MSG);
			usr.append(p.getDisplay()).append(", ");
		}
		add.clear();
		usr.delete(usr.length() - 2, usr.length() - 1);
		ChatroomSystemMessage msg = new ChatroomSystemMessage(usr.toString(), 0xFF009900);
		addMsg(msg);
	}
	
	public void setSvcId(int newId) {
		svcId = newId;
	}
	
	public boolean isEntered() {
		return (flag & ENTERED) == ENTERED;
	}
	public void setEntered(boolean entered) {
		if (entered) {
			flag |= ENTERED;
		} else {
			flag &= ~ENTERED;
		}
	}
	/**
	 * Rebuilds the menu from scratch: "Common Phrases" is added only when phrases exist, and "End
	 * Chat" is always added last. Declared final so the constructor call cannot dispatch to an
	 * override.
	 */
	public final void initMenu() {
		if (menus.size() > 0) {
			for (Iterator<MoMenuItem> iter = menus.iterator(); iter.hasNext(); ) {
				iter.next().clear();
			}
			menus.clear();
		}
		MoMenuItem item = null;
		if (PhraseProxy.hasPhrase()) {
			item = new MoMenuItem();
			item.action = "im:Shortcut";
			item.display = TSLProxy.trans("Common Phrases");
			menus.add(item);
		}
		
		item = new MoMenuItem();
		item.action = "im:Exit";
		item.iconId = android.R.drawable.ic_menu_close_clear_cancel;
		item.display =TSLProxy.trans("End Chat");
		menus.add(item);
	}
	public int getId() {
		return roomId;
	}
	
	@Override
	public String getName() {
		return roomName;
	}
	public ArrayList<ChtRoomPeer> getPeers() {
		return peers;
	}
	@Override
	public void sendImgMsg(String filename, boolean localFile) {
		byte[] img = Util.resizeFileBySize2(filename, localFile, 320, 20480, 60);
		
		// The placeholder is added before sending, and the bytes are attached after the packet
		// goes out.
		ChatroomImgMessage msg = new ChatroomImgMessage(null, AImageMessage.GetDefWaitingImage(), null);
		msg.setOutgoing(true);
		addMsg(msg, 70, msg.getTime());
		
		MonetPacket pkt = ChatRoomPayload.genSendImg(roomId, svcId, img);
        NetworkProxy.i().sendPacket(pkt);
        msg.SetDataTobeDecoded(img);
	}
	@Override
	public void sendTyping(byte state) {
		//NOP
		//chatRoomTyping not implemented.
	}
	@Override
	public void sendPing() {
		//NOP
	}	
	@Override
	public long sendTextMsg(String txt, int addMsgRandId, int stayColor) {
		ChatroomTextMessage msg = new ChatroomTextMessage(null, txt, stayColor);
		msg.setOutgoing(true);
		addMsg(msg, 4929, msg.getTime());
		// lowest mode bit set: only add the message locally, don't send it
		if (1 == (addMsgRandId & 1)) {
			return msg.getMsgId();
		} else {
			MonetPacket pkt = ChatRoomPayload.genSendText(roomId, svcId, txt);
	        NetworkProxy.i().sendPacket(pkt);
	        return msg.getMsgId();
		}
	}
	/**
	 * Peers are unique by name: a peer with the same name is removed through rmPeer, which posts a
	 * leave message, and the new one is appended at the end. The peer list view is then refreshed
	 * if it is showing.
	 */
	public void addPeer(ChtRoomPeer peer, int modeFlag) {
		ChtRoomPeer exist = this.getPeerById(peer.name);
		if (null == exist) {
			peers.add(peer);
		} else {
			rmPeer(peer.name);
			peers.add(peer);
		}
		if (SHOW_CONTACT_MSG == (modeFlag & SHOW_CONTACT_MSG)) {
			ChatroomSystemMessage msg = new ChatroomSystemMessage(String.format(TSLProxy.trans("%s joins this chat room."), peer.getDisplay()), 0xFF009900);
			addMsg(msg, 2, msg.getTime());
		}
		// Only the low byte is compared, so a flag of 0x10C also counts as 12.
		if (12 ==  (MoViewRoot.i().getPageFlag() & 0xff)) {//peer list page
            ListView list = (ListView) MoViewRoot.i().getCurrentView();
            BaseAdapter adpt = (BaseAdapter) list.getAdapter();
            adpt.notifyDataSetChanged();
        }
	}
	/**
	 * An unknown id does nothing and posts no message.
	 */
	public void rmPeer(String id) {
		ChtRoomPeer peer = this.getPeerById(id);
		if (null != peer) {
			peers.remove(peer);
			ChatroomSystemMessage msg = new ChatroomSystemMessage(String.format(TSLProxy.trans("%s leaves this chat room."), peer.getDisplay()), 0xFF009900);
			addMsg(msg, 2, msg.getTime());
			if (12 ==  (MoViewRoot.i().getPageFlag() & 0xff)) {//peer list page
	            ListView list = (ListView) MoViewRoot.i().getCurrentView();
	            BaseAdapter adpt = (BaseAdapter) list.getAdapter();
	            adpt.notifyDataSetChanged();
	        }
		}
	}
	/**
	 * Linear scan that returns the first peer whose name matches, or null.
	 */
	public ChtRoomPeer getPeerById(String id) {
		ChtRoomPeer peer = null;
		for (Iterator<ChtRoomPeer> iter = peers.iterator(); iter.hasNext(); ) {
			peer = iter.next();
			if (Util.stringEqual(id, peer.name)) {
				return peer;
			}
		}
		return null;
	}
	public void fetchPeer() {
		// The id is stored before sending so the reply can be recognised by waitPeer.
		waitPeerMsgId = MessageId.getNextLId();
		MonetPacket pkt = ChatRoomPayload.genFetchPeer(Long.toString(waitPeerMsgId), roomId, svcId);
        NetworkProxy.i().sendPacket(pkt);
	}
	public void fetchMenu() {
		MonetPacket pkt = ChatRoomPayload.genFetchMenu(MessageId.getNextSId(), roomId, svcId);
        NetworkProxy.i().sendPacket(pkt);
	}
	@Override
	public void end() {
		PrincipalGroupAdapter.I().rmChatRoom(roomId);
		flag &= ~ENTERED;
		MonetPacket pkt = ChatRoomPayload.genLeave(roomId, svcId);
		NetworkProxy.i().sendPacket(pkt);
	}
	@Override
	public void enter() {//when start, enter the chat room.
		// Only setEntered sets the bit, so each call made before that sends another enter packet.
		if ((flag & ENTERED) != ENTERED) {
			MonetPacket pkt = ChatRoomPayload.genEnter(roomId, svcId, null);
			NetworkProxy.i().sendPacket(pkt);
		}
	}
	/**
	 * clears the session, then releases the room name and all peers
	 * @param toLine
	 */
	@Override
	public void clear(boolean toLine) {
		super.clear(toLine);
		roomName= null;
		ChtRoomPeer peer = null;
		for (Iterator iter = peers.iterator(); iter.hasNext(); ) {
			peer = (ChtRoomPeer) iter.next();
			peer.clear();
		}
		peers.clear();
		// Nulling the list makes getPeers return null, and addPeer, rmPeer and getPeerById fail
		// after clear.
		peers = null;
	}
	@Override
	protected void updateMenu() {
		
		
	}
	@Override
	public MessageInfor getSecondLine() {
		return null;
	}
	@Override
	public Bitmap getStatusIcon() {
		return null;
	}
	@Override
	public Bitmap getContactTypeIcon() {
		return IMIcon.getAccIcon((byte) 3, (byte) 8, (byte) 1);
	}
	@Override
	public Bitmap getChatIcon() {
		return IMIcon.getChatroomIcon();
	}
	@Override
	public void click() {
		//not implemented.
	}
	@Override
	public Bitmap getAdditionalIcon() {
		return null;
	}
	@Override
	public void SetBlocked(boolean newblockstatus) {
	}
	@Override
	public boolean PassFilter(String str) {
		// No filter string ever selects a chat room.
		return false;
	}
	@Override
	public void ViewProfile() {	
	}
}
