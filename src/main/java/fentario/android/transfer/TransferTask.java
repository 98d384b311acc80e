/*
 * Moves one file between the device and the server in segments of up to 50 KiB. start sends the
 * first request, which is an upload query, a first upload segment or a download request. Each
 * reply arriving through response triggers the next request until offset reaches length. finish
 * then reports a result code to the optional VMCallbackTask, stops the progress dialog for
 * non-asynchronous tasks and clears the task's strings. cancel, reached through FileCancelTask or
 * TransferProxy.cancelTask, also ends in finish.
 */
package fentario.android.transfer;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.vm.VMCallbackTask;
import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.local.dialog.MoProgress;
import fentario.android.local.dialog.ProgressWrapper;
import fentario.android.log.MoLog;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.BrowserPacket;
import fentario.android.script.ArrayDTMismatch;
import fentario.android.script.MoArray;
import fentario.android.sys.TSLProxy;

public class TransferTask
{
	/**
	 * Result codes passed to the callback; finish maps any status other than failed, succeeded or
	 * canceled to FAILED.
	 */
	public static final int CANCELED = 1;
	public static final int NO_PERMISSION = 2;
	public static final int FAILED = 3;
	public static final int SUCCESS = 0;

	public static final int STATUS_INIT = 0;
	public static final int		   STATUS_FINISHED = 1;
	public static final int 	STATUS_FAILED = 2;
	public static final int 	STATUS_SUCCEED = 3;
	public static final int 	STATUS_CANCELED = 4;
	public static final int STATUS_STARTED = 5;
	public static final int STATUS_INQUERY_UPLOAD = 6;
	public static final int STATUS_SEL_FILE = 7;
	public static final int		STATUS_ERROR = 8;
	private static final String LOG_TAG = "[Transfer Task]";
	/**
	 * Segment size in bytes, 51200. A 120000-byte file gives 2 full segments plus one of 17600
	 * bytes, so segNum is 3.
	 */
	public static final int SEG_LENGTH = 50 * 1024;

	//query upload status
	private static final byte UPLOAD_QUERY_EXIST = 0;
	private static final byte UPLOAD_QUERY_NOTEXIST = 1;
	//upload seg status
	private static final byte UPLOAD_SEG_SUCCEED = 0;
	private static final byte UPLOAD_SEG_FAILED = 1;
	//download file status
	private static final byte DOWNLOAD_SEG_SUCCEED = 0;
	private static final byte DOWNLOAD_SEG_FAILED = 1;

	public static final int UPLOAD  = 1;
	public static final int DOWNLOAD  = 2;
	public static final int DOWNLOADEX  = 3;
	
	/**
	 * Shared counter that gives each new task the next id, and replies are matched on that id.
	 */
	private static int curId = 0;
	private int id = 0;
	private int prgId = 0;
	private int type =0;
	private VMCallbackTask vmCall = null;
	private boolean asyn = true;
	private boolean query = true;
	
	
	private String fileName = null;
	private String filePath = null;
	private String servPath = null;
	private String fid = null;
	
	private long length = 0;
	private long offset = 0;	
	private int curSeg = 0;
	private int segNum = 0;	
	
	private int status = 0;

	TransferTask(String file, String path, int tp, boolean asy, boolean q,
			VMCallbackTask call) {
		id = curId++;
		type = tp;
		asyn = asy;
		query = q;
		vmCall = call;
		filePath = file;
		servPath = path;
		init();
	}
	
	public final int getId(){
		return id;
	}
		
	/**
	 * Removes the task first and marks it canceled, so finish skips a second removal and reports
	 * CANCELED.
	 */
	final void cancel(){
		TransferProxy.i().rmTask(this);
		status = STATUS_CANCELED;
		finish();
	}

	void response(int act, int msgId, BytesReader brd) {
		switch (act) {
		case 12: // upload file
			if (type == UPLOAD) {
				try {
					// This local status shadows the field, so the field is set through
					// this.status.
					int status = brd.readByte();
					if (status == UPLOAD_SEG_SUCCEED) {
						String log = String.format("upload file [%d/%d] complete: %s", curSeg, segNum, filePath);
						MoLog.i(LOG_TAG, log);
						if(!asyn){
							// Percent of segments sent: with 3 segments, the second
							// acknowledgement shows 66.
							MoProgress.updateProgress(prgId, curSeg * 100 / segNum);
						}
						// offset already counts the acknowledged segment, because upload advanced
						// it before sending.
						if (offset == length) {
							this.status = STATUS_SUCCEED;
							finish();
						}
						else
						{
							upload();
						}
					} else {
						String log = String.format("upload file [%d/%d] failed: %s", curSeg, segNum, filePath);
						MoLog.i(LOG_TAG, log);
						// status is still STATUS_STARTED here, so finish reports FAILED.
						finish();
					}
				}
				catch (ParseException e) {
					MoLog.e(LOG_TAG, "error in processing uploaded file", e);
					status = STATUS_FAILED;
					finish();
				}
			}
			break;
		case 13: // query upload file
			if (type == UPLOAD) {
				String log = String.format("query file: %s", fileName);
				MoLog.i(LOG_TAG, log);
				try {
					int status = brd.readByte();
					// If the server already holds part of the file, its length and offset replace
					// the local ones and segNum is recomputed for the remaining bytes. With 51200
					// of 120000 bytes held, left is 68800 and segNum is 2. Otherwise the values
					// from init stay and upload starts at zero.
					if (status == UPLOAD_QUERY_EXIST) {
						length = brd.readInt();
						offset = brd.readInt();
						int left = (int) (length - offset);
						segNum = left / TransferTask.SEG_LENGTH;
						if (left % SEG_LENGTH > 0) {
							segNum++;
						}
					}
					upload();
				} catch (ParseException e) {
					MoLog.e(LOG_TAG, "error in processing query upload file", e);
					status = STATUS_FAILED;
					finish();
				}
			}
			break;
		case 14: // download file
			if(type == DOWNLOAD || type == DOWNLOADEX){
				try{
					int status = brd.readByte();
					if (status == DOWNLOAD_SEG_SUCCEED) {
						// Each reply carries the total length and the offset of its data, so the
						// first reply also sets length for the later requests.
						length = brd.readInt();
						offset = brd.readInt();
						byte data[] = brd.readIntByte();
						String log = String.format("download file [%d/%d] complete: %s", offset+data.length, length, filePath);
						MoLog.i(LOG_TAG, log);
						if(!asyn){
							MoProgress.updateProgress(prgId, (int)((data.length+offset)*100/length));
						}
						// The chunk is written at the offset the server reported, into the file
						// that start created empty.
						RandomAccessFile  fos = new RandomAccessFile (filePath, "rw");
						try {
							fos.seek(offset);
							fos.write(data);
						} finally {
							fos.close();
						}
						offset += data.length;
						download();
					} else {
						String log = String.format("download file [%d/%d] failed: %s", offset, length, filePath);
						MoLog.i(LOG_TAG, log);
						finish();
					}
				} catch(Exception e){
					MoLog.e(LOG_TAG, "error in processing downloaded file", e);
					status = STATUS_FAILED;
					finish();
				}
			}
			break;
		default:
			break;
		}
	}
	
	void finish(){
		if (status != STATUS_CANCELED) {
			TransferProxy.i().rmTask(this);
		}
		int rsCode = FAILED;
		switch (status) {
		case STATUS_FAILED:
			rsCode = FAILED;
			break;
		case STATUS_SUCCEED:
			rsCode = SUCCESS;
			break;
		case STATUS_CANCELED:
			rsCode = CANCELED;
			break;
		}
		// The async task is popped before the callback runs, and the fields are read here before
		// clear nulls them at the end.
		if(vmCall!=null){
			AsynTaskProxy.i().popTask(vmCall.getId());
			vmCall.setInteger(rsCode);
			switch(type){
				case TransferTask.UPLOAD:
					vmCall.setString(filePath);
					break;
				case TransferTask.DOWNLOAD:
					vmCall.setString(servPath);
					break;
				case TransferTask.DOWNLOADEX:
					MoArray arr = new MoArray();
					arr.setKeyValue("url", servPath);
					arr.setKeyValue("path", filePath);
					arr.setKeyValue("name", fileName);
					arr.setKeyValue("status", rsCode);
					// If serialization throws ArrayDTMismatch, the callback gets an empty string.
					String tmp = "";
					try
					{
						tmp = arr.toStr();
					}
					catch (ArrayDTMismatch e){
						//ignore
					}
					arr.clear();
					vmCall.setString(tmp);
					break;
					default:
						break;
			}
			vmCall.perform();
		}
		if(!asyn){
			MoProgress.stop(prgId);
		}
		clear();
	}

	private void queryUpload(){
		MonetPacket pkt = BrowserPacket.genQueryUploadPacket(Long.toString(id), servPath, fid);
		NetworkProxy.i().sendPacket(pkt);
	}
	

	private void upload(){
		// This also covers an empty file, or a server that already holds every byte: the task
		// succeeds without sending.
		if (offset >= length) {
			status = STATUS_SUCCEED;
			finish();
		}
		else
		{
			try{
				// Segment length is the remaining bytes capped at SEG_LENGTH; at offset 102400 of
				// a 120000-byte file it is 17600.
				int len = (int) (length - offset);
				if (len > SEG_LENGTH)
				{
					len = SEG_LENGTH;
				}
				FileInputStream fis = new FileInputStream(filePath);
				byte data[] = new byte[len];
				try {
					fis.skip(offset);
					fis.read(data, 0, len);
				} finally {
					fis.close();
				}
				MonetPacket pkt = BrowserPacket.genUploadFilePacket(Integer.toString(id), servPath, fid, null, (int)length, (int)offset, data);
				// offset and curSeg advance before the acknowledgement arrives, and response
				// relies on this to detect the last segment.
				offset += len;
				curSeg++;
				NetworkProxy.i().sendPacket(pkt);
			}
			catch(Exception e){
				status = STATUS_FAILED;
				MoLog.e(LOG_TAG, "error in upload file", e);
				finish();
			}
		}
	}
	
	private void download(){
		int len =0;
		// Before the first reply, length is still 0, so a full segment is requested from offset 0.
		// Example: a 122880-byte file is fetched as 51200, 51200 and 20480 bytes; then len is 0
		// and the task succeeds.
		if(length==0){
			len = SEG_LENGTH;
		}else{
			len = (int) (length - offset);
		}
		
		if (len > SEG_LENGTH)
		{
			len = SEG_LENGTH;
		}
		if(len<=0){
			status = STATUS_SUCCEED;
			finish();
		}
		else
		{
			MonetPacket pkt = BrowserPacket.genDownloadFilePacket(Integer.toString(id), servPath, (int)offset, len);
			NetworkProxy.i().sendPacket(pkt);
		}
	}
	
	private void init(){
		switch(type){
			case UPLOAD:
				if(filePath!=null && servPath!=null){
					fileName = Util.getFileName(filePath);
					length = Util.getFileLength(filePath, 0);
					fid = getFileUid(filePath, servPath);
					offset = 0;
					curSeg = 0;
					segNum = (int)(length/TransferTask.SEG_LENGTH);
					if(length%TransferTask.SEG_LENGTH>0){
						segNum++;
					}
				}else{
					status = STATUS_ERROR;
				}
				break;
			case DOWNLOAD:
			case DOWNLOADEX:
				fileName = Util.getFileName(filePath);
				// Downloads always go to the external storage root, under the name taken from the
				// given path; that path's directory is dropped.
				filePath = Environment.getExternalStorageDirectory()+"/"+fileName;
				break;
		}
	}

	public void resume(){
		
	}
	public void start(){
		// Only a fresh task starts. A repeated call, or an upload built without both paths
		// (STATUS_ERROR), does nothing.
		if(status == STATUS_INIT){
			status = STATUS_STARTED;
			switch(type){
				case UPLOAD:
					if(!asyn)
					{
						// Non-asynchronous transfers show a progress dialog whose cancel action
						// runs a FileCancelTask for this task; prgId keeps the dialog id for
						// updates and stop.
						ProgressWrapper infor = new ProgressWrapper();
						prgId = infor.progressId;
						FileCancelTask tmp = new FileCancelTask(this);
						infor.cancelTaskId= tmp.getId();
						infor.cancel = true;
						infor.title = TSLProxy.trans("Processing...");
						infor.intermediate=false;
						CMDWrapper.showProgress(infor, 1);
					}
					if(query){
						// With query set, the server is first asked what it already has, and the
						// action 13 reply decides the start offset.
						queryUpload();
					}else{
						upload();
					}
					break;
				case DOWNLOAD:
				case DOWNLOADEX:
				{
					File file = new File(filePath);
					try {
						// An existing file is replaced by an empty one, so no old bytes remain
						// after the new data.
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
					} catch (IOException e) {
						MoLog.e(LOG_TAG, "create download file error", e);
						status = STATUS_FAILED;
						finish();
						break;
					}
					// Downloads have no query step, so the request goes out whatever query says.
					if(!asyn){
						ProgressWrapper infor = new ProgressWrapper();
						prgId = infor.progressId;
						FileCancelTask tmp = new FileCancelTask(this);
						infor.cancelTaskId= tmp.getId();
						infor.cancel = true;
						infor.title = TSLProxy.trans("Processing...");
						infor.intermediate=false;
						CMDWrapper.showProgress(infor, 1);
					}
					download();
					break;
				}
			}
		}
	}

	public void clear(){
		fileName = null;
		filePath = null;
		servPath = null;
		fid = null;
	}
	
	/**
	 * Returns the MD5 of the path, server path, length and last-modified time, so the id changes
	 * when the file or its target changes; the size is read again only while length is 0.
	 */
	public final String getFileUid(String file, String servPath){
		StringBuffer buf = new StringBuffer(file);
		buf.append(servPath);
		if (length == 0) {
			length = (int)Util.getFileLength(file, 0);
		}
		buf.append(length);
		long lm = Util.getLastModified(file);
		buf.append(lm);
		return Util.toPlainMD5(buf.toString());
	}
}
