/*
 * Builds a single-choice status picker. The tapped row, shifted by base, goes to the task
 * registered under the given id, and then the dialog closes.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.TSLProxy;

public class StatusDialog implements DialogInterface.OnClickListener {
	// flag that leaves the "Invisible" option out of the list
	public static final int HIDE_INVISIBLE = 1;
	protected int taskId = -1;
	/**
	 * Translated once, when the class loads.
	 */
	protected static String[] labels = { TSLProxy.trans("Invisible"),
			TSLProxy.trans("Online"), TSLProxy.trans("Away"),
			TSLProxy.trans("Busy") };
	protected static String[] sinpleLabels = { TSLProxy.trans("Online"),
			TSLProxy.trans("Away"), TSLProxy.trans("Busy"), };
	protected AlertDialog dialog = null;
	/**
	 * Offset from list row to status value: 0 with all four labels, and 1 when Invisible is
	 * hidden.
	 */
	protected int base = 0;

	public static AlertDialog getDialog(int tkId, int def, int flags) {
		StatusDialog dg = new StatusDialog();
		dg.taskId = tkId;
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(TSLProxy.trans("Change Status"));
		if (HIDE_INVISIBLE == (flags & HIDE_INVISIBLE)) {
			dg.base = HIDE_INVISIBLE;
			// For example, def 2 (Away) checks row 1 of the short list, and tapping row 2 (Busy)
			// reports 1 + 2 = 3.
			bd.setSingleChoiceItems(sinpleLabels, def - dg.base, dg);
		} else {
			bd.setSingleChoiceItems(labels, def, dg);
		}
		dg.dialog = bd.create();
		return dg.dialog;
	}

	public void onClick(DialogInterface dialog, int which) {

		BaseTask tk = AsynTaskProxy.i().popTask(taskId);

		if (tk != null) {
			tk.setInteger(base + which);
			tk.perform();
			tk.clear();
		}
		// Single-choice taps don't close the dialog on their own, so it is dismissed here.
		dialog.dismiss();

	}

}
