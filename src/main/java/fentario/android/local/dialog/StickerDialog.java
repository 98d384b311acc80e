/*
 * Shows a grid of stickers and passes the picked one to a task registered under the constructor's
 * task id. The constructor sizes the adapter's cells from the screen, and GetDialog must be called
 * to build the dialog. A tap or a cancel closes the dialog and pops the task, but only a tap
 * performs it.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import fentario.android.IM.StickerAdapter;
import fentario.android.R;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.framework.WeakImageViewSetter;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

public class StickerDialog implements AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener {
	private int fTaskId = -1;
	private AlertDialog fDialog = null;
	private StickerAdapter fAdapter;

	public StickerDialog(int taskId) {
		fTaskId = taskId;
		int w = SystemProxy.getScreenW();
		int h = SystemProxy.getScreenH();
		// three stickers per row across 80% of the shorter screen side
		int size = (int) (0.8f * Math.min(w, h) / 3.0f);

		fAdapter = new StickerAdapter(size, size);
	}

	public AlertDialog GetDialog(Context ctx) {
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		bld.setTitle(TSLProxy.trans("Stickers"));
		GridView gv = (GridView) ((LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.grid_sticker, null);
		gv.setAdapter(fAdapter);
		gv.setOnItemClickListener(this);
		bld.setOnCancelListener(this);
		bld.setView(gv);
		fDialog = bld.create();
		return fDialog;
	}

	/**
	 * Does nothing until GetDialog has built the dialog.
	 */
	public void dismiss() {
		if (fDialog != null) {
			fDialog.dismiss();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		dismiss();
		BaseTask tsk = AsynTaskProxy.i().popTask(fTaskId);
		if (tsk != null) {
			Object tag = view.getTag();
			Bitmap bmp = null;
			// The bitmap comes from the cell's tag when that tag is a WeakImageViewSetter;
			// otherwise null is passed.
			if (tag != null && tag instanceof WeakImageViewSetter) {
				bmp = ((WeakImageViewSetter) tag).fBmp;
			}
			String[] urls = fAdapter.GetUrlAction(position);

			// The task receives an Object[] holding the bitmap, then the first and second strings
			// from GetUrlAction for that position.
			tsk.setObject(new Object[] { bmp, urls[0], urls[1] });
			tsk.perform();
			tsk.clear();
		}
	}

	public void onCancel(DialogInterface dialog) {
		dismiss();
		AsynTaskProxy.i().popTask(fTaskId);
	}

}
