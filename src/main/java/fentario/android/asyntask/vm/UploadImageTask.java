/*
 * Uploads the file named by str to the stored server URL through TransferProxy. A type-zero
 * VMCallbackTask for the given VM address receives the result.
 */
package fentario.android.asyntask.vm;

import fentario.android.asyntask.SendImageTask;
import fentario.android.transfer.TransferProxy;

public class UploadImageTask extends SendImageTask
{
	private String svrUrl = null;

	private VMCallbackTask tk = null;

	public UploadImageTask(int vId, int addr, String serverUrl)
	{
		super();

		tk = new VMCallbackTask(vId, addr, 0);
		svrUrl = serverUrl;
	}

	public void perform()
	{
		TransferProxy.uploadFile(this.str, this.svrUrl, false, false, tk);
	}
}
