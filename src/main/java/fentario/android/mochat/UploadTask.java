package fentario.android.mochat;

import java.io.FileInputStream;

import fentario.android.command.CMDWrapper;
import fentario.android.common.BytesReader;
import fentario.android.common.ParseException;
import fentario.android.common.Util;
import fentario.android.net.MonetPacket;
import fentario.android.net.NetworkProxy;
import fentario.android.payload.FileTransferPayload;

public class UploadTask extends TransferTask {

	private static final String LOG_TAG = "[Upload Task]";
	
	public static final byte REPLY_ERROR = 0, REPLY_ACCEPT = 1,
								REPLY_REJECT = 2, REPLY_TIMEOUT = 3,
								REPLY_PEER_OFFLINE = 4, REPLY_NOT_SUPPORT = 5;
	
	public static final int SERVER_ERROR = 3, OFFLINE = 2, ONLINE = 1, INVALID_ID=4;
	
	/**
	 * Type 1 marks this task as an upload.
	 */
	protected UploadTask(){
		type = 1;
	}
	
	public UploadTask(int mid, String fullPath){
		super();
		type = 1;
		this.monetId = mid;
		this.filePath = fullPath;
		this.fileName = Util.getFileName(fullPath);
		// The file length is cast to int, so sizes are handled as int throughout the chunk
		// arithmetic.
		this.fullSize = (int) Util.getFileLength(fullPath, 0);
	}

	@Override
	public void cancel() {
        status = 1;
        MonetPacket pkt = FileTransferPayload.genCancel(this.fileLid, fileUid);
        NetworkProxy.i().sendPacket(pkt);
        finish();
	}

	@Override
	public void finish() {
		CMDWrapper.updateChat(32);
	}

	@Override
	public void process() {
		status = 5;
		try{
			// the file is sent in chunks of at most 10240 bytes
			int len = fullSize - offset;
			if(len>10240){
				len = 10240;
			}
			if(len > 0){
				FileInputStream fis = new FileInputStream(filePath);
				byte data[] = new byte[len];
				try {
					// Each chunk is read by reopening the file and skipping to offset. For example,
					// with fullSize 25000 the chunks are 10240, 10240 and 4520 bytes.
					fis.skip(offset);
					fis.read(data, 0, len);
				} finally {
					fis.close();
				}
				MonetPacket pkt = FileTransferPayload.genUploadFile(fileLid, monetId, fileUid, fullSize, offset, data);
				NetworkProxy.i().sendPacket(pkt);
			} else {
				status = 2;
				finish();
			}
		} catch (Exception e) {
			status = SERVER_ERROR;
			finish();
		}
	}

	@Override
	public void start(int flag){
		MonetPacket pkt = FileTransferPayload.genSendRequest(fileLid, monetId, fileLid, fileName, fullSize, this.preview);
		NetworkProxy.i().sendPacket(pkt);
	}
	
	@Override
	public void response(BytesReader brd) {
		// Replies count only while status is 5, the value process() sets while a chunk is in
		// flight. Replies arriving after a finish or cancel are ignored.
		if(status==5){
			try{
				int state = brd.readByte();
				switch(state){
				case REPLY_ACCEPT:{
					// An accepted reply advances offset by the chunk size. After the last short chunk,
					// offset passes fullSize, so process() sees len <= 0 and ends with status 2.
					offset += 10240;
					process();
					break;
				}
				case REPLY_REJECT:
				default:{
					status = SERVER_ERROR;
					finish();
				}
				}
			}catch(ParseException ex){
				status = SERVER_ERROR;
				finish();
			}
			CMDWrapper.updateChat(32);
		}
	}

	@Override
	public void onCancel() {
		status = 6;
		finish();
		CMDWrapper.updateChat(32);
	}
}
