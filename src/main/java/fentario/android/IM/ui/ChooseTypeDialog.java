/*
 * Builds, without showing it, an AlertDialog titled with the translated "Choose type" whose items
 * and click handling both come from one ActTypeAdapter.
 */
package fentario.android.IM.ui;

import android.app.AlertDialog;

import fentario.android.MainActivity;
import fentario.android.sys.TSLProxy;

/**
 * display orders for selecting type
 */
public class ChooseTypeDialog
{
	public static AlertDialog getDialog()
	{
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		ActTypeAdapter adpt = new ActTypeAdapter();
		bd.setTitle(TSLProxy.trans("Choose type"));
		bd.setAdapter(adpt, adpt);
		return bd.create();
	}
}
