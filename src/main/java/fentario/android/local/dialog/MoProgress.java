/*
 * Keeps at most one horizontal progress dialog over MainActivity, built from a ProgressWrapper.
 * newPage replaces any current dialog, updateProgress moves its bar, and stop or cancel end it.
 * The static ins and prg hold the current dialog and its wrapper, and ids let callers touch only
 * the dialog they started.
 */
package fentario.android.local.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.command.CMDWrapper;

public class MoProgress extends ProgressDialog {
	public static final int CURRENT_ID = -1;
	private static MoProgress ins = null;
	private static ProgressWrapper prg = null;
	private static int curId = 1;
	private int id = CURRENT_ID;

	/**
	 * Rebuilds from the kept wrapper when dismiss has cleared ins but prg is still set.
	 */
	public static MoProgress i() {
		if (ins == null) {
			if (prg != null) {
				ins = newPage(prg);
			}
		}

		return ins;
	}

	public static int getUniqueID() {
		return curId++;
	}

	private MoProgress(Context ctx) {
		super(ctx);
		id = curId;
	}

	public String getId() {
		return Integer.toString(id);
	}

	public static MoProgress newPage(ProgressWrapper infor) {		
		// The old dialog's cancel runs its own wrapper's cancel task and dismisses it (ins is then
		// null), so prg takes the new wrapper after it.
		if (ins != null) {
			ins.cancel();
		}
		prg = infor;
		ins = infor == null ? null : new MoProgress(MainActivity.i());
		if (ins != null) {
			ins.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ins.id = infor.progressId;
			ins.setProgress(infor.initProgress);
			ins.setCancelable(infor.cancel);
			ins.setIndeterminate(infor.intermediate);
			ins.setTitle(infor.title);

		}
		return ins;

	}

	public static void updateProgress(int pId, int percent) {

		// Updates for another id are dropped, so a late update for id 3 leaves dialog 4 alone.
		if (ins != null && ins.id == pId && ins.isShowing()) {
			ins.setProgress(percent);
		}
	}

	private static void updateText(int pId, String txt) {
	}

	@Override
	public void cancel() {
		super.cancel();
		// dialog id of the progress dialog
		CMDWrapper.removeDialog(-16777215);

		// The cancel task runs here only for a cancelable wrapper that has a set task id.
		if (prg != null && prg.cancel && prg.cancelTaskId != -1) {
			BaseTask tk = AsynTaskProxy.i().popTask(prg.cancelTaskId);
			if (tk != null) {
				tk.perform();
				tk.clear();
			}
		}

		if (prg != null)
			prg.clear();
		prg = null;

	}

	public static void stop() {
		stop(CURRENT_ID);
	}

	public static void stop(int pid) {
		// CURRENT_ID, or having no dialog, stops unconditionally; a stale id leaves the current
		// dialog up.
		if (pid == CURRENT_ID || ins == null || pid == ins.id) {
			if (ins != null) {
				ins.dismiss();
			}
			if (prg != null) {
				prg.clear();
			}
			ins = null;
			prg = null;

		}

	}

	public void dismiss() {
		super.dismiss();
		ins = null;
	}

}
