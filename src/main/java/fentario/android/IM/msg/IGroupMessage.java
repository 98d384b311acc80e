/*
 * Status codes and a sender convention shared by group messages. Codes 0 to 3 track an outgoing
 * send, 4 and 5 mark incoming read state, and sender id 0 means the local user.
 */
package fentario.android.IM.msg;

public interface IGroupMessage {
	public static final byte ST_SENDING = 0;
	public static final byte ST_SENT = 1;
	public static final byte ST_TIMEOUT = 2;
	public static final byte ST_FAILED = 3;
	
	/**
	 * used to set in GroupMessage display.
	 */
	public static final byte ST_INCOMING_UNREAD = 4;
	public static final byte ST_INCOMING_READ = 5;
	public static final int FROMID_ME = 0;
	
	public void SetStatus(byte st);
	public byte GetStatus();
	public String getMessageString();
	public boolean SetIsRead();
	public long getMsgId();
}
