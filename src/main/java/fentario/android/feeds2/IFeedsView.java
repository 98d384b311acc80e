/*
 * Callbacks a feeds view receives for refresh state, load completion and scrolling.
 */
package fentario.android.feeds2;

public interface IFeedsView {
	void OnFeedsLoaded();

	void OnFeedsRefreshing(boolean scrollToLoading);

	void ScrollToTop();
}
