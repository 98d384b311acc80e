/*
 * A clickable row placed under an account that logs it in, hides it or logs it out, depending on
 * the action it was built with. It holds the account only through a weak reference, so every
 * method first checks the reference and does nothing, or shows an empty label, once the account
 * has been collected. The row's label and loading spinner follow the account's live status.
 */
package fentario.android.IM.data;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import fentario.android.sys.TSLProxy;

public class AccountAction extends IMPrincipal {
	public static final byte ACTION_LOGIN = 1;
	public static final byte ACTION_HIDE = 2;
	public static final byte ACTION_LOGOUT = 3;
	private byte fAction = ACTION_LOGIN;
	/**
	 * Weak, so these rows do not keep the account alive; get() may return null at any time.
	 */
	private WeakReference<AccountPrincipal> fAccount = null;

	public AccountAction(AccountPrincipal acc, byte action) {
		// Each row takes a fresh child ID from the group adapter, and its uid is that number as
		// text.
		this.fChildID = PrincipalGroupAdapter.GetNextID();
		this.fAccount = new WeakReference<AccountPrincipal>(acc);
		this.fAction = action;
		uId = Integer.toString(fChildID);
		// Packs the action code into the inherited field bits from bit 16 up, e.g. ACTION_LOGOUT
		// (3) sets 0x30000.
		fileds |= (fAction << 16);
	}

	@Override
	public byte GetChildType() {
		return 2;
	}

	// ================ Begin Draw IGroupChild Interface===========
	@Override
	public void click() {
		AccountPrincipal act = fAccount.get();
		if (act != null) {
			if (ACTION_LOGIN == fAction) {
				byte s = act.getStatus();
				// Skips logging in again while the account is online or a login is already
				// pending.
				if (s != AccountPrincipal.STAUS_ONLINE && s != AccountPrincipal.STAUS_LOGIN_INPROGRESS) {
					act.login();
				}
			} else if (ACTION_LOGOUT == fAction) {

				// Logging out also drops every contact of the account before the account list is
				// refreshed.
				act.logout(AccountPrincipal.REMOVE_ALL_PRINCIPAL);
				IMAccountAdapter.i().PostDataChanged();
			} else if (ACTION_HIDE == fAction) {
				PrincipalGroupAdapter.UpdateSIG(act, false);
			}
		}
	}

	@Override
	public String getDisplay() {
		if (fAction == ACTION_LOGIN) {
			AccountPrincipal acc = fAccount.get();
			if (acc != null) {
				byte s = acc.getStatus();
				// Status 0 (offline) and 5 (dropped line) show a plain Login prompt; any other
				// status shows the account's status text, e.g. "Login in progress".
				if (s == 0 || s == 5) {
					return TSLProxy.trans("Login");
				}

				return acc.getStatusText();
			}
		} else if (fAction == ACTION_HIDE) {
			return TSLProxy.trans("Hide");
		} else if (fAction == ACTION_LOGOUT) {
			return TSLProxy.trans("Logout");
		}
		// Reached when the account has been collected or the action code is unknown.
		return "";
	}

	@Override
	public MessageInfor getLastShowing() {
		return null;
	}

	@Override
	public Bitmap getAvatar() {
		return null;
	}

	@Override
	public Bitmap GetRightIcon() {
		return null;
	}

	@Override
	public boolean IsGrayIcon() {
		return false;
	}

	@Override
	public MessageInfor getSecondLine() {
		return null;
	}

	/**
	 * Shows a spinner only on the login row, and only while the account's login is in progress.
	 */
	public boolean IsShowLoading() {
		boolean rs = false;
		if (fAction == ACTION_LOGIN) {
			AccountPrincipal act = fAccount.get();
			if (act != null && act.getStatus() == AccountPrincipal.STAUS_LOGIN_INPROGRESS)
				rs = true;
		}
		return rs;
	}

	// ================ End Draw IGroupChild Interface===========

}
