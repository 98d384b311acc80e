/*
 * Shows a dialog with caller-named positive, neutral and negative buttons and passes the tapped
 * button to the task registered under the given id.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;

public class ThreeOptionDialog implements DialogInterface.OnClickListener {
	protected int taskId = -1;

	private ThreeOptionDialog(int id) {
		taskId = id;
	}

	public void onClick(DialogInterface dialog, int which) {
		BaseTask tk = null;
		tk = AsynTaskProxy.i().popTask(taskId);
		if (tk != null) {
			// Android reports BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE here, so the task
			// sees which of the three was chosen.
			tk.setInteger(which);
			tk.perform();
			tk.clear();
		}

	}

	public static AlertDialog getDialog(int tkId, String title,
			String infor, String positive, String neutral, String negative) {
		ThreeOptionDialog dialog = new ThreeOptionDialog(tkId);
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(title);
		bd.setMessage(infor);
		bd.setPositiveButton(positive, dialog);
		bd.setNeutralButton(neutral, dialog);
		bd.setNegativeButton(negative, dialog);

		// Unlike the other dialogs in this package, this one is shown before being returned.
		return bd.show();
	}
}
