/*
 * Offers Reconnect and Ignore buttons; either tap pops the task registered under the given id and
 * passes it the button value.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.TSLProxy;

public class ReconnectDialog implements DialogInterface.OnClickListener {
	protected int taskId = -1;

	public void onClick(DialogInterface dialog, int which) {
		BaseTask tk = null;
		tk = AsynTaskProxy.i().popTask(taskId);
		if (tk != null) {
			// which is DialogInterface.BUTTON_POSITIVE for Reconnect and BUTTON_NEGATIVE for
			// Ignore, as Android reports button clicks.
			tk.setInteger(which);
			tk.perform();
			tk.clear();
		}

	}

	/**
	 * Each call makes its own listener, so each dialog keeps its own task id.
	 */
	public final static AlertDialog getDialog(int tkId, String title,
			String content) {
		ReconnectDialog dialog = new ReconnectDialog();
		dialog.taskId = tkId;
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(title);
		bd.setMessage(content);

		bd.setPositiveButton(TSLProxy.trans("Reconnect"), dialog);
		bd.setNegativeButton(TSLProxy.trans("Ignore"), dialog);
		return bd.create();
	}
}
