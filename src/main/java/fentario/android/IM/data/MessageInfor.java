/*
 * Holds one message's text together with a direction-and-status code from the byte constants
 * below; type starts as UNSPECIFIED and txt as null.
 */
package fentario.android.IM.data;

public class MessageInfor {
  public static final byte UNSPECIFIED      = 0;
  public static final byte INCOMING_READ = 1;
  public static final byte INCOMING_UNREAD    = 2;
  public static final byte OUTGOING_SENT = 3;
  public static final byte OUTGOING_DELIVERED    = 4;
  public static final byte OUTGOING_READ = 5;
  public static final byte OUTGOING_FILE = 6;
  public static final byte INCOMING_FILE = 7;
  public static final byte OUTGOING_NORMAL = 8;

  public byte type = UNSPECIFIED;
  
  public String txt = null;
}
