/*
 * Carries a message code and an argument to an IUiTaskHandler on the UI thread: Post stores the
 * argument and queues the task, and perform hands both to the handler and then clears every field.
 */
package fentario.android.framework;

import fentario.android.command.CMDWrapper;

public class UITask
{
	public static final int MSG_SVPAGE = 100;
	public static final int MSG_SVITEM = MSG_SVPAGE + 100;
	public static final int MSG_LIST = 400;

	protected IUiTaskHandler Handler;
	protected int Msg;
	protected Object Arg;

	public UITask(IUiTaskHandler handler, int msg)
	{
		Handler = handler;
		Msg = msg;
	}

	public void perform()
	{
		Handler.handleUITask(Msg, Arg);
		this.clear();
	}

	public void Post(Object arg)
	{
		Arg = arg;
		CMDWrapper.runInUIThread(this, 0);
	}

	public void clear()
	{
		Handler = null;
		Arg = null;
		Msg = -1;
	}
}
