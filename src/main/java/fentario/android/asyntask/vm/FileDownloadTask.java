/*
 * A VMCallbackTask with task type zero and no behaviour of its own.
 */
package fentario.android.asyntask.vm;

public class FileDownloadTask extends VMCallbackTask
{
	public FileDownloadTask(int vm, int ip)
	{
		super(vm, ip, 0);
	}
}
