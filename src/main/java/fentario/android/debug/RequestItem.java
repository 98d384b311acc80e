/*
 * Holds one network request's send and receive times in wall-clock milliseconds. toText writes
 * them as "sent received url", with a null URL written as empty.
 */
package fentario.android.debug;

public class RequestItem {
	long msgId = 0;
	
	private long sent = 0;
	private long get = 0;
	
	String url = null;
	
	public RequestItem(long id, String requestUrl) {
		sent = System.currentTimeMillis();
		msgId = id;
		
		url = requestUrl;
	}
	
	public final void received() {
		get = System.currentTimeMillis();
	}
	
	public final String toText() {
		return String.format("%d %d %s", sent, get, (url == null ? "" : url));
	}
	
	final void clear() {
		url = null;
	}
}
