/*
 * Offers Save or Cancel for an image in a list dialog; Save runs the task registered under the
 * given id, and either choice then clears that task.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.TSLProxy;

public class ImageSaveDialog implements DialogInterface.OnClickListener
{
	/**
	 * Built once when the class loads, so later dialogs reuse these translated strings.
	 */
	protected static String[] labels = {TSLProxy.trans("Save"), TSLProxy.trans("Cancel")};

	protected int taskId = -1;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		BaseTask tk = AsynTaskProxy.i().popTask(taskId);

		switch( which )
		{
		case 0:
			if( tk != null )	tk.perform();
			break;
		case 1:
		default:
			break;
		}

		// Cleared after either choice, Cancel included.
		if( tk != null )	tk.clear();
	}

	public static AlertDialog getDialog(int tkId, Context ctx)
	{
		ImageSaveDialog dg = new ImageSaveDialog();
		dg.taskId = tkId;
		AlertDialog.Builder bd = new AlertDialog.Builder(ctx);

		bd.setTitle(TSLProxy.trans("Save Image"));
		bd.setItems(labels, dg);

		return bd.create();
	}

	public static AlertDialog getDialog(int tkId){
		return getDialog(tkId,MainActivity.i());
	}
}
