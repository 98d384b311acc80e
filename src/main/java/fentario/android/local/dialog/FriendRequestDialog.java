/*
 * Asks the user to accept, reject or ignore a friend request, then gives the pressed button to the
 * task with the stored id, runs it and clears it.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.TSLProxy;

public class FriendRequestDialog implements DialogInterface.OnClickListener
{
	protected int taskId = -1;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		BaseTask tk = AsynTaskProxy.i().popTask(taskId);

		if( tk != null )
		{
			// which is the DialogInterface button constant: Accept gives -1, Ignore -2 and Reject
			// -3.
			tk.setInteger(which);
			tk.perform();
			tk.clear();
		}
	}
	
	public static AlertDialog getDialog(int tkId, String title, String content)
	{
		FriendRequestDialog dialog = new FriendRequestDialog();
		
		dialog.taskId = tkId;
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		
		bd.setTitle(title);
		bd.setMessage(content);
		bd.setPositiveButton(TSLProxy.trans("Accept"), dialog);
		bd.setNeutralButton(TSLProxy.trans("Reject"), dialog);
		bd.setNegativeButton(TSLProxy.trans("Ignore"), dialog);
		
		return bd.create();
	}
}
