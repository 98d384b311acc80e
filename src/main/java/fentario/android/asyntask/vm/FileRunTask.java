/*
 * A VMCallbackTask with a fixed task type whose perform only delegates to the base.
 */
package fentario.android.asyntask.vm;

public class FileRunTask extends VMCallbackTask
{
	public FileRunTask(int vm, int ip)
	{
		super(vm, ip, 16711685);
	}

	@Override
	public void perform()
	{
		super.perform();
	}
}
