/*
 * Lists the user's common phrases and hands the tapped phrase to the task registered with
 * setTaskId.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.PhraseProxy;
import fentario.android.sys.TSLProxy;

public class PhraseDialog {
	protected static int taskId = -1;

	public static void setTaskId(int id) {
		taskId = id;
	}

	private static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// The list is read again here, so the index is bounds-checked in case it changed since
			// the dialog was built.
			String[] labels = PhraseProxy.getPhrases();
			if (labels != null && labels.length > whichButton && whichButton >= 0) {
				String txt = labels[whichButton];

				BaseTask tk = AsynTaskProxy.i().popTask(taskId);
				if (tk != null && txt != null) {
					tk.setString(txt);
					tk.perform();
					tk.clear();
				}
			}
			// Reset after every tap, so setTaskId is needed before each showing.
			taskId = -1;
		}
	};

	public static AlertDialog getDialog() {

		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		bd.setTitle(TSLProxy.trans("Common Phrases"));
		String[] labels = PhraseProxy.getPhrases();
		// With no phrases, the dialog has only a title.
		if (labels != null) {
			bd.setItems(labels, click);
		}
		return bd.create();
	}

}
