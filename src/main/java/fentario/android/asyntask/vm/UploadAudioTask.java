/*
 * Uploads the file named by str to the stored server URL through TransferProxy. A type-zero
 * VMCallbackTask built for the VM address receives the result.
 */
package fentario.android.asyntask.vm;

import fentario.android.asyntask.SendImageTask;
import fentario.android.transfer.TransferProxy;

public class UploadAudioTask extends SendImageTask
{
	private String svrUrl = null;

	private VMCallbackTask tk = null;

	public UploadAudioTask(int vId, int addr, String serverUrl)
	{
		tk = new VMCallbackTask(vId, addr, 0);
		svrUrl = serverUrl;
	}

	public void perform()
	{
		TransferProxy.uploadFile(this.str, this.svrUrl, false, false, tk);
	}
}
