/*
 * Appends the user's input, URL-encoded, to an action URL and runs the result as a command.
 */
package fentario.android.asyntask;

import java.net.URLEncoder;

import fentario.android.command.CMDWrapper;

public class QuickInputTask extends BaseTask {
	private String actUrl = null;

	public QuickInputTask(int pageId, String url, int mode) {
		super(QUICK_INPUT_TASK);
		actUrl = url;
		arg = mode;
		fPageId = pageId;
	}	

	@Override
	public void perform() {
		if (actUrl != null) {
			// The single-argument encode uses the platform default charset; "a b" becomes "a+b"
			// before it is appended.
			String toSend = actUrl.concat(URLEncoder.encode(str));
			// OR-ing with 0 passes the mode through unchanged.
			CMDWrapper.executeCmds(fPageId, toSend, null, arg | 0);
		}
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		actUrl = null;
	}
}
