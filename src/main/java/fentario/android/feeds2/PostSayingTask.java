/*
 * Background task that hands its feed item and action to the feeds adapter when performed. It then
 * clears both references, so the finished task holds neither.
 */
package fentario.android.feeds2;

import fentario.android.asyntask.BaseTask;

public class PostSayingTask extends BaseTask {
	private FeedActionEx fAction = null;
	private FeedItem fRequestItem = null;

	public PostSayingTask(FeedItem item, FeedActionEx action) {
		super(6);

		fAction = action;
		fRequestItem = item;
	}

	@Override
	public void perform() {
		FeedsAdapter.I().OnActionTextInput(fRequestItem, fAction, str);
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		fRequestItem = null;
		fAction = null;
	}
}
