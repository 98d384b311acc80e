/*
 * Logs the held account back in when the integer argument is -1; any other value does nothing, and
 * clear drops the account.
 */
package fentario.android.asyntask.im;

import fentario.android.IM.data.AccountPrincipal;
import fentario.android.asyntask.BaseTask;

public class ReconnectTask extends BaseTask
{
	private AccountPrincipal act = null;
	public ReconnectTask(AccountPrincipal p)
	{
		super(0);
		act = p;
	}
	
	@Override
	public void perform()
	{
		switch (arg)
		{
		case -1:
			act.login();
			break;
		default:
		}
	}
	
	@Override
	public void clear()
	{		
		act = null;
		super.clear();	
	}
}
