package fentario.android.smartview;

/**
 * Shares its only signature with IRuntimeFlagsAndRefreshHandler, so one method satisfies both
 * interfaces.
 */
public interface IRuntimeFlagsChangedHandler {
	/**
	 * <br>when sub item's runtime flags changed, call the top item's function
	 * <br>for inner use
	 */
	public void OnRuntimeFlagsChanged(int runtimeFlags);
}
