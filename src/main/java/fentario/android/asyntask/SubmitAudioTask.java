/*
 * Uploads the audio file at path str to url. It shows a cancellable progress dialog, builds an
 * upload packet keyed by the current history message id, registers that id and path with
 * NetworkMonitor, and sends the packet. It does nothing unless both the url and the path are set.
 */
package fentario.android.asyntask;

import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.debug.NetworkMonitor;
import fentario.android.history.HistoryProxy;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;

public class SubmitAudioTask extends BaseTask {
	private String url = null;

	public SubmitAudioTask(String address) {
		super(SEND_AUDIO);
		url = address;
	}

	@Override
	public void perform() {
		if (url != null && str != null) {
			long msgId = HistoryProxy.i().getMsgId();
			ProgressWrapper infor = new ProgressWrapper();
			// A new CancelRequestTask is registered, and its id is given to the dialog as the task
			// to run on cancel.
			infor.cancelTaskId = new CancelRequestTask().getId();
			infor.cancel = true;
			infor.title = "Processing...";
			infor.intermediate = true;
			infor.initProgress = 80;
			CMDWrapper.showProgress(infor, 1);

			// The file suffix is taken from the path and sent alongside it in the upload packet.
			String suffix = Util.getFileSuffix(str);
			MonetPacket pkt = BrowserPacket.genUploadAudio(Long.toString(msgId), url, suffix, str);
			NetworkMonitor.reg(msgId, str);
			NetworkProxy.i().sendPacket(pkt);
			clear();
		}
	}

	@Override
	public void clear() {
		url = null;
		super.clear();
	}

}
