/*
 * Holds one history entry: a url plus an integer flag callers update.
 */
package fentario.android.history;

public class HistoryItem {
	public String url = null;
	public int flag = 0;

	public HistoryItem(String url) {
		this.url = url;
	}
}
