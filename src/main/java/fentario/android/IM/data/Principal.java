/*
 * Principal is the shared base of contact list entries, holding presence, type, category, the
 * blocked state and an on-screen bit that subclasses read and write. Subclasses supply display
 * text, icons, session lookup and click handling; the helpers here derive online state, busy or
 * away state and presence text from the presence byte.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;

import fentario.android.IM.ChatSession;
import fentario.android.sys.TSLProxy;

public abstract class Principal implements IGroupChild {
	public static final byte UNSPECIFIED = 0;
	public static final byte FOR_ACCOUNT = 1;

	public static final byte PRESENCE_OFFLINE = 0;
	/**
	 * Invisible has the same value as offline, so presence alone cannot tell them apart;
	 * getPresenceText relies on a separate flag bit for that.
	 */
	public static final byte PRESENCE_INVISIBLE = 0;	
	public static final byte PRESENCE_AVAILABLE = 1;
	public static final byte PRESENCE_AWAY = 2;
	public static final byte PRESENCE_BUSY = 3;
	
	public static final byte CAT_UNSPECIFIED = 0;
	public static final byte CAT_MONET_PEER = 1;
	public static final byte CAT_PUBLIC_IM = 2;
	public static final byte CAT_CHAT_ROOM = 3;
	public static final byte CAT_GROUP_CHAT = 4;
	public static final byte CAT_ADDRESS_BOOK_FRIEND = 5;
	
	public static final byte MSN = 1;
	public static final byte GTALK = 2;
	public static final byte YAHOO = 3;
	public static final byte ICQ = 4;
	public static final byte AOL = 5;
	public static final byte ICHAT = 6;
	public static final byte JABBER = 7;
	public static final byte MOCHAT = 8;
	public static final byte QQ = 9;
	public static final byte FACEBOOK = 10;
	public static final byte SKYPE = 11;
	
	/**
	 * Bit in flag; toScreen and leaveScreen set and clear only this bit.
	 */
	private static int IN_SCREEN = 0x01;
	private static int OFF_SCREEN = 0;
	
	protected int flag = OFF_SCREEN;
	protected byte presence = 0;
	protected byte type = 0;
	protected byte category = 0;
	protected boolean blocked = false;
	
	// API
	public abstract void clear();
	public abstract void click();
	public abstract Bitmap getAvatar();
	public abstract String getDisplay();
	public abstract String getLastMessage();
	public abstract String getTagline();
	public abstract Bitmap getTypeIcon();	
	public abstract MessageInfor getLastShowing();
	public abstract boolean hasMessage();
	public abstract boolean inChat();
	public abstract boolean passFilter(String key);
	public abstract void longClick(Context context);
	public abstract void changeStatus(byte status);
	public abstract ChatSession getSession();	
	public abstract String getPrimaryKey();
	public abstract void update(Principal p);

	public final boolean isBlocked() {
		return blocked;
	}
	
	public final void setBlocked(boolean f) {
		blocked = f;
		// Posts a change notice on every call, even when the value does not change.
		PrincipalGroupAdapter.I().PostDataChanged();
	}
	
	public boolean hasUnreadMessage() {
		ChatSession s = getSession();
		// False when there is no session.
		return s == null ? false : s.hasNewMsg();
	}
	
	// APIs
	
	public final byte getPresence() {
		return presence;
	}
	
	public final boolean inSpecialPresence() {
		return presence == PRESENCE_BUSY || presence == PRESENCE_AWAY;
	}
	
	public final boolean isOnline() {
		// Any presence other than 0 counts as online, including away and busy.
		return presence != PRESENCE_OFFLINE;
	}
	
	public final void setPresence(byte p) {
		presence = p;
	}
	
	public final void setCategory(byte c) {
		category = c;
	}
	
	public final byte getType() {
		return type;
	}
	
	public final byte getCategory() {
		return category;
	}
	
	public final boolean inScreen() {
		return (IN_SCREEN == (flag & IN_SCREEN));
	}
	
	public final void toScreen() {
		flag |= IN_SCREEN;
	}
	
	public final void leaveScreen() {
		flag &= ~IN_SCREEN;
	}
	
	/**
	 * The parameter flag hides the field flag; its bit 0 turns presence 0 into "Invisible".
	 * Presence values outside 0 to 3 return null.
	 */
	public final String getPresenceText(byte flag) {
		String msg = null;		
		switch (presence) {
			case PRESENCE_OFFLINE :
				if (1 == (flag & 1))
					msg = TSLProxy.trans("Invisible");
				else
					msg = TSLProxy.trans("Offline");
				break;
			case PRESENCE_AVAILABLE :
				msg = TSLProxy.trans("Online");
				break;
			case PRESENCE_AWAY :
				msg = TSLProxy.trans("Away");
				break;
			case PRESENCE_BUSY :
				msg = TSLProxy.trans("Busy");
				break;
		}
		return msg;
	}
	
    @Override
    public byte GetChildType() {
        return 0;
    }

    @Override
    public Bitmap GetRightIcon() {
        // Subclasses that do not override this show their type icon on the right.
        return getTypeIcon();
    }
    
    @Override
    public Bitmap getAdditionalIcon() {
        return null;
    }
}
