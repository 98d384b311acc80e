/*
 * Lists the carriers in Carrier.CARRIER_NAME; tapping one switches to it by row index and
 * refreshes the settings list.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.carrier.Carrier;
import fentario.android.setting.SettingPage;
import fentario.android.sys.TSLProxy;

public class SwitchCarrierDialog {
	private static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			// The row index is used directly as the carrier index, so it follows the order of
			// CARRIER_NAME.
			Carrier.switchCarrier(which);

			SettingPage.adpt.notifyDataSetChanged();
		}
	};

	public static AlertDialog getDialog() {
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(TSLProxy.trans("Choose Carrier"));
		bd.setItems(Carrier.CARRIER_NAME, click);
		return bd.create();
	}
}
