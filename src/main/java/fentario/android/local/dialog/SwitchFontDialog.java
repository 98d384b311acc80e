/*
 * Lets the user choose one of five font sizes, then stores it, saves the config, refreshes the
 * settings screens and redraws.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.command.CMDWrapper;
import fentario.android.config.ConfigProxy;
import fentario.android.constant.UIC;
import fentario.android.setting.GeneralSettingsPage;
import fentario.android.setting.SettingPage;
import fentario.android.sys.TSLProxy;

public class SwitchFontDialog {

	private static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			byte fs = 0;
			// Rows run from largest to smallest while sizes run the other way: row 0 "Huge" gives
			// 4, row 2 "Normal" gives 2, and row 4 "Tiny" gives 0. Any other index falls back to
			// 2.
			switch (which) {
			case 0:
				fs = 4;
				break;
			case 1:
				fs = 3;
				break;
			case 2:
				fs = 2;
				break;
			case 3:
				fs = 1;
				break;
			case 4:
				fs = 0;
				break;
			default:
				fs = 2;
				break;
			}
			UIC.SetDefaultFontSize(fs);

			ConfigProxy.save();
			// Each screen is refreshed only if it currently exists.
			if (SettingPage.adpt != null) {
				SettingPage.adpt.notifyDataSetChanged();
			}
			if (GeneralSettingsPage.gInstance != null) {
				GeneralSettingsPage.gInstance
						.OnSettingsChanged(251593733);
			}
			CMDWrapper.redraw();
		}
	};
	private static String[] label = null;

	public static AlertDialog getDialog() {
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		// Labels are translated on the first call and reused afterwards.
		if (label == null) {
			label = new String[] { TSLProxy.trans("Huge"),
					TSLProxy.trans("Large"), TSLProxy.trans("Normal"),
					TSLProxy.trans("Small"), TSLProxy.trans("Tiny") };
		}
		bd.setTitle(TSLProxy.trans("Font"));
		bd.setItems(label, click);
		return bd.create();
	}
}
