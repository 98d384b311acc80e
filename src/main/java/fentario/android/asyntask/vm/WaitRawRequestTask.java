package fentario.android.asyntask.vm;

public class WaitRawRequestTask extends SendRawRequestTask
{
	public String getRequest()
	{
		return this.str;
	}

	public WaitRawRequestTask(int mId)
	{
		super(0, 0, null, mId);
	}

	/**
	 * Sends nothing; only wakes a thread waiting on this task.
	 */
	public void perform()
	{
		synchronized (this)
		{
			notify();
		}
	}
}
