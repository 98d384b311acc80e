/*
 * Builds the app's fixed option menus as lists of MoMenuItem, each with a translated label, an
 * action string and an icon resource id. Each list is built on the first call to its getter, and
 * the same list object is returned from then on, so any change a caller makes to it is seen by
 * every later caller. OptionFlag and TSLProxy are read only during that first build, so later flag
 * or language changes do not alter a list already built.
 */
package fentario.android.menu;

import java.util.ArrayList;

import fentario.android.R;
import fentario.android.config.OptionFlag;
import fentario.android.sys.TSLProxy;

public final class MenuProxy {
	/**
	 * Icon that every new MoMenuItem starts with until another id is assigned.
	 */
	public static final int DEFAULT_ICON = R.drawable.menu_default;
	// framework drawable resource ids
	public static final int ADD_ICON = 17301555;
	public static final int SEARCH_ICON = 17301583;
	public static final int VIEW_ICON = 17301591;
	public static final int EDIT_ICON = 17301566;
	public static final int SEND_ICON = 17301584;
	public static final int DELETE_ICON = 17301564;
	public static final int SETTING_ICON = 17301577;
	public static final int QUIT_ICON = 17301560;
	public static final int LOGOUT_ICON = 17301570;

	public static final int HOME_ICON = R.drawable.home;
	public static final int REFRESH_ICON = R.drawable.refresh;

	//moapp resource icon
	public static final int SWTICH_CHAT_ICON = R.drawable.im_chats;
	public static final int MANAGE_ACCOUNT = R.drawable.im_mgr_account;
	public static final int SEND_NUDGE_ICON = R.drawable.nudge;
	public static final int BROADCAST_ICON = R.drawable.broadcast;
	public static final int SHOW_OFFLINE_CONTACT_ICON = R.drawable.im_contact_show;
	public static final int HIDE_OFFLINE_CONTACT_ICON = R.drawable.im_contact_hide;
	public static final int CHANGE_STATUS_ICON = R.drawable.ch_status;

	/**
	 * Each list stays null until its getter first builds it.
	 */
	private static ArrayList<MoMenuItem> defAccMenu = null;
	private static ArrayList<MoMenuItem> homeMenu = null;
	private static ArrayList<MoMenuItem> otherMenu = null;

	private static ArrayList<MoMenuItem> moAgentHttpMenu = null;

	private static ArrayList<MoMenuItem> emailListMenu = null;

	/**
	 * Five entries in fixed order: Compose, Reply, Reply All and Forward use the refresh drawable,
	 * and only Delete uses DELETE_ICON.
	 */
	private static final void initEmailListMenu() {
		emailListMenu = new ArrayList<MoMenuItem>();

		MoMenuItem item = new MoMenuItem();
		item.display = TSLProxy.trans("Compose");
		item.action = "moemail:ComposeEmail";
		item.iconId = R.drawable.refresh;
		emailListMenu.add(item);

		item = new MoMenuItem();
		item.display = TSLProxy.trans("Reply");
		item.action = "moemail:Replay";
		item.iconId = R.drawable.refresh;
		emailListMenu.add(item);

		item = new MoMenuItem();
		item.display = TSLProxy.trans("Reply All");
		item.action = "moemail:ReplayAll";
		item.iconId = R.drawable.refresh;
		emailListMenu.add(item);

		item = new MoMenuItem();
		item.display = TSLProxy.trans("Forward");
		item.action = "moemail:Forward";
		item.iconId = R.drawable.refresh;
		emailListMenu.add(item);

		item = new MoMenuItem();
		item.display = TSLProxy.trans("Delete");
		item.action = "moemail:DelEmail";
		item.iconId = DELETE_ICON;
		emailListMenu.add(item);
	}

	private static final void initAccMenu() {
		defAccMenu = new ArrayList<MoMenuItem>();

		MoMenuItem item = new MoMenuItem();
		item.display = TSLProxy.trans("Add Account");
		item.action = "moapp:moim:AddAccount";
		item.iconId = ADD_ICON;
		defAccMenu.add(item);
	}

	/**
	 * Order is Settings when local settings are enabled, then DumpLog when debug is enabled, then
	 * Quit, which is always last. With both flags off the menu holds only Quit.
	 */
	private static final void initHomeMenu() {
		homeMenu = new ArrayList<MoMenuItem>();

		if (OptionFlag.IsLocalSettingsEnabled()){
    		MoMenuItem item = new MoMenuItem();
    		item.display = TSLProxy.trans("Settings");
    		item.action = "mohomepage:ShowLocalSettings";
    		item.iconId = SETTING_ICON;
    		homeMenu.add(item);
    	}

    	if (OptionFlag.IsDebugEnabled()) {
    		MoMenuItem item = new MoMenuItem();
    		// No iconId is set, so this entry keeps DEFAULT_ICON.
    		item.display = TSLProxy.trans("DumpLog");
    		item.action = "local:DumpLog";
    		homeMenu.add(item);
    	}

    	MoMenuItem item = new MoMenuItem();
		item.display = TSLProxy.trans("Quit");
		item.action = "local:Quit";
		item.iconId = QUIT_ICON;
		homeMenu.add(item);
	}

	private static final void initOtherMenu() {
		otherMenu = new ArrayList<MoMenuItem>();

		MoMenuItem item = new MoMenuItem();
		item.display = TSLProxy.trans("Refresh");
		// MoMenuItem's button constructor gives the refresh drawable to actions ending in the same
		// .reload() text.
		item.action = ".reload()";
		item.iconId = REFRESH_ICON;
		otherMenu.add(item);

		item = new MoMenuItem();
		item.display = TSLProxy.trans("Go Home");
		item.action = "mohomepage:GoHome?refresh=0";
		item.iconId = HOME_ICON;
		otherMenu.add(item);

		if (OptionFlag.IsDebugEnabled()) {
    		item = new MoMenuItem();
    		item.display = TSLProxy.trans("DumpLog");
    		item.action = "local:DumpLog";
    		otherMenu.add(item);
    	}
	}

	/**
	 * Holds DumpLog only when debug is enabled and always ends with Quit, like the home menu
	 * without Settings.
	 */
	private static final void initMoAgentHttpMenu() {
		moAgentHttpMenu = new ArrayList<MoMenuItem>();

		if (OptionFlag.IsDebugEnabled()) {
			MoMenuItem item = new MoMenuItem();
    		item = new MoMenuItem();
    		item.display = TSLProxy.trans("DumpLog");
    		item.action = "local:DumpLog";
    		moAgentHttpMenu.add(item);
    	}

    	MoMenuItem item = new MoMenuItem();
		item.display = TSLProxy.trans("Quit");
		item.action = "local:Quit";
		item.iconId = QUIT_ICON;
		moAgentHttpMenu.add(item);
	}

	/**
	 * Lazily builds the single Add Account entry on first call.
	 */
	public static final ArrayList<MoMenuItem> getIMAccountMenu() {
		if (defAccMenu == null)
			initAccMenu();
		return defAccMenu;
	}

	public static final ArrayList<MoMenuItem> getEmailMenu() {
		if (emailListMenu == null)
			initEmailListMenu();
		return emailListMenu;
	}

	public static final ArrayList<MoMenuItem> getHomeMenu() {
		if (homeMenu == null)
			initHomeMenu();
		return homeMenu;
	}

	/**
	 * Returns the list from initOtherMenu: Refresh, Go Home and, if debug was enabled at first
	 * build, DumpLog.
	 */
	public static final ArrayList<MoMenuItem> getDefaultMenu() {
		if (otherMenu == null)
			initOtherMenu();
		return otherMenu;
	}

	public static final ArrayList<MoMenuItem> getMoAgentHttpMenu() {
		if (moAgentHttpMenu == null)
			initMoAgentHttpMenu();
		return moAgentHttpMenu;
	}

}
