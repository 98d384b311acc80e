/*
 * Uploads the file named by str to the stored server URL through TransferProxy. The same taskType
 * is used for this task and for the VMCallbackTask that receives the result.
 */
package fentario.android.asyntask.vm;

import fentario.android.asyntask.BaseTask;
import fentario.android.transfer.TransferProxy;

public class UploadFileTask extends BaseTask
{
	private String svrUrl = null;

	private VMCallbackTask tk = null;

	public UploadFileTask(int vId, int addr, String serverUrl, int taskType)
	{
		super(taskType);

		tk = new VMCallbackTask(vId, addr, taskType);
		svrUrl = serverUrl;
	}

	public void perform()
	{
		TransferProxy.uploadFile(this.str, this.svrUrl, false, false, tk);
	}
}
