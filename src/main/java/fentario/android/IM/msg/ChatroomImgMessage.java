/*
 * Chat-room image message that keeps a single UIChatroomBlock view, built on the first request and
 * reused afterwards.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.ChtRoomPeer;

public class ChatroomImgMessage extends AImageMessage {
	private ChtRoomPeer fr = null;
	private UIChatroomBlock fView = null;

	public ChatroomImgMessage(ChtRoomPeer f, Bitmap img, String url) {
		super(TYPE_CHATROOM, img, url);
		fr = f;
	}

	public ChatroomImgMessage(ChtRoomPeer f, Bitmap img, String url, long t) {
		super(TYPE_CHATROOM, img, url, t);
		fr = f;
	}

	@Override
	public String getSender() {
		return fr.getDisplay();
	}

	@Override
	public UIUnitBlock toView(int fg) {
		// fg only takes effect on the first call; later calls return the cached block unchanged.
		if (fView == null)
			fView = new UIChatroomBlock(this, fg);
		return fView;
	}

	@Override
	public void Clear() {
		if (fView != null) {
			fView.Clear();
			fView = null;
		}
		super.Clear();
	}

	@Override
	public void clearViews() {
		if (fView != null) {
			fView.Clear();
			fView = null;
		}
	}

	@Override
	public boolean isValid() {
		// An incoming message also needs a sender peer, while an outgoing one only needs the
		// bitmap.
		return super.isValid() && (isIncoming() ? fr != null : true);
	}

	@Override
	public void UpdateImage(Bitmap b) {
		bmp = b;
		// Creates the view with fg 0 if the image arrives before any view was requested.
		if (fView == null)
			fView = new UIChatroomBlock(this, 0);
		fView.updateImage(b);
	}

}
