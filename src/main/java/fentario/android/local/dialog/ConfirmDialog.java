/*
 * Keeps one shared confirm dialog built from a ConfirmWrapper and runs the wrapper's task for
 * whichever button is pressed. newDialog stores the wrapper and builds the dialog; i() rebuilds it
 * from the stored wrapper after stop or rmInstance dropped it. After any button the click handler
 * forgets the wrapper and removes the managed dialog, so i() returns null until newDialog is
 * called again.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.TSLProxy;

public class ConfirmDialog
{
	private static AlertDialog		ins		= null;
	private static ConfirmWrapper	infor	= null;
	
	public static AlertDialog i()
	{
		if( ins == null && infor != null )	ins = newDialog(infor);
		
		return ins;
	}

	public static AlertDialog newDialog(ConfirmWrapper w)
	{
		infor = w;

		ins = null;
		if( w != null )
		{
			AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());

			bd.setPositiveButton(w.OKText == null ? TSLProxy.trans("OK"): w.OKText, click);

			// The neutral button appears only when both a task id and a label are given.
			if( w.neutralId != -1 && w.NeutralText != null )
			{
				bd.setNeutralButton(w.NeutralText, click);
			}
			
			bd.setNegativeButton(w.CancelText == null ? TSLProxy.trans("Cancel"): w.CancelText, click);

			// Back cannot dismiss it, so it ends only through a button and the click handler.
			bd.setCancelable(false);

			ins = bd.create();
			
			if( w.title != null )	ins.setTitle(w.title);
			if( w.message != null )	ins.setMessage(w.message);
		}
		
		return ins;
	}

	public static void stop()
	{
		MainActivity.i().removeDialog(-16777214);

		ins = null;
	}

	public static void rmInstance()
	{
		ins = null;
	}
	
	private static void clear()
	{
		infor = null;
		
		if( MainActivity.isAlive() ) MainActivity.i().removeDialog(-16777214);
	}
	
	static DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			BaseTask tk = null;
			
			// BUTTON1, BUTTON2 and BUTTON3 are the positive, negative and neutral buttons.
			if( whichButton == DialogInterface.BUTTON1 )
			{
				tk = AsynTaskProxy.i().popTask(infor.okTaskId);

				if( tk != null )	tk.perform();
			}
			else if( whichButton == DialogInterface.BUTTON2 )
			{
				tk = AsynTaskProxy.i().popTask(infor.canTaskId);

				if( tk != null )	tk.perform();
			}
			else if( whichButton == AlertDialog.BUTTON3)	//Neutral Button
			{
				tk = AsynTaskProxy.i().popTask(infor.neutralId);
				if( tk != null )	tk.perform();
			}
			
			clear();
		}
	};
}
