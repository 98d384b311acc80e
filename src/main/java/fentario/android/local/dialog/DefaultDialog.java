/*
 * Progress dialog whose getDefault builds a new, cancelable, indeterminate, horizontal-style
 * dialog on the main activity with a translated title on each call.
 */
package fentario.android.local.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import fentario.android.MainActivity;
import fentario.android.sys.TSLProxy;

public class DefaultDialog extends ProgressDialog
{
	public DefaultDialog(Context ctx)
	{
		super(ctx);
	}

	public static DefaultDialog getDefault()
	{
		DefaultDialog ins = new DefaultDialog(MainActivity.i());
		ins.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		ins.setCancelable(true);
		ins.setIndeterminate(true);
		ins.setTitle(TSLProxy.trans("Processing..."));

		return ins;
	}
}
