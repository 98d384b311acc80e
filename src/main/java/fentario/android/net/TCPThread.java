/*
 * Starts at most one low-priority thread that owns the looper on which TCPHandler handles its
 * messages.
 */
package fentario.android.net;

import android.os.Looper;

public class TCPThread extends Thread
{
	private static TCPThread ins = null;

	public static void startLoop()
	{
		if (ins == null)
		{
			ins = new TCPThread();
			ins.setPriority(Thread.MIN_PRIORITY);
			ins.start();
		}
	}

	private TCPThread()
	{
	}

	@Override
	public void run()
	{
		Looper.prepare();
		// Must follow Looper.prepare so the handler binds to this thread's looper.
		TCPHandler.i();
		Looper.loop();
	}

	@Override
	public void interrupt()
	{
		Looper.myLooper().quit();
		super.interrupt();
	}

}
