/*
 * Uploads a local image file to the URL given at construction. perform reads the file path from
 * obj and shows a cancellable, indeterminate progress dialog. It then picks an encoding by the
 * file's size on disk and builds a submit-image packet keyed by a fresh history message id. It
 * registers that id with the network monitor, sends the packet, and releases the task's fields
 * through clear.
 */
package fentario.android.asyntask;

import fentario.android.command.CMDWrapper;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.debug.NetworkMonitor;
import fentario.android.history.HistoryProxy;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;

public class SubmitImageTask extends BaseTask {

	public SubmitImageTask(String url) {
		super(SEND_IMAGE);
		this.str = url;
	}

	@Override
	public void perform() {
		if (obj instanceof String) {
			String file = (String) obj;
			long msgId = HistoryProxy.i().getMsgId();

			ProgressWrapper infor = new ProgressWrapper();
			infor.cancelTaskId = new CancelRequestTask().getId();
			infor.cancel = true;
			infor.title = "Processing...";
			infor.intermediate = true;
			infor.initProgress = 80;
			// The dialog's cancel action points at a newly created CancelRequestTask by its id, so
			// cancelling runs that task rather than this one.
			CMDWrapper.showProgress(infor, 1);

			MonetPacket pkt = null;
			byte zipType = 0;
			// For example, a 100000-byte file exceeds 65536 and takes the shrink path, while a
			// 40000-byte file is sent as it is.
			long length = Util.getFileLength(file, 0);
			if (65536L < length) {
				// too large to send directly, shrink it first
				zipType = 2;
			}

			switch (zipType) {
			case 0:
				// original file
				pkt = BrowserPacket.genSubmitImagePacket(
						Long.toString(msgId), str, file);
				break;
			case 1:
				// resize by dimension only
				byte[] data = Util
						.resizeFile(
								file,
								480);
				pkt = BrowserPacket.genSubmitImagePacket(
						Long.toString(msgId), str, data);
				break;
			case 2:{
				// resize by dimension and byte size
				boolean isAnimeGif = arg == 16646145;
				// The same 65536 figure that triggers this branch is passed on to the resize,
				// along with the configured fetch quality.
				data = Util
						.resizeFileBySize2(
								file,
								isAnimeGif,
								480,
								65536,
								ConfigProxy.imgFetchQuality);
				pkt = BrowserPacket.genSubmitImagePacket(
						Long.toString(msgId), str, data);
			}
			}

			if (pkt != null) {
				// Registration happens before the send, so the message id is already tied to the
				// URL when the packet goes out.
				NetworkMonitor.reg(msgId, str);
				NetworkProxy.i().sendPacket(pkt);
			}
			clear();
		}

	}
}
