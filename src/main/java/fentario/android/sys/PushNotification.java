/*
 * Mutable holder for one push's fields; -1 and empty strings mean absent.
 */
package fentario.android.sys;

public class PushNotification {
	public int     Sender = -1;
	public String  Alert = "";
	public String  PacketHexStr = "";
	public int     TabIndex = -1;
	public String  From = ""; 
}
