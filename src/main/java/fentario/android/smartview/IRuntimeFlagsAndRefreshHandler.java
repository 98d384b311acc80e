/*
 * Combines the runtime-flags callback with a refresh entry point and registration of message ids.
 */
package fentario.android.smartview;

public interface IRuntimeFlagsAndRefreshHandler {

	public void OnRuntimeFlagsChanged(int runtimeFlags);

	public void Refresh(boolean silently);
	
	/**
	 * for the request/response binding
	 */
	public void RegisterMsgId(long msgID);
}
