/*
 * Contract and constants for private-chat messages that track delivery: per-message delivery
 * states, report kinds, acknowledgment codes and the JSON keys used to persist them.
 */
package fentario.android.IM.msg;

public interface IMoChatMessage {
	/**
	 * States 0 to 2 and 5 to 7 belong to outgoing messages, and 3 and 4 to incoming ones. The
	 * numbers are not in lifecycle order, so compare them by equality only.
	 */
	public static final byte OUTGOING_SENT			= 0;
	public static final byte OUTGOING_DELIVERED	= 1;
	public static final byte OUTGOING_READ			= 2;
	public static final byte INCOMING_UNREAD		= 3;
	public static final byte INCOMING_READ		= 4;
	public static final byte OUTGOING_SENDING		= 5;
	public static final byte OUTGOING_TIMEOUT		= 6;
	public static final byte OUTGOING_FAILED		= 7;
	
	public static final byte REPORT_SEND	= 1;
	public static final byte REPORT_READ	= 2;
	
	/**
	 * Acknowledgment codes are separate from the delivery states above but reuse the same numbers.
	 * For example, 1 is both REPORT_ACK_SC_SENT and OUTGOING_DELIVERED.
	 */
	public static final byte REPORT_ACK_SC_SENT			= 1;
	public static final byte REPORT_ACK_SC_DELIVER	= 4;
	public static final byte REPORT_ACK_CS_RECEIVED	= 3;
	public static final byte REPORT_ACK_CS_READ		= 5;
	public static final byte REPORT_ACK_SC_READ		= 6;
	
	/**
	 * Persisted key names. UNIQUE_ID and FORE_COLOR are spelled differently from the group message
	 * keys.
	 */
	public static final String UNIQUE_ID	= "uniqueId";
	public static final String TEXT_MSG	= "text";
	public static final String TIMESTAMP  = "timeStamp";
	public static final String SENT_STATUS = "sentStatus";
	public static final String INCOMING     = "incoming";
	public static final String FORE_COLOR = "foreColor";
	public static final String MESSAGE_ID = "msgId";
	
	public boolean IsPushed();
	public void setServerId(String serverId);
	public String getMessageString();
	public boolean reportDeliverStatus(byte reportType);
	public byte getDeliverStatus();
	public void setDeliverStatus(byte b, boolean updateSession);
}
