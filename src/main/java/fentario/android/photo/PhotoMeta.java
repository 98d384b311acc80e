/*
 * Holds the state of one photo upload: album, file, title, header flag and status, plus a message
 * id taken when the object is created. getProgress estimates progress from the time elapsed since
 * creation.
 */
package fentario.android.photo;

import fentario.android.common.Util;
import fentario.android.sys.MessageId;

public class PhotoMeta {
	public static final int UPLOADING = 0x00;
	public static final int SUCCEED = 0x01;
	public static final int FAILED = 0x02;
	
	private long startTime = Util.getCurtime();
	
	String fileName = null;
	String title = null;
	String albumId = null;
	String photoId = null;
	String error = null;
	boolean fHasHeader = false;
	String msgId = MessageId.getNextSId();
	int status = UPLOADING;

	public PhotoMeta(String aid, String t, String file, boolean fHasHeader) {
		this.albumId = aid;
		this.fileName = file;
		this.fHasHeader = fHasHeader;
		this.title = t;
	}
	
	public void setPhotoId(String pid) { photoId = pid; }
	/**
	 * Finished uploads (succeeded or failed) report 100. While uploading, progress is elapsed
	 * milliseconds divided by 100, held at 99 past 10 seconds; for example, 4500 ms gives 45.
	 */
	public int getProgress() {
		if(status != UPLOADING){
			return 100;
		}
		long diff = Util.getCurtime() - startTime;
		if(diff > 10000){
			return 99;
		}
		
		return (int)diff / 100;
	}


}
