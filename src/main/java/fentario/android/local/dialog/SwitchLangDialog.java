/*
 * Lists the supported languages and switches to the tapped one. The language codes are cached in
 * fSupportedLangs on the first getDialog call, and the same array maps a tapped row back to its
 * code. When TSLProxy.switchLang reports success, the settings list, user agent, home tabs cache,
 * feeds and general settings are refreshed or cleared.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.cache.CacheProxy;
import fentario.android.command.CMDWrapper;
import fentario.android.constant.Language;
import fentario.android.feeds2.FeedsAdapter;
import fentario.android.net.TCPHandler;
import fentario.android.setting.GeneralSettingsPage;
import fentario.android.setting.SettingPage;
import fentario.android.smartview.tab.MoTabView;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class SwitchLangDialog {
	private static byte[] fSupportedLangs = null;
	private static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			byte lan = 0;
			// An index outside the cached codes falls back to code 0.
			if (fSupportedLangs != null && which > -1
					&& which < fSupportedLangs.length) {
				lan = fSupportedLangs[which];
			}
			// When switchLang returns false, nothing else happens.
			if (TSLProxy.switchLang(lan)) {
				if (SettingPage.adpt != null) {
					SettingPage.adpt.notifyDataSetChanged();
				}
				SystemProxy.reportUserAgent();
				CMDWrapper
						.showNote(TSLProxy
								.trans("The language change will not totally take effect until you restart this application"));

				if (TCPHandler.isOnline()) {
					// The reload command is sent only while online.
					CMDWrapper.executeCmds(".reload()", null, 17);
				}
				CacheProxy.delCache("mohomepage:ShowHomeTabs");

				MoTabView homeTabs = MoTabView
						.deleteTabPage("mohomepage:ShowHomeTabs");
				if (homeTabs != null) {
					homeTabs.ClearForDisposing();
				}
				FeedsAdapter.ClearContentAndCache();
				if (GeneralSettingsPage.gInstance != null) {
					GeneralSettingsPage.gInstance
							.OnSettingsChanged(251593741);
				}
			}

		}
	};

	public static AlertDialog getDialog() {
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		if (fSupportedLangs == null) {

			// Unboxed once into a byte array; the labels are still rebuilt from it on every call.
			Byte[] langs = Language.getSupportedLangs();
			fSupportedLangs = new byte[langs.length];
			for (int i = 0; i < langs.length; i++) {
				fSupportedLangs[i] = langs[i];
			}
		}

		bd.setTitle(TSLProxy.trans("Options"));
		bd.setItems(Language.getLabels(fSupportedLangs), click);
		return bd.create();
	}
}
