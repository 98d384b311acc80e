/*
 * Base state and lifecycle of one file transfer, shared by uploads and downloads. Subclasses
 * implement the protocol steps: start answers or opens a transfer, process moves on to the next
 * chunk of at most PROCESS_STEP bytes, response handles a chunk reply, and finish, cancel and
 * onCancel end it. status goes from STATUS_WAIT_REPLY through STATUS_TRANSFERING or a resume state
 * to one of the end states that isOver reports. toObject and parseFrJson turn a task into JSON and
 * back for the file TaskCenter saves.
 */
package fentario.android.mochat;

import android.webkit.MimeTypeMap;

import fentario.android.common.Base64;
import fentario.android.common.BytesReader;
import fentario.android.common.StringUtils;
import fentario.android.common.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public abstract class TransferTask {
	public final static byte UNKNOWN_TASK = 0;
	public final static byte UPLOAD_TASK = 1;
	public final static byte DOWNLOAD_TASK = 2;
	public static final byte STATUS_WAIT_REPLY = 0;
	public static final byte STATUS_CANCELED_BY_LOCAL = 1;
	public static final byte STATUS_SUCCESS = 2;
	public static final byte STATUS_FAILED = 3;
	public static final byte STATUS_REJECT = 4;
	public static final byte STATUS_TRANSFERING = 5;
	public static final byte STATUS_CANCELED_BY_REMOTE = 6;
	public static final byte STATUS_PEER_OFFLINE = 7;
	public static final byte STATUS_TIMEOUT = 8;
	public static final byte RESUME_DOWNLOAD = 9;
	public static final byte RESUME_UPLOAD = 10;
	public static final byte STATUS_ERROR = 11;
	public static final byte STATUS_NOT_SUPPORT = 12;
	/**
	 * 10,240 bytes: the largest chunk length process asks for in one request.
	 */
	public static final int PROCESS_STEP = 1024 * 10;
	protected byte status;
	protected long taskId;
	protected byte type;
	protected int monetId;
	protected String mime;
	protected String error;
	/**
	 * Decimal text of taskId, sent with requests so replies can be matched back to this task in
	 * TaskCenter.prcOnReply.
	 */
	protected String fileLid;
	/**
	 * Set from the server reply; resume and cancel packets find the task by this value.
	 */
	protected String fileUid;
	protected String fileName;
	protected String filePath;
	protected byte[] preview;
	protected int fullSize;
	/**
	 * Bytes transferred so far, which is also the file position of the next chunk.
	 */
	protected int offset;
	public final byte getStatus() {
		return status;
	}

	public final void setStatus(byte status) {
		this.status = status;
	}

	public TransferTask() {
		this.status = STATUS_WAIT_REPLY;
		this.taskId = 0;
		this.type = UNKNOWN_TASK;
		this.monetId = 0;
		this.mime = null;
		this.error = null;
		this.fileLid = null;
		this.fileUid = null;
		this.fileName = null;
		this.filePath = null;
		this.preview = null;
		this.fullSize = 0;
		this.offset = 0;
		// Ids count up from the class-load time in milliseconds; fileLid is the same id as text.
		this.taskId = TransferTask.curId++;
		this.fileLid = Long.toString(this.taskId);
	}
	/**
	 * Only the waiting, transferring and two resume states count as active; every other value,
	 * unknown ones included, counts as over.
	 */
	public final boolean isOver() {
		boolean res = true;
		switch(this.status) {
		case STATUS_WAIT_REPLY:
		case STATUS_TRANSFERING:
		case RESUME_DOWNLOAD:
		case RESUME_UPLOAD:
			res = false;
			break;
		case STATUS_CANCELED_BY_LOCAL:
		case STATUS_SUCCESS:
		case STATUS_FAILED:
		case STATUS_REJECT:
		case STATUS_CANCELED_BY_REMOTE:
		case STATUS_PEER_OFFLINE:
		case STATUS_TIMEOUT:
		case STATUS_ERROR:
		case STATUS_NOT_SUPPORT:
		default:
			// we will let all the other status to be over
			break;
		}
		return res;
	}
	public final long getTaskId() {
		return this.taskId;
	}
	public final byte getType() {
		return this.type;
	}
	public final int getMonetId() {
		return this.monetId;
	}
	public final String getError() {
		return this.error;
	}
	public final String getMime() {
		// An empty or missing MIME type is guessed from the file path on first request and then
		// cached.
		if(StringUtils.isEmpty(this.mime)) {
			this.mime = Util.GuessMimeType(this.filePath);
		}
		return this.mime;
	}
	public final String getTaskIdStr() {
		return this.fileLid;
	}
	public final void setUId(String u) {
		this.fileUid = u;
	}
	public final String getFullPath(){
		return this.filePath;
	}
	public final int getLength() {
		return this.fullSize;
	}
	/**
	 * Whole kilobytes, rounded down: 10,500 bytes gives 10.
	 */
	public final int getKBLength(){
		return (this.fullSize / 1024);
	}
	public final void setOffset(int o) {
		this.offset = o;
	}
	/**
	 * Only upload tasks react. A task that has already left the waiting state answers with
	 * cancel(). Otherwise result 1 starts sending, 0, 2, 3, 4 and 5 end the task with the matching
	 * status (0 also keeps err), and any other value leaves it waiting.
	 */
	public final void setReply(int result, String err) {
		if(this.type == UPLOAD_TASK) {
			// meaning we canceled this upload but the server did not know this fact
			if(this.status != TransferTask.STATUS_WAIT_REPLY) {
				this.cancel();
			} else {
				switch(result) {
				case 0:
					this.error = err;
					this.status = TransferTask.STATUS_ERROR;
					this.finish();
					break;
				case 1:
					this.process();
					break;
				case 2:
					this.status = TransferTask.STATUS_REJECT;
					this.finish();
					break;
				case 3:
					this.status = TransferTask.STATUS_TIMEOUT;
					this.finish();
					break;
				case 4:
					this.status = TransferTask.STATUS_PEER_OFFLINE;
					this.finish();
					break;
				case 5:
					this.status = TransferTask.STATUS_NOT_SUPPORT;
					this.finish();
					break;
				}
			}
		}
	}
	public final void setPreview(byte[] data){
		this.preview = data;
	}
	public final byte[] getPreview(){
		return this.preview;
	}
	/**
	 * @return the fileName
	 */
	public final String getFileName() {
		return this.fileName;
	}
	/**
	 * @return the fileUid
	 */
	public final String getFileUid() {
		return this.fileUid;
	}
	public final int getProgress(){
		// Percent done, rounded down: offset 5,120 of 20,480 gives 25; an empty file reports 0
		// instead of dividing by zero.
		return this.fullSize == 0 ? 0 : (this.offset * 100 / this.fullSize);
	}
	public abstract void start(int code);
	public abstract void response(BytesReader brd);
	public abstract void process();
	public abstract void finish();
	public abstract void cancel();
	public abstract void onCancel();
	/**
	 * Set once at class load; each constructor call takes the next value.
	 */
	private static long curId = System.currentTimeMillis();
	/**
	 * Writes the fields as keys of an object the caller has already opened and closes afterwards;
	 * the preview is written Base64-encoded and only when present.
	 */
	public final void toObject(JSONStringer obj) {
		try {
			obj.key("taskId").value(taskId);
			obj.key("status").value(status);
			obj.key("type").value(type);
			obj.key("fileLid").value(fileLid);
			obj.key("fileUid").value(fileUid);
			obj.key("fileName").value(fileName);
			obj.key("filePath").value(filePath);
			obj.key("fullSize").value(fullSize);
			obj.key("offset").value(offset);
			obj.key("monetId").value(monetId);
			obj.key("mimeType").value(mime);
			if(this.preview != null) {
				obj.key("preview").value(Base64.encodeBytes(this.preview));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds a task from a toObject record, keeping the saved taskId and fileLid instead of the
	 * fresh ones the constructor assigns. A null mimeType is looked up from the file-name suffix,
	 * a preview that fails to decode stays null, and other JSON errors are printed with the partly
	 * filled task returned.
	 */
	public final static TransferTask parseFrJson(JSONObject obj) {
		TransferTask tk = null;
		try {
			int taskType = obj.getInt("type");
			switch(taskType) {
			case TransferTask.UPLOAD_TASK:
				tk = new UploadTask();
				break;
			case TransferTask.DOWNLOAD_TASK:
				tk = new DownloadTask();
				break;
			}
			tk.taskId = obj.getLong("taskId");
			tk.status = (byte) obj.getInt("status");
			tk.fileLid = obj.getString("fileLid");
			tk.fileUid = obj.isNull("fileUid") ? null : obj.getString("fileUid");
			tk.fileName = obj.getString("fileName");
			tk.filePath = obj.getString("filePath");
			tk.fullSize = obj.getInt("fullSize");
			tk.offset = obj.getInt("offset");
			tk.monetId = obj.getInt("monetId");
			if(!obj.isNull("mimeType")) {
				tk.mime = obj.getString("mimeType");
			} else {
				String suf = Util.getFileSuffix(tk.fileName);
				tk.mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suf);
			}
			if(obj.has("preview")) {
				try {
					tk.preview = Base64.decode(obj.getString("preview"));
				}catch(Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tk;
	}
}
