/*
 * Holds a single static bit set of feature switches and exposes one boolean getter per bit. Load
 * reads the set from the option_flag string resource, while setFlags overwrites it directly. Until
 * either runs, every getter reports false, and whichever call runs last wins.
 */
package fentario.android.config;

import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.common.Util;
import fentario.android.sys.SystemProxy;

public class OptionFlag {

	/**
	 * Feature bits use 0x01 through 0x8000 plus DEBUG_ENABLED at 0x40000000; a new flag needs a
	 * bit not used here, or two getters would react to the same value.
	 */
	public static final int HIDE_LOGIN_ERROR = 0x01;
	public static final int HIDE_MOCHAT_INVISIBLE = 0x02;
	public static final int CHECK_IMSI = 0x04;
	public static final int SHOW_LOGO_IN_FIRST_LOADING = 0x08;
	public static final int RTL_IN_NATIVE_TABS = 0x10;

	public static final int C2DM_ENABLED = 0x20;
	public static final int VOIP_CALL_ENABLED = 0x40;
	public static final int GROUP_CHAT_ENABLED = 0x80;
	public static final int CONTACTS_CHANGED_DETECTION = 0x100;
	public static final int MOCHAT_ALWAYS_ONLINE = 0x200;
	public static final int ENABLE_NATIVE_SETTINGS = 0x400;
	public static final int ENABLE_SETTING_AUTOLOGIN = 0x800;

	public static final int SUPPORT_NEW_SMILEYS = 0x1000;
	public static final int NO_NATIVE_PROMPT = 0x2000;
	public static final int ENABLE_STICKERS_MENU = 0x4000;
	public static final int ENABLE_STICKERS_BUTTON = 0x8000;

	/**
	 * Bit 30 stays clear of the sign bit, so a set holding only this flag is the positive value
	 * 1073741824.
	 */
	public static final int DEBUG_ENABLED = 0x40000000;

	/**
	 * Every feature starts off until Load or setFlags runs, because the value is 0.
	 */
	private static int gFlags = 0;

	public static final boolean isHideLoginError() {
		// Each getter is true only when its own bit is set. For example, gFlags 0x30 turns on
		// RTL_IN_NATIVE_TABS (0x10) and C2DM_ENABLED (0x20) and nothing else.
		return HIDE_LOGIN_ERROR == (gFlags & HIDE_LOGIN_ERROR);
	}

	public static final boolean isHideMochatInvisible() {
		return HIDE_MOCHAT_INVISIBLE == (gFlags & HIDE_MOCHAT_INVISIBLE);
	}

	public static final boolean checkIMSI() {
		return CHECK_IMSI == (gFlags & CHECK_IMSI);
	}

	public static final boolean showLogoIn1stLoadingWeb() {
		return SHOW_LOGO_IN_FIRST_LOADING == (gFlags & SHOW_LOGO_IN_FIRST_LOADING);
	}

	public static final boolean layoutRTLinNativeTabs() {
		return RTL_IN_NATIVE_TABS == (gFlags & RTL_IN_NATIVE_TABS);
	}

	/**
	 * Replaces the whole set rather than adding bits, so setFlags(0x80) after setFlags(0x40)
	 * leaves only group chat on.
	 */
	public static final void setFlags(int v) {
		gFlags = v;
	}

	public static final boolean IsC2DMEnabled() {
		// Needs both the bit and SystemProxy.SDK_INT of at least 8: with gFlags 0x20 on SDK 7 this
		// returns false.
		return (C2DM_ENABLED == (gFlags & C2DM_ENABLED) && SystemProxy.SDK_INT >= 8);
	}

	public static final boolean IsVOIPEnabled() {
		return (VOIP_CALL_ENABLED == (gFlags & VOIP_CALL_ENABLED));
	}

	public static final boolean IsGroupChatEnabled() {
		return (GROUP_CHAT_ENABLED == (gFlags & GROUP_CHAT_ENABLED));
	}

	public static final boolean IsContactsChangedDetectionEnabled() {
		return CONTACTS_CHANGED_DETECTION == (gFlags & CONTACTS_CHANGED_DETECTION);
	}

	public static final boolean IsMochatAlwaysOnline() {
		return MOCHAT_ALWAYS_ONLINE == (gFlags & MOCHAT_ALWAYS_ONLINE);
	}

	public static final boolean IsLocalSettingsEnabled() {
		return ENABLE_NATIVE_SETTINGS == (gFlags & ENABLE_NATIVE_SETTINGS);
	}

	public static final boolean IsSettingAutologinEnabled() {
		return ENABLE_SETTING_AUTOLOGIN == (gFlags & ENABLE_SETTING_AUTOLOGIN);
	}

	public static final boolean SupportNewSmileys() {
		return SUPPORT_NEW_SMILEYS == (gFlags & SUPPORT_NEW_SMILEYS);
	}

	public static final boolean IsNoNativePrompt() {
		return NO_NATIVE_PROMPT == (gFlags & NO_NATIVE_PROMPT);
	}

	public static final boolean IsStickersMenuEnabled() {
		return ENABLE_STICKERS_MENU == (gFlags & ENABLE_STICKERS_MENU);
	}

	public static final boolean IsStickersButtonEnabled() {
		return ENABLE_STICKERS_BUTTON == (gFlags & ENABLE_STICKERS_BUTTON);
	}

	public static final boolean IsDebugEnabled() {
		return DEBUG_ENABLED == (gFlags & DEBUG_ENABLED);
	}

	/**
	 * The flags come from the string resource option_flag. If parsing throws, gFlags keeps its
	 * previous value.
	 */
	public static final void Load() {
		// getString sits outside the try, so a missing option_flag resource reaches the caller as
		// Resources.NotFoundException instead of being ignored.
		String tmp = StaticReg.appCtx.getString(R.string.option_flag);
		try {
			int f = Util.partInt(tmp);
			setFlags(f);
		} catch (Exception e) {

		}
	}

}
