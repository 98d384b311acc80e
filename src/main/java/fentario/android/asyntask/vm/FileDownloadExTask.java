/*
 * Adds nothing to VMCallbackTask: its perform only delegates, with task type zero.
 */
package fentario.android.asyntask.vm;

public class FileDownloadExTask extends VMCallbackTask
{
	public FileDownloadExTask(int vm, int ip)
	{
		super(vm, ip, 0);
	}

	public void perform()
	{
		super.perform();
	}
}
