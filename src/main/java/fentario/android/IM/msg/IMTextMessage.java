/*
 * A text message between two IMPrincipal parties; its sender name and avatar come straight from
 * the sending party.
 */
package fentario.android.IM.msg;

import android.graphics.Bitmap;

import fentario.android.IM.data.IMPrincipal;

public class IMTextMessage extends ATextMessage {
	public static final int NEED_UPDATE_TEXT = 0x01;
	protected IMPrincipal fr = null;
	protected IMPrincipal to = null;
	
	private int flags = 0;

	/**
	 * fr must be non-null before getSender or getSenderAvator is called, because both dereference
	 * it.
	 */
	public IMTextMessage(IMPrincipal fr, IMPrincipal to, String txt) {
		super(512, txt);
		this.fr = fr;
		this.to = to;
	}

	public IMTextMessage(IMPrincipal fr, IMPrincipal to, String txt, int textColor) {
		super(512, txt, textColor);
		this.fr = fr;
		this.to = to;
	}

	public IMTextMessage(IMPrincipal fr, IMPrincipal to, String txt, long time) {
		super(512, txt, time);
		this.fr = fr;
		this.to = to;
	}
	
	public IMTextMessage(IMPrincipal fr, IMPrincipal to, String txt, long time, int textColor) {
		super(512, txt, time, textColor);
		this.fr = fr;
		this.to = to;
	}

	public Bitmap getSenderAvator() {
		return fr.getAvatar();
	}

	public String getSender() {
		return fr.getDisplay();
	}

	/**
	 * Builds a fresh block on every call and keeps no reference to it, so clearViews has nothing
	 * to release.
	 */
	public UIUnitBlock toView(int fg) {
		return new UIPublicIMBlock(this, fg);
	}

	public void clearViews() {
	}
	
	/**
	 * Replaces all flags rather than adding to them, so setFlag(0) clears NEED_UPDATE_TEXT.
	 */
	public final void setFlag(int newFlags) {
		this.flags = newFlags;
	}

	/**
	 * Tests only bit 0x01: flags 0x03 gives true and 0x02 gives false.
	 */
	public boolean needUpdate() {
		return (NEED_UPDATE_TEXT == (flags&NEED_UPDATE_TEXT));
	}
}
