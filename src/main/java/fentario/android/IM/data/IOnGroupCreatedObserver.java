/*
 * Callback that receives the outcome of a group creation, tied to a message id.
 */
package fentario.android.IM.data;

public interface IOnGroupCreatedObserver {
	public String GetMessageId();
	public void OnGroupCreated(byte type, String params, long timestamp, int errorcode);
}
