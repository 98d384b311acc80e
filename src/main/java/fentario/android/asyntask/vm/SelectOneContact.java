/*
 * Looks up the contact at the row given by arg and sends it to the VM callback. It goes as an
 * array or a string, depending on the inherited array mode. In multiple mode the contact is
 * wrapped as the one unkeyed element of an outer array.
 */
package fentario.android.asyntask.vm;

import fentario.android.contact.ContactProxy;
import fentario.android.contact.MoContact;
import fentario.android.script.MoArray;

public class SelectOneContact extends VMCallbackTask
{
	private boolean multiMode = false;
	public SelectOneContact(int vm, int ip)
	{
		super(vm, ip, 16711684);
	}

	public SelectOneContact(int vm, int ip, boolean arrayMode)
	{
		super(vm, ip, 16711684);

		setArrayCallBackMode(arrayMode);
	}


	/**
	 * Nothing resets this, so once set, multiple mode stays on for the task's lifetime.
	 */
	public final void setMultiple()
	{
		multiMode = true;
	}

	@Override
	public void perform()
	{
		MoContact ct = ContactProxy.getContact(arg);

//		return the contact at the row(arg)
		if(multiMode == true)
		{
			MoArray par = new MoArray();

			par.setKeyValue(null, ct.toArray());

			if(isArrayCallbackMode())
			{
				this.obj = par;
			}
			else
			{
				try
				{
					this.str = par.toStr();
				}
				catch (Exception e)
				{
					// If serialization fails, the callback carries a null string.
					this.str = null;
				}
				par.clear();
			}
		}
		else
		{
			if(isArrayCallbackMode())
			{
				this.obj = ct.toArray();
			}
			else
			{
				this.str = ct.toStr();
			}
		}
		// The contact is cleared before the base perform sends the payload built from it.
		ct.clear();
		super.perform();
	}
}
