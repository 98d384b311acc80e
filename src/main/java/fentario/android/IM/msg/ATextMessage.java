/*
 * Base for text chat messages. Every constructor chains to the four-argument one, which fixes the
 * category to NORMAL_TEXT_MESSAGE and then sets the conversation type, text and color; time
 * defaults to now and color to COLOR_DEFAULT_TEXT. A message counts as valid while its text is
 * non-null, and Clear drops the text after the views.
 */
package fentario.android.IM.msg;

import fentario.android.common.Util;

public abstract class ATextMessage extends AChatMessage {
	protected String txtMsg = null;
	protected int foreColor = COLOR_DEFAULT_TEXT;

	public ATextMessage(int type, String msg,long time, int textColor) {
		super(AChatMessage.NORMAL_TEXT_MESSAGE,time);
		setType(type);
		txtMsg = msg;
		foreColor = textColor;
	}
	public ATextMessage(int type, String msg,int txtColor) {
		this(type,msg,Util.getCurtime(),txtColor);
	}
	public ATextMessage(int type, String msg, long st) {
		this(type, msg,st, COLOR_DEFAULT_TEXT);
	}
	public ATextMessage(int type, String msg) {
		this(type,msg,Util.getCurtime(),COLOR_DEFAULT_TEXT);
	}

	public final void setTextColor(int c){
		foreColor = c;
	}

	public final String getMsgText() {
		return txtMsg;
	}

	public final void setText(String t) {
		txtMsg = t;
	}

	@Override
	public void Clear() {
		super.Clear();
		txtMsg = null;
	}

	public void toHistory() {
	}

	@Override
	public boolean isValid() {
		return txtMsg != null;
	}

}
