/*
 * Lets the user pick High, Medium or Low image quality and stores it as
 * ConfigProxy.imgFetchQuality, then saves the config, refreshes the settings screens and redraws.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.setting.GeneralSettingsPage;
import fentario.android.setting.SettingPage;
import fentario.android.sys.TSLProxy;

public class SwitchImgQualityDialog {

	private static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			// Row 0 (High) sets 95, row 1 (Medium) sets 80, and row 2 (Low) or any other index
			// sets 60.
			switch (which) {
			case 0:
				ConfigProxy.imgFetchQuality = 95;
				break;
			case 1:
				ConfigProxy.imgFetchQuality = 80;
				break;
			default:
				ConfigProxy.imgFetchQuality = 60;
				break;
			}
			ConfigProxy.save();
			// Settings screens are notified only when they exist.
			if (SettingPage.adpt != null) {
				SettingPage.adpt.notifyDataSetChanged();
			}
			if (GeneralSettingsPage.gInstance != null) {
				GeneralSettingsPage.gInstance
						.OnSettingsChanged(251593734);
			}
			CMDWrapper.redraw();
		}
	};
	private static String[] label = null;

	public static AlertDialog getDialog() {
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		// Labels are translated on the first call and kept, so later calls reuse those strings.
		if (label == null) {
			label = new String[] { TSLProxy.trans("High"),
					TSLProxy.trans("Medium"), TSLProxy.trans("Low") };
		}
		bd.setTitle(TSLProxy.trans("Options"));
		bd.setItems(label, click);
		return bd.create();
	}
}
