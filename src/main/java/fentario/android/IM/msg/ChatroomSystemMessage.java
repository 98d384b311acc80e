/*
 * System notice in a chat room. It has category SYSTEM_MESSAGE, is always marked incoming, reports
 * the translated word System as its sender, and is valid while its text is non-null.
 */
package fentario.android.IM.msg;

import fentario.android.common.Util;
import fentario.android.sys.TSLProxy;

public class ChatroomSystemMessage extends AChatMessage {
	protected String systext = null;
	protected int foreColor = COLOR_DEFAULT_SYSTEM;
	
	public ChatroomSystemMessage(String msg, long t, int txtColor) {
		super(SYSTEM_MESSAGE, t);
		setOutgoing(false);
		systext = msg;
		foreColor = txtColor;
	}
	
	public ChatroomSystemMessage(String msg, long t) {
		this(msg,t, AChatMessage.COLOR_DEFAULT_SYSTEM);
	}

	public ChatroomSystemMessage(String msg) {
		this(msg, Util.getCurtime(), AChatMessage.COLOR_DEFAULT_SYSTEM);
	}

	public ChatroomSystemMessage(String msg, int txtColor) {
		this(msg, Util.getCurtime(), txtColor);
	}

	@Override
	public UIUnitBlock toView(int fg) {
		// A new block is built on every call and nothing is cached, which is why clearViews has
		// nothing to release.
		return new UIChatroomBlock(this, fg);
	}

	@Override
	public void clearViews() {
	}

	@Override
	public void Clear() {
		super.Clear();
		systext = null;
	}
	
	@Override
	public String getSender() {
		return TSLProxy.trans("System");
	}

	@Override
	public boolean isValid() {
		return systext != null;
	}
	
	public String GetMsgText(){
		return systext;
	}
}
