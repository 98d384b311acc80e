/*
 * Shows the emoticons from SmileyAdapter. The tapped one's string, looked up by row index in
 * SmileyProxy, goes to the task registered with setTaskId.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.IM.SmileyAdapter;
import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.SmileyProxy;
import fentario.android.sys.TSLProxy;

public class SmileyDialog {
	protected static int taskId = -1;

	public static void setTaskId(int id) {
		taskId = id;
	}

	private static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			BaseTask tsk = AsynTaskProxy.i().popTask(taskId);

			if (tsk != null) {
				tsk.setString(SmileyProxy.getStringByIndex(whichButton));
				tsk.perform();
				tsk.clear();
			}
			// Cleared after any tap, even when no task was found, so setTaskId must come before
			// each showing.
			taskId = -1;
		}
	};

	public static AlertDialog getDialog() {
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(TSLProxy.trans("Emoticons"));
		// The adapter's row positions are the indexes used for the string lookup.
		bd.setAdapter(new SmileyAdapter(), click);
		return bd.create();
	}
}
