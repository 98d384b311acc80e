/*
 * Applies the status in the integer argument. With the account constructor it goes to that one
 * account; with the no-argument constructor it goes to the account adapter as a whole. Values
 * outside 0 to 3 are ignored, and clear runs either way.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.IM.data.IMAccountAdapter;
import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.asyntask.BaseTask;

public class ChangeStatusTask extends BaseTask
{
	public static byte SEPARATE_TASK = 1;
	
	private byte flag = 0;
	private AccountPrincipal act = null;
	public ChangeStatusTask()
	{
		super(1);
		flag &= ~SEPARATE_TASK;
	}
	
	public ChangeStatusTask(AccountPrincipal act)
	{
		super(1);
		flag |= SEPARATE_TASK;
		this.act = act;
	}
	
	@Override
	public void perform() 
	{
		if (arg >= 0 && arg <= 3)
		{
			// This path changes the account directly, so it refreshes both adapters itself
			// afterwards.
			if (SEPARATE_TASK == (flag & SEPARATE_TASK))
			{
				act.changeStatus((byte)arg);
				PrincipalGroupAdapter.I().PostDataChanged();
				IMAccountAdapter.i().PostDataChanged();
			}
			else
			{
				IMAccountAdapter.i().changeStatus((byte)arg);
			}
			
		}
		clear();
	}

}
