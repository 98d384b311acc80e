/*
 * Offers Broadcast, Copy and Cancel for a piece of text in a list dialog. The listener maps the
 * tapped position through opts to an action, then either copies the text to the clipboard or runs
 * a broadcast command that carries it as the init parameter.
 */
package fentario.android.local.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fentario.android.MainActivity;
import fentario.android.command.CMDWrapper;
import fentario.android.sys.ServiceProxy;
import fentario.android.sys.TSLProxy;

public class BroadcastDialog implements DialogInterface.OnClickListener
{
	public static final int	BROADCAST	= 2;
	public static final int	COPY		= 0;
	public static final int	CANCEL	= 1;

	protected CharSequence txt = null;
	protected int[] opts = null;

	public static AlertDialog getDialog(CharSequence init)
	{
		BroadcastDialog infor =  new BroadcastDialog();
		AlertDialog.Builder bd = new AlertDialog.Builder(MainActivity.i());
		
		infor.txt = init;
		
		String[] labels = {TSLProxy.trans("Broadcast"), TSLProxy.trans("Copy"), TSLProxy.trans("Cancel")};
		// opts runs parallel to labels: position 0 maps to BROADCAST, 1 to COPY and 2 to CANCEL,
		// so positions differ from the constants' values.
		infor.opts = new int[] { BROADCAST, COPY, CANCEL };
		
		bd.setTitle(TSLProxy.trans("Options"));
		bd.setItems(labels, infor);
		return bd.create();		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		int opt = opts[which];
		switch( opt )
		{
		case COPY:
			ServiceProxy.getClipboard().setText(txt);
			break;
		case BROADCAST:
			CMDWrapper.executeCmds(String.format("%s?init=%s", "moim:Broadcast", txt), null, 4);
			break;
		case CANCEL:break;
		}
	}
}
