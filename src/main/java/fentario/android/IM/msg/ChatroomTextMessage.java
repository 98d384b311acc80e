/*
 * Chat-room text message tied to the ChtRoomPeer that sent it; each constructor forwards to the
 * matching ATextMessage constructor with TYPE_CHATROOM.
 */
package fentario.android.IM.msg;

import fentario.android.IM.ChtRoomPeer;

public class ChatroomTextMessage extends ATextMessage {
	private ChtRoomPeer sender = null;

	public ChatroomTextMessage(ChtRoomPeer f, String msg) {
		super(TYPE_CHATROOM, msg);
		sender = f;
	}

	public ChatroomTextMessage(ChtRoomPeer f, String msg,int txtColor) {
		super(TYPE_CHATROOM, msg, txtColor);
		sender = f;
	}

	public ChatroomTextMessage(ChtRoomPeer f, String msg, long st) {
		super(TYPE_CHATROOM, msg, st);
		sender = f;
	}

	public ChatroomTextMessage(ChtRoomPeer f, String msg,long time, int textColor){
		super(TYPE_CHATROOM, msg, time, textColor);
		sender = f;
	}

	@Override
	public String getSender() {
		return sender.getDisplay();
	}

	@Override
	public UIUnitBlock toView(int fg) {
		// No view is cached, so each call builds a new block and clearViews is empty.
		return new UIChatroomBlock(this, fg);
	}

	@Override
	public void clearViews() {
	}

	@Override
	public boolean isValid() {
		// The text must be present, and an incoming message must also have a sender peer.
		return super.isValid() && (isIncoming()?sender!=null:true);
	}
}
