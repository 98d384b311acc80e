/*
 * Holds a message and button labels for a dialog, then reports the chosen button to the VM
 * callback. When it is built from an MoArray, the labels are the items' string values. The
 * callback string is then the chosen item's key, found by using arg as the index.
 */
package fentario.android.asyntask.vm;

import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;

public class ShowMsgBoxTask extends VMCallbackTask
{
	private String message = null;

	private MoArray ar = null;

	private String[] btns = null;

	public String getMessage()
	{
		return message;
	}

	public String[] getBtns()
	{
		return btns;
	}

	public ShowMsgBoxTask(int vm, int ip, String message, String[] bts)
	{
		super(vm, ip, 0);
		this.message = message;
		this.btns = bts;
	}

	public ShowMsgBoxTask(int vm, int ip, String message, MoArray ar)
	{
		super(vm, ip, 0);

		this.message = message;
		this.ar = ar;
		this.btns = null;

		// An item whose value is not a string gets an empty label, so labels stay aligned with
		// item indexes.
		btns = new String[ar.getSize()];
		for (int i = 0; i < ar.getSize(); i++)
		{
			try
			{
				btns[i] = ar.getItem(i).getString();
			}
			catch (ArrayDTMismatch e)
			{
				btns[i] = "";
			}
		}
	}

	public void perform()
	{
		// With the string-array constructor, ar is null, so the callback carries a null string and
		// only arg tells which button was chosen.
		this.str = null;
		if ( this.ar != null )
		{
			this.str = ar.getItem(this.arg).getKey();
			if ( this.str == null )
			{
				// A keyless item reports an empty string rather than null.
				this.str = "";
			}
		}

		super.perform();
	}

	public void clear()
	{
		this.message = null;
		this.btns = null;
		if ( this.ar != null )
		{
			this.ar.clear();
		}
		this.ar = null;

		super.clear();
	}
}
