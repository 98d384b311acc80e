package fentario.android.asyntask.vm;

public class WaitRawRequestTask extends SendRawRequestTask
{
	private boolean done = false;

	public final synchronized boolean isDone()
	{
		return done;
	}

	public String getRequest()
	{
		return this.str;
	}

	public WaitRawRequestTask(int mId)
	{
		super(0, 0, null, mId);
	}

	/**
	 * Sends nothing; only marks the task done and wakes a thread waiting on this task.
	 */
	public void perform()
	{
		synchronized (this)
		{
			done = true;
			notify();
		}
	}
}
