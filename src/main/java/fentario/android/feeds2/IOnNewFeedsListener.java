/*
 * Callbacks for new-feeds notifications and for the end of a feeds load.
 */
package fentario.android.feeds2;

public interface IOnNewFeedsListener {
	void OnNewFeedsNotify();

	void OnFeedsLoaded();
}
