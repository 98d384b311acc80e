/*
 * Builds feed-service request packets, all addressed to ConfigProxy.noteSvcId. Each payload
 * carries the decimal seqId string, then an operation code byte and its fields. Every builder
 * creates its own BytesWriter, so unlike the chat-room payloads these need no locking. The private
 * builders print an IOException and still return the bytes written so far. getUploadPhoto either
 * embeds resized image bytes or leaves the file on disk and records its path on the packet.
 */
package fentario.android.payload;

import java.io.IOException;
import java.util.ArrayList;

import fentario.android.common.BytesWriter;
import fentario.android.common.Util;
import fentario.android.config.ConfigProxy;
import fentario.android.feeds2.PhotoInfo;
import fentario.android.net.MonetPacket;

public class FeedsPayload {
	/**
	 * Operation codes, each written as one byte after the sequence id string.
	 */
	public static final int GET_FEEDS = 1;
	public static final int GET_FEED_IDS = 2;	
	public static final int GET_TAB_MENU = 3;
	public static final int GET_FEEDS_EX = 4;
	public static final int GET_FEEDS_EX_1 = 5;
	
	public static final int POST_SAYING = 11;
	public static final int UPLOAD_PHOTO = 12;
	
	public static final int ON_NEW_FEEDS = 21;
	public static final int ON_REFRESH = 22;	
	
	public static final MonetPacket genGetFeeds(long seqId ,ArrayList<Long> ids)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.noteSvcId;
		byte[] payload = genGetFeedsPayload(
				String.valueOf(seqId),
				ids);
		pkt.payload = payload;
		return pkt;
	}
	
	public static final MonetPacket genGetFeedIDs(long seqId ,int rsp_max)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.noteSvcId;
		byte[] payload = genGetFeedIDPayload(
				String.valueOf(seqId), rsp_max);
		pkt.payload = payload;
		return pkt;
	}
	
	public static final MonetPacket genGetTabMenu(long seqId ,String lang)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.noteSvcId;
		byte[] payload = genGetTabMenu(
				String.valueOf(seqId), lang);
		pkt.payload = payload;
		return pkt;
	}
	
	public static final MonetPacket genGetFeedsEx_1(long seqId ,int rsp_max, ArrayList<byte[]> ids)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.noteSvcId;
		byte[] payload = genGetFeedsEx_1_Payload(
				String.valueOf(seqId), rsp_max, ids);
		pkt.payload = payload;
		return pkt;
	}
	
	public static final MonetPacket getPostSaying(long seqId, String sayLine)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.noteSvcId;
		byte[] payload = genPostSayingPayload(
				String.valueOf(seqId),sayLine);
		pkt.payload = payload;
		return pkt;
	}
	
	/**
	 * Unlike the other builders, this one writes its payload inline. On an IOException the stack
	 * trace is printed and the packet is returned without its payload set.
	 */
	public static final MonetPacket getUploadPhoto(long seqId, PhotoInfo pi)
	{
		MonetPacket pkt = new MonetPacket();
		pkt.msgType = ConfigProxy.noteSvcId;
	
		try 
		{
			BytesWriter bwr = new BytesWriter();
			
			bwr.writeVarChar(String.valueOf(seqId));
			bwr.writeByte(UPLOAD_PHOTO);
			// A fixed short value of 1 comes before the title and description, which are both
			// written as short strings.
			bwr.writeShort(1);
			bwr.writeShortString(pi.fTitle);
			bwr.writeShortString(pi.fDescription);
			// Decides how the image travels. Files larger than 65536 bytes get flag 2 and every
			// other file keeps flag 0. For example, a 100000-byte file takes the resize branch,
			// while a file of exactly 65536 bytes does not.
			byte flag = 0;
			if(65536<Util.getFileLength(pi.filePath, 0)){
				flag = 2;	
			}

			switch(flag){
			case 1:
			{//normal				
				byte[] theByte = Util.resizeFile(pi.filePath, 480);
				bwr.writeIntBytes(theByte);
				theByte = null;	
			}			
			break;
			case 2: {
				// The bytes returned by resizeFileBySize2 are embedded with an int length prefix,
				// and pkt.file stays unset on this branch.
				byte[] theByte = Util.resizeFileBySize2(pi.filePath, 
						pi.fHasHeader, 480, 65536, ConfigProxy.imgFetchQuality);		
				bwr.writeIntBytes(theByte);
				theByte = null;
			}
			break;
			case 0:{
				// Files at or under the limit are not copied into the payload: only their length
				// is written, and pkt.file carries the path. For example, a 40000-byte file adds
				// just the int 40000.
				bwr.writeInt((int)Util.getFileLength(pi.filePath,0));
				pkt.file = pi.filePath;
			}
			break;
			}
			pkt.payload = bwr.toByteArray();
			bwr.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return pkt;
	}
	
	private static byte[] genGetFeedsPayload(String strSeq,
			ArrayList<Long> ids) {
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(GET_FEEDS);
			// The count comes first, then each id in list order. An empty list writes only the
			// zero count.
			bwr.writeInt(ids.size());
			for ( int i = 0 ; i < ids.size() ; i++ )
			{
				bwr.writeLong(ids.get(i));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	private static byte[] genGetFeedIDPayload(String strSeq,
			int rsp_max) {
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(GET_FEED_IDS);
			bwr.writeInt(rsp_max);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	private static byte[] genGetTabMenu(String strSeq,
			String lang) {
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(GET_TAB_MENU);
			bwr.writeVarChar(lang);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	private static byte[] genGetFeedsEx_1_Payload(String strSeq,
			int rsp_max , ArrayList<byte[]> ids) {
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(GET_FEEDS_EX_1);
			// The response cap and the id count are both written with writeShort, and each id is
			// written as a byte array through writeTinyBytes.
			bwr.writeShort(rsp_max);
			bwr.writeShort(ids.size());
			for ( int i = 0 ; i < ids.size() ; i++ )
			{
				bwr.writeTinyBytes(ids.get(i));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bwr.toByteArray();
	}
	private static byte[] genPostSayingPayload(String strSeq,
			String  sayingLine) {
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(POST_SAYING);
			bwr.writeShortString(sayingLine);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bwr.toByteArray();
	}
	
	/**
	 * Always resizes with Util.resizeFile at 480 and embeds the result, using the same header
	 * layout as getUploadPhoto.
	 */
	private static byte[] genUploadPhoto(String strSeq,
			PhotoInfo image) {
		BytesWriter bwr = new BytesWriter();
		try {
			bwr.writeVarChar(strSeq);
			bwr.writeByte(UPLOAD_PHOTO);
			bwr.writeShort(1);
			bwr.writeShortString(image.fTitle);
			bwr.writeShortString(image.fDescription);
			byte[] theByte ;
			theByte = Util.resizeFile(image.filePath, 480);
			bwr.writeIntBytes(theByte);
			theByte = null;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bwr.toByteArray();
	}	
}
