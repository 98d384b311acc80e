package fentario.android.mochat;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import fentario.android.FentarioApp;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.Util;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.FileTransferPayload;
import fentario.android.sys.SystemProxy;
import fentario.android.sys.TSLProxy;

/**
 * Receiving side of a file transfer. It requests the file from the peer in ranges of at most
 * PROCESS_STEP bytes and writes each chunk at its offset in filePath.
 */
public class DownloadTask extends TransferTask {
	private static final String LOG_TAG = "[Download Task]";

	protected DownloadTask() {
		super();
		type = DOWNLOAD_TASK;
	}

	// status code
	public static final int SUCCESS = 1;
	public static final int CANCELED = 2;
	public static final int OFFLINE = 3;
	public static final int SERVER_ERROR = 4;
	public static final int FILE_ERROR = 5;
	public static final int TIME_OUT = 6;

	/**
	 * Only the last path component of the peer's name is kept, so the file lands directly in
	 * outFolder. If that name is taken, "(1)", "(2)" and so on are prefixed until a free name is
	 * found. For example, with a.txt already present the file becomes (1)a.txt. The MIME type
	 * comes from the suffix of the final name.
	 */
	public DownloadTask(int mid, String fuid, String fname, int size) {
		this();
		// keep only the last path component of the name sent by the peer
		if (fname != null) {
			fname = new File(fname).getName();
		}
		this.monetId = mid;
		this.fileUid = fuid;
		this.fileName = fname;
		this.fullSize = size;
		this.filePath = FentarioApp.outFolder + fileName;
		File file = new File(this.filePath);
		int i = 1;
		while (file.exists()) {
			this.fileName = String.format("(%d)%s", i++, fname);
			this.filePath = FentarioApp.outFolder + fileName;
			file = new File(this.filePath);
		}
		String suf = Util.getFileSuffix(this.fileName);
		this.mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suf);
	}

	@Override
	public void cancel() {
		this.status = STATUS_CANCELED_BY_LOCAL;
		MonetPacket pkt = FileTransferPayload.genCancel(this.fileLid, this.fileUid);
		NetworkProxy.i().sendPacket(pkt);
		// clean up
		this.finish();
	}

	@Override
	public void finish() {
		// status holds TransferTask codes here. CANCELED has the same value 2 as STATUS_SUCCESS,
		// so only a completed download keeps its file, and every other status deletes it.
		if (this.status == CANCELED) {
			// if success, we give another call. This call will never be a harm.
			SystemProxy.updateOutputMedia();
		} else {
			File file = new File(this.filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public void process() {
		this.status = STATUS_TRANSFERING;

		// Requests the rest of the file, capped at PROCESS_STEP. For example, fullSize 25000 with
		// offset 20480 gives len 4520. Zero or less means every byte has arrived.
		int len = this.fullSize - this.offset;
		if (len > PROCESS_STEP) {
			len = PROCESS_STEP;
		}
		if (len > 0) {
			MonetPacket pkt = FileTransferPayload.genDownloadFile(this.fileLid, 
																 this.monetId,
																 this.fileUid, 
																 this.offset, 
																 len);
			NetworkProxy.i().sendPacket(pkt);
		} else {
			// the download is completed!
			this.status = TransferTask.STATUS_SUCCESS;
			this.finish();
		}
	}

	@Override
	public void start(int code) {
		// reply the up load process
		MonetPacket pkt = FileTransferPayload.genReplyRequest(this.fileLid, this.fileUid, (byte) code);
		NetworkProxy.i().sendPacket(pkt);
		// Code 1 accepts the offer and requests the first chunk. Any other code rejects it.
		if (code == 1) {
			this.process();
		} else {
			this.status = STATUS_REJECT;
			this.finish();
		}

		// notify the ui
		CMDWrapper.updateChat(32);
	}

	@Override
	public void response(BytesReader brd) {
		// Replies that arrive after the task has left the transferring state are ignored.
		if (this.status == STATUS_TRANSFERING) {
			try {
				int code = brd.readByte();
				switch (code) {
				case 1:
					// a chunk of data has arrived
					brd.readInt();
					int offset = (int) brd.readInt();
					if (offset != this.offset) {
						// TODO it's must be wrong! do nothing will cause a
						// timeout
					}
					byte[] data = brd.readIntByte();
					// Rejects a chunk at a negative offset or one that would reach past the
					// announced size. For example, fullSize 100, offset 90 and 20 bytes fail the
					// task, so the file never grows beyond fullSize.
					if (offset < 0 || data == null || data.length > this.fullSize - offset) {
						// the chunk does not fit into the announced file size
						this.status = STATUS_FAILED;
						this.finish();
						break;
					}
					File file = new File(this.filePath);
					if (!file.exists()) {
						file.createNewFile();
					}

					RandomAccessFile raf = new RandomAccessFile(this.filePath, "rw");
					try {
						raf.seek(offset);
						raf.write(data);
					} finally {
						raf.close();
					}

					// update the offset and request the next chunk
					this.offset += data.length;
					this.process();
					break;
				case 2:
					// user cancelled
					this.status = STATUS_CANCELED_BY_REMOTE;
					this.finish();
					break;
				case 3:
					// wait a moment, then request the chunk again
					try {
						// The offset is unchanged, so after the pause the same range is requested
						// again. The sleep blocks the calling thread.
						Thread.sleep(500);
					} catch (Exception e) {
						/* ignore */
					}
					this.process();
					break;
				case 6:
					this.status = STATUS_TIMEOUT;
					this.finish();
					break;
				default:
					// unknown error
					this.status = STATUS_FAILED;
					this.finish();
					break;
				}
			} catch (IOException e) {
				MoLog.e(LOG_TAG, "down load error", e);
				this.status = TransferTask.STATUS_ERROR;
				this.error = TSLProxy.trans("Error in wiring the file to the storage");
				this.finish();
			} catch (Exception e) {
				MoLog.e(LOG_TAG, "down load error", e);
				this.status = TransferTask.STATUS_FAILED;
				this.finish();
			}

			// notify the ui
			CMDWrapper.updateChat(32);
		}
	}

	@Override
	public void onCancel() {
		this.status = TransferTask.STATUS_CANCELED_BY_REMOTE;
		this.finish();
		// notify the ui
		CMDWrapper.updateChat(32);
	}
}
