/*
 * Gathers the contacts into a file, reporting progress to the given progress bar id. It then
 * uploads that file to the URL, unless the task was cancelled in the meantime. The packet is
 * tagged with the message id passed at construction.
 */
package fentario.android.asyntask;

import fentario.android.contact.ContactProxy;
import fentario.android.debug.NetworkMonitor;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;

public class UploadContactTask extends BaseTask {

	private int prgId = -1;

	public UploadContactTask(String url, int msgId, int prgBar) {
		super(0);

		this.prgId = prgBar;
		this.str = url;
		this.arg = msgId;
	}

	@Override
	public void perform() {
		String file = ContactProxy.getContactsByFile(prgId, this);

		if (!isCanceled()) {
			MonetPacket pkt = BrowserPacket.genUploadContactPacket(
					Long.toString(arg), str, file);
			NetworkMonitor.reg(arg, str);
			NetworkProxy.i().sendPacket(pkt);
		} else {
			MoLog.i("[Upload Task]", "The task is cancelled.");
		}
	}
}
