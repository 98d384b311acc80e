/*
 * Keeps one IM account's status and its contacts, and builds the rows shown under the account's
 * header. contacts holds every contact. fShownItems holds the visible subset followed by
 * AccountAction rows, and fOnLines holds the online count shown in the header. All three are
 * changed while holding the lock on contacts. login, logout, setStatus and the contact methods
 * update status and these lists, ask the group and account adapters to redraw, and send packets
 * built by IMPayload through NetworkProxy. Accounts of type 8 never get action rows.
 */
package fentario.android.IM.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import fentario.android.IM.ChatSession;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.BytesWriter;
import fentario.android.common.ParseException;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;
import fentario.android.constant.UIC;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.IMPayload;
import fentario.android.sys.TSLProxy;

/**
 * Account Principal, including two functions: 1. maintain an account and
 * related information. 2. act as the container of all its contacts
 */
public class AccountPrincipal extends IMPrincipal implements IGroupHeader {
	private static final String LOG_TAG = "[Account Principal]";
	public static final byte STAUS_OFFLINE = 0;
	public static final byte STAUS_ONLINE = 1;
	public static final byte STAUS_LOGIN_INPROGRESS = 2;
	public static final byte STAUS_LOGIN_FAILED = 3;
	public static final byte STATUS_DROPPINGLINE = 4;
	public static final byte STATUS_DROPPEDLINE = 5;
	protected byte status = STAUS_OFFLINE;
	private byte fLastPresence = STAUS_OFFLINE;
	protected IMPrincipalSort fIMPrincipalSorter = new IMPrincipalSort();
	// flags for toBytes, login and logout
	public static final int NO_FIELD = 0x01 << (0);
	public static final int ADD_PIC = 0x01 << (1);
	public static final int DONOT_SEND_PACKET = 0x01 << (1);
	public static final int ADD_STATUS = 0x01 << (2);
	public static final int FORCE_LOGIN = 0x01 << (0);
	public static final int IS_DROPPEDLINE = 0x01 << (2);

	/**
	 * 0x06 is ADD_PIC | ADD_STATUS when passed to toBytes.
	 */
	public static final int NORMAL_LOGIN_FLAGS = 0x06;
	protected int fGroupID = -1;
	private boolean fIsExpanded = false;
	private AccountAction fActLogin = null;
	private AccountAction fActLogout = null;
	private AccountAction fActHide = null;
	/**
	 * Visible contacts, then the action rows at the tail; adapters index it through getChildAt.
	 */
	protected ArrayList<IMPrincipal> fShownItems = new ArrayList<IMPrincipal>();
	private boolean fShowOfflineContacts = false;
	public String fLastLoginErr = "";

	/**
	 * In logout this is bit 0, the same bit as FORCE_LOGIN.
	 */
	public static final int REMOVE_ALL_PRINCIPAL = 0x01;
	private int fOnLines = 0;
	private ArrayList<IMPrincipal> contacts = new ArrayList<IMPrincipal>();

	protected AccountPrincipal() {

	}

	public final byte GetLastPresence() {
		return fLastPresence;
	}

	public final byte getStatus() {
		return status;
	}

	/**
	 * Removes AccountAction rows from the end of fShownItems, stopping at the first other item,
	 * then appends the given actions, so action rows only stay correct while they sit at the tail.
	 * Any removal or any non-empty array triggers a redraw, even when notify is false.
	 */
	private void removeAndAddActions(AccountAction[] actions, boolean notify) {
		boolean rs = false;
		synchronized (contacts) {
			int cnt = fShownItems.size();
			for (int i = cnt - 1; i > -1; i--) {
				if (fShownItems.get(i) instanceof AccountAction) {
					fShownItems.remove(i);
					rs |= true;
				} else
					break;
			}
			rs |= actions.length > 0;
			for (int i = 0; i < actions.length; i++) {
				fShownItems.add(actions[i]);
			}
		}
		if (notify || rs) {
			PrincipalGroupAdapter.I().PostDataChanged();
			IMAccountAdapter.i().PostDataChanged();
		}
	}

	public final void setStatus(byte s) {

		status = s;
		ensureActionBtns(true);
	}

	/**
	 * Chooses the action rows from status: online or dropping gets Logout; login in progress gets
	 * Login and Logout; any other status gets Login and Hide.
	 */
	private void ensureActionBtns(boolean notify) {
		if (type != 8) {
			byte s = getStatus();
			AccountAction[] acts = null;
			if (s == AccountPrincipal.STAUS_ONLINE || s == AccountPrincipal.STATUS_DROPPINGLINE) {
				acts = new AccountAction[] { fActLogout };
				removeAndAddActions(acts, notify);
			} else if (s == AccountPrincipal.STAUS_LOGIN_INPROGRESS) {

				acts = new AccountAction[] { this.fActLogin, this.fActLogout };
				removeAndAddActions(acts, notify);
			} else {
				if (contacts.size() == 0) {
					acts = new AccountAction[] { this.fActLogin, this.fActHide };
					removeAndAddActions(acts, notify);
				} else {
					acts = new AccountAction[] { this.fActLogin, this.fActHide };
					removeAndAddActions(acts, notify);
				}
			}
		}
	}

	public static AccountPrincipal fromByte(BytesReader b) throws ParseException {
		AccountPrincipal rs = new AccountPrincipal();
		rs.presence = STAUS_OFFLINE;
		rs.parse(b);
		// The group ID and the action rows come after parse because both depend on the parsed
		// type.
		rs.fGroupID = PrincipalGroupAdapter.GetNextAccountID(rs.type);
		if (rs.type != 8) {
			rs.fActLogin = new AccountAction(rs, AccountAction.ACTION_LOGIN);
			rs.fActHide = new AccountAction(rs, AccountAction.ACTION_HIDE);
			rs.fActLogout = new AccountAction(rs, AccountAction.ACTION_LOGOUT);
			rs.removeAndAddActions(new AccountAction[] { rs.fActLogin, rs.fActHide }, false);
		}
		rs.fShowOfflineContacts = PrincipalGroupAdapter.IsShowOfflineContacts(rs.getUID());
		return rs;
	}

	public final void login() {
		login(0);

	}

	public void login(int flags) {

		// FORCE_LOGIN sends a login even while online or already logging in.
		if ((FORCE_LOGIN == (flags & FORCE_LOGIN)) || (AccountPrincipal.STAUS_ONLINE != status && AccountPrincipal.STAUS_LOGIN_INPROGRESS != status)) {
			// Status is set before the packet is built, so the action rows and genLogin both see
			// the pending state.
			status = AccountPrincipal.STAUS_LOGIN_INPROGRESS;
			if (type != 8) {
				removeAndAddActions(new AccountAction[] { this.fActLogin, this.fActLogout }, true);
			} else {
				PrincipalGroupAdapter.I().PostDataChanged();
			}
			MonetPacket pkt = IMPayload.genLogin(this);
			NetworkProxy.i().sendPacket(pkt);
		}
	}

	public void logout(int flags) {
		byte os = status;
		// Marks the account as dropped only when IS_DROPPEDLINE is set and it was not already
		// offline, keeping the presence to restore later.
		if ((IS_DROPPEDLINE == (flags & IS_DROPPEDLINE)) && (os != AccountPrincipal.STAUS_OFFLINE)) {
			this.status = AccountPrincipal.STATUS_DROPPEDLINE;
			fLastPresence = presence;
		} else {
			this.status = AccountPrincipal.STAUS_OFFLINE;
		}
		if (REMOVE_ALL_PRINCIPAL == (flags & REMOVE_ALL_PRINCIPAL)) {
			if (this.IsShownInGroup()) {
				PrincipalGroupAdapter.I().RemoveAllContactsIn(this);
			} else {
				PrincipalGroupAdapter.I().RemoveAccount(this, true);
			}
		} else {
			// Without REMOVE_ALL_PRINCIPAL, contacts are kept but set to presence 0 and the online
			// count is reset.
			synchronized (contacts) {
				for (IMPrincipal p : contacts) {
					p.setPresence((byte) 0);
				}
				fOnLines = 0;
				if (!fShowOfflineContacts) {
					// This also clears the action rows, which removeAndAddActions below adds
					// again.
					fShownItems.clear();
				}
			}
			if (type == 8) {
				PrincipalGroupAdapter.I().PostDataChanged();
			} else {
				removeAndAddActions(new AccountAction[] { this.fActLogin, this.fActHide }, true);
			}
		}
		// No logout packet goes out if the line was already dropping or dropped, or if
		// DONOT_SEND_PACKET is set. For example, logout(6) from online marks the account as
		// dropped and sends nothing.
		if (os != AccountPrincipal.STATUS_DROPPEDLINE && os != AccountPrincipal.STATUS_DROPPINGLINE && DONOT_SEND_PACKET != (flags & DONOT_SEND_PACKET)) {
			MonetPacket pkt = IMPayload.genLogout(this);
			NetworkProxy.i().sendPacket(pkt);

		}
	}

	public final void setDropplingLine() {
		// An offline account stays offline rather than being marked as dropping.
		if (this.status != AccountPrincipal.STAUS_OFFLINE) {
			this.status = AccountPrincipal.STATUS_DROPPINGLINE;
			fLastPresence = this.presence;
		}
		return;
	}

	// ================Begin Draw IMPrincipal Interface ==============//
	@Override
	public ChatSession getSession() {
		return null;
	}

	// ================End Draw IMPrincipal Interface==============//

	// ================ Begin As a Contacts Manager ================///
	/**
	 * @return true if a contact with the same uid already existed and was updated
	 **/
	protected boolean addPrincipal(IMPrincipal ct, String filter) {
		boolean rs = false;
		IMPrincipal item = getPrincipal(ct.getUID());
		boolean hasKeyword = (filter != null && filter.length() > 0) ? true : false;
		if (item != null) {
			rs = true;
			item.update(ct);
			// For a known contact with offline contacts hidden, it is shown only when online and
			// matching the filter; otherwise it is removed. When offline contacts are shown, its
			// visibility is left as it is.
			synchronized (contacts) {
				if (!this.fShowOfflineContacts) {
					if (item.isOnline() && (!hasKeyword || item.passFilter(filter))) {
						if (!fShownItems.contains(item)) {
							fShownItems.add(item);
							Collections.sort(fShownItems, fIMPrincipalSorter);
						}
					} else {
						fShownItems.remove(item);
					}
				}
				updateOnlines(filter);
			}
		} else {
			synchronized (contacts) {
				contacts.add(ct);
				// A new contact is shown regardless of the filter.
				if (fShowOfflineContacts || ct.isOnline()) {
					fShownItems.add(ct);
					Collections.sort(fShownItems, fIMPrincipalSorter);
				}
				if (ct.isOnline()) {
					this.fOnLines++;
				}
			}
		}
		return rs;
	}

	protected void rebuildShownList(String keyword) {
		fShowOfflineContacts = PrincipalGroupAdapter.IsShowOfflineContacts(getUID());
		boolean hasKey = (keyword != null && keyword.length() > 0) ? true : false;
		synchronized (contacts) {
			fShownItems.clear();
			if (this.fShowOfflineContacts) {
				int cnt = contacts.size();
				int onlines = 0;
				for (int i = 0; i < cnt; i++) {
					IMPrincipal p = contacts.get(i);
					if (!hasKey || p.passFilter(keyword)) {
						fShownItems.add(p);
						if (p.isOnline())
							onlines++;
					}
				}
				this.fOnLines = onlines;

			} else {
				int cnt = contacts.size();
				for (int i = 0; i < cnt; i++) {
					IMPrincipal p = contacts.get(i);
					if (p.isOnline() && (!hasKey || p.passFilter(keyword))) {
						fShownItems.add(p);
					}
				}
				// With offline contacts hidden, every shown item is online, so the shown count is
				// the online count.
				this.fOnLines = fShownItems.size();
			}
			Collections.sort(fShownItems, fIMPrincipalSorter);
			// Action rows are appended after sorting so they end up at the tail.
			ensureActionBtns(false);
		}
	}

	protected IGroupChild getChildAt(int position) {
		synchronized (contacts) {
			// Positions include the trailing action rows; an index out of range throws.
			IGroupChild rValue = fShownItems.get(position);
			return rValue;
		}
	}

	protected int GetContactsCount() {
		synchronized (contacts) {
			return fShownItems.size();
		}
	}

	protected IMPrincipal getPrincipal(String uid) {
		IMPrincipal rs = null;
		synchronized (contacts) {
			for (IMPrincipal p : contacts) {
				if (Util.stringEqual(uid, p.getUID())) {
					rs = p;
					break;
				}
			}
		}
		return rs;
	}

	protected void removePrincipal(IMPrincipal ea) {
		synchronized (contacts) {
			contacts.remove(ea);
			// The online count drops only if the contact was shown and online.
			if (fShownItems.remove(ea)) {
				if (ea.isOnline())
					fOnLines--;
			}
		}
		// The delete packet is sent by contact name even when the contact was not in the list.
		MonetPacket pkt = IMPayload.genDelContactPacket(this, ea.getName());
		NetworkProxy.i().sendPacket(pkt);
	}

	protected void removeAllPrincipals() {
		synchronized (contacts) {
			contacts.clear();
			fShownItems.clear();
			fOnLines = 0;
			ensureActionBtns(false);
		}

	}

	// ================ End As a Contacts Manager ================///

	// ================ Begin As a Marshalable Object==============//
	public final byte fieldCnt() {
		// 1 for the status field, plus 1 each for nick and prtMsg; e.g. a nick with no prtMsg
		// gives 2.
		byte rs = 1;
		if (nick != null) {
			rs = 2;
		}
		if (prtMsg != null) {
			rs = (byte) (rs + 1);
		}
		return rs;
	}

	// Marshalable Interface
	public byte[] toBytes(int flags, int aw, int ah) {
		// Layout: type byte, name, field count, then each field as tag, length or string, value.
		// Status is tag 3 with length 1, nick is tag 4, prtMsg is tag 2, and width and height are
		// tags 26 and 27 with length 2. With flags 0x06, a nick and no prtMsg, the count is 2 + 2
		// = 4.
		BytesWriter bw = new BytesWriter();
		try {
			bw.writeByte(type);
			bw.writeVarChar(contactName);
			byte fields = 0;
			if (ADD_PIC == (flags & ADD_PIC)) {
				fields = 2;
			}
			boolean ps = false;
			if (ADD_STATUS == (flags & ADD_STATUS)) {
				ps = true;
			}
			if (NO_FIELD == (flags & NO_FIELD)) {
				if (ps) {
					fields++;
				}
			} else {
				fields += fieldCnt();
			}
			bw.writeByte(fields);
			if (NO_FIELD == (flags & NO_FIELD)) {
				if (ps) {
					bw.writeByte(3);
					bw.writeByte(1);
					// With ADD_STATUS, the status byte comes from attribute bit 0x80 (0 if set, 1
					// if not) instead of the current status.
					if (0x80 == (attrs & 0x80)) {
						bw.writeByte(0);
					} else {
						bw.writeByte(1);
					}
				}
			} else {
				bw.writeByte(3);
				bw.writeByte(1);
				if (ps) {
					if (0x80 == (attrs & 0x80)) {
						bw.writeByte(0);
					} else {
						bw.writeByte(1);
					}
				} else {
					bw.writeByte(this.status);
				}
				if (this.nick != null) {
					bw.writeByte(4);
					bw.writeVarChar(nick);
				}
				if (this.prtMsg != null) {
					bw.writeByte(2);
					bw.writeVarChar(prtMsg);
				}
			}
			if (ADD_PIC == (flags & ADD_PIC)) {
				bw.writeByte(26);
				bw.writeByte(2);
				bw.writeShort(aw);
				bw.writeByte(27);
				bw.writeByte(2);
				bw.writeShort(ah);
			}
			return bw.toByteArray();
		} catch (IOException e) {
			MoLog.e(LOG_TAG, "IOException in to bytes", e);
			// Returns null on a write failure, so callers must handle a missing payload.
			return null;
		}
	}

	public byte[] toBytes(int flags) {
		int w = 0;
		int h = 0;
		if (ADD_PIC == (flags & ADD_PIC)) {
			w = UIC.getBigAvatarWidth();
			// Height also uses the avatar width, so the requested picture is square.
			h = UIC.getBigAvatarWidth();
		}
		return toBytes(flags, w, h);
	}

	// ================ End As a Marshalable Object==================//

	@Override
	public void clear() {
		synchronized (contacts) {
			contacts.clear();
			fShownItems.clear();
			fOnLines = 0;
		}
		PrincipalGroupAdapter.I().PostDataChanged();
	}

	public void getOnline() {
		MonetPacket pkt = IMPayload.genGetOnline(this);
		NetworkProxy.i().sendPacket(pkt);
	}

	public void getOffline() {
		MonetPacket pkt = IMPayload.genGetOffline(this);
		NetworkProxy.i().sendPacket(pkt);
	}

	public final String getStatusText() {
		String msg = null;
		// Any status outside 0 to 5 leaves msg null.
		switch (this.status) {
		case AccountPrincipal.STAUS_OFFLINE:
		case AccountPrincipal.STATUS_DROPPEDLINE:
			msg = TSLProxy.trans("Offline");
			break;
		case AccountPrincipal.STAUS_LOGIN_INPROGRESS:
			msg = TSLProxy.trans("Login in progress");
			break;
		case AccountPrincipal.STAUS_ONLINE:
		case AccountPrincipal.STATUS_DROPPINGLINE:
			msg = TSLProxy.trans("Online");
			break;
		case AccountPrincipal.STAUS_LOGIN_FAILED:
			if (StringUtils.isEmpty(fLastLoginErr)) {
				msg = TSLProxy.trans("Login failed");
			} else {
				msg = fLastLoginErr;
			}
			break;
		}
		return msg;
	}

	protected void GetPrincipalsInto(ArrayList<Principal> list, String keyword, boolean onlineOnly) {
		synchronized (contacts) {
			int cnt = contacts.size();
			// Any non-null keyword, even an empty one, goes through passFilter. Only contacts are
			// scanned, never the action rows.
			boolean hasKey = keyword != null;
			for (int i = 0; i < cnt; i++) {
				Principal p = contacts.get(i);
				if (onlineOnly && !p.isOnline())
					continue;
				if (hasKey && !p.passFilter(keyword)) {
					continue;
				}
				list.add(p);
			}
		}
	}

	@Override
	public void click() {
		CMDWrapper.executeCmds("moim:SetAccount?accountId=" + uId, null, 4);

	}

	@Override
	public void longClick(Context ctx) {

		return;

	}

	public final void setAccName(String name) {
		this.nick = name;
		// Setting a name also replaces the uid, which the click command and the group adapter
		// lookups use.
		this.contactName = name;
		this.uId = this.contactName;
	}

	// ================ Begin Draw IGroupHeader Interface ================
	public boolean IsShownInGroup() {
		return PrincipalGroupAdapter.IsShownInGroup(getUID());
	}

	public boolean IsShowOfflineContacts() {
		return this.fShowOfflineContacts;
	}

	@Override
	public int GetGID() {
		return fGroupID;
	}

	@Override
	public byte GetGroupType() {
		return 4;
	}

	@Override
	public Bitmap GetTypeIcon() {
		return this.getTypeIcon();
	}

	@Override
	public boolean IsGrayTypeIcon() {
		byte s = this.getStatus();
		if (s == AccountPrincipal.STAUS_ONLINE || s == AccountPrincipal.STATUS_DROPPINGLINE)
			return false;
		return true;
	}

	@Override
	public String GetDisplay() {
		byte s = this.getStatus();
		// The online count is appended only while fully online, e.g. "name (3)".
		if (s == AccountPrincipal.STAUS_ONLINE && s != AccountPrincipal.STATUS_DROPPINGLINE) {
			return this.getDisplay() + " (" + this.fOnLines + ")";
		}
		return this.getDisplay();
	}

	@Override
	public Drawable GetIndExpanded() {
		return StaticReg.appCtx.getResources().getDrawable(R.drawable.triangledown);
	}

	@Override
	public Drawable GetIndCollapsed() {
		return StaticReg.appCtx.getResources().getDrawable(R.drawable.triangleright);
	}

	@Override
	public void onStateChanged(boolean expanded) {
		fIsExpanded = expanded;
	}

	@Override
	public boolean GetIsExpanded() {
		return fIsExpanded;
	}

	@Override
	public boolean IsGrayIcon() {
		byte s = getStatus();
		if (s == AccountPrincipal.STAUS_ONLINE || s == AccountPrincipal.STATUS_DROPPINGLINE)
			return false;
		return true;
	}

	/**
	 * The caller must hold the lock on contacts; this counts online contacts that match the
	 * keyword.
	 */
	private void updateOnlines(String keyword) {
		boolean hasKey = (keyword != null && keyword.length() > 0) ? true : false;
		int cnt = contacts.size();
		int onlines = 0;
		for (int i = 0; i < cnt; i++) {
			IMPrincipal p = contacts.get(i);
			if (p.isOnline() && (!hasKey || p.passFilter(keyword))) {
				onlines++;
			}
		}
		fOnLines = onlines;
	}
	// ================ End Draw IGroupHeader Interface ================

}
