/*
 * Builds file-transfer packets addressed to ConfigProxy.fileTransferSvcId. Each payload starts
 * with the caller's sequence string and an operation byte, followed by the file fields. Later
 * messages name a transfer by its fuid string, and data chunks carry explicit offsets, so one file
 * can be moved across several packets. On an IOException the trace is printed and the packet is
 * returned without a payload.
 */
package fentario.android.payload;

import java.io.IOException;

import fentario.android.common.BytesWriter;
import fentario.android.config.ConfigProxy;
import fentario.android.net.MonetPacket;

public class FileTransferPayload {
	public static final int SEND_REQUEST = 1;
	public static final int REPLY_REQUEST = 2;
	public static final int UPLOAD_FILE = 3;
	public static final int DOWNLOAD_FILE = 4;
	public static final int CANCEL = 5;
	
	public static final int ON_REQUEST = 51;
	public static final int ON_REPLY = 52;
	public static final int ON_RESUME_UPLOAD = 53;
	public static final int ON_RESUME_DOWNLOAD = 54;
	public static final int ON_CANCEL = 55;
	
	public static final MonetPacket genSendRequest(String seq,int toMonetId
			,String formFLId, String fileType,int fileSize,byte[] chunk)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.fileTransferSvcId;
		
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(seq);
			bwr.writeByte(SEND_REQUEST);
			bwr.writeInt(toMonetId);
			bwr.writeShortString(formFLId);
			bwr.writeShortString(fileType);
			bwr.writeInt(fileSize);
			// The chunk here is written with a short length prefix through writeShortBytes,
			// whereas genUploadFile writes its chunk with writeIntBytes.
			bwr.writeShortBytes(chunk);
			
			pkt.payload = bwr.toByteArray();
			bwr.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return pkt;
	}

	/**
	 * replyCode is written as a single byte after the fuid; its values are not interpreted here.
	 */
	public static final MonetPacket genReplyRequest(String seq, String fuid, byte replyCode)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.fileTransferSvcId;
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(seq);
			bwr.writeByte(REPLY_REQUEST);
			bwr.writeShortString(fuid);
			bwr.writeByte(replyCode);
			
			pkt.payload = bwr.toByteArray();
			bwr.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return pkt;
	}
	
	/**
	 * Each chunk carries the total size and its own start offset. For example, offset 8192 with a
	 * 4096-byte chunk covers bytes 8192 through 12287 of fullSize.
	 */
	public static final MonetPacket genUploadFile(String seq,int toMonetid, String fuid,int fullSize,int offset,byte[] chunk)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.fileTransferSvcId;
		try {
			BytesWriter bwr = new BytesWriter();
			bwr.writeVarChar(seq);
			bwr.writeByte(UPLOAD_FILE);
			bwr.writeInt(toMonetid);
			bwr.writeShortString(fuid);
			bwr.writeInt(fullSize);
			bwr.writeInt(offset);
			bwr.writeIntBytes(chunk);
			
			pkt.payload = bwr.toByteArray();
			bwr.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return pkt;
	}
	
	/**
	 * Sends the offset and chunkSize as ints and attaches no file bytes.
	 */
	public static final MonetPacket genDownloadFile(String seq,int toMonetid, String fuid,int offset,int chunkSize)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.fileTransferSvcId;
		
		try {
			BytesWriter bwr = new BytesWriter();
			bwr.writeVarChar(seq);
			bwr.writeByte(DOWNLOAD_FILE);
			bwr.writeInt(toMonetid);
			bwr.writeShortString(fuid);
			bwr.writeInt(offset);
			bwr.writeInt(chunkSize);
			
			pkt.payload = bwr.toByteArray();
			bwr.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return pkt;
	}
	
	/**
	 * Only the fuid follows the operation byte.
	 */
	public static final MonetPacket genCancel(String seq, String fuid)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.fileTransferSvcId;
		
		try {
			BytesWriter bwr = new BytesWriter();
			bwr.writeVarChar(seq);
			bwr.writeByte(CANCEL);
			bwr.writeShortString(fuid);
			
			pkt.payload = bwr.toByteArray();
			bwr.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return pkt;
	}
}
