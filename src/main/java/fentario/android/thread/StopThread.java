/*
 * Shuts the app down in a fixed order: it invalidates history message ids, saves tasks, logs out,
 * disconnects, saves message retries and config, and stops notes and power handling before the UI
 * quits.
 */
package fentario.android.thread;

import fentario.android.IM.msg.MessageRetryProxy;
import fentario.android.command.CommandProxy;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.UIHandler;
import fentario.android.history.HistoryProxy;
import fentario.android.mochat.TaskCenter;
import fentario.android.net.NetworkProxy;
import fentario.android.sys.NoteProxy;
import fentario.android.sys.PowerProxy;

public class StopThread extends Thread
{
	@Override
	public void run()
	{
		HistoryProxy.i().invalidMsgId();
		TaskCenter.i().saveTask();
		CommandProxy.logout();
		NetworkProxy.i().disConnect();
		MessageRetryProxy.save();
		ConfigProxy.save();
		NoteProxy.quit();
		PowerProxy.I().Clear();
		UIHandler.i().QuitApp();
	}
}
