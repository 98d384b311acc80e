/*
 * Contract for items held in MessageRetryProxy's queue, keyed by getMessageString and polled for
 * resending.
 */
package fentario.android.IM.msg;

import org.json.JSONStringer;

public interface IResend {
	public String getMessageString();
	public boolean isTimeout();
	public boolean needResend();
	public void resend();
	public void appendToJSON(JSONStringer root);
}
