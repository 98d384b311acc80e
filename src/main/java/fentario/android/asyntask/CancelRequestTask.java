/*
 * When performed, invalidates the message id held by HistoryProxy and then unregisters itself.
 */
package fentario.android.asyntask;

import fentario.android.history.HistoryProxy;

public class CancelRequestTask extends BaseTask {
	public CancelRequestTask() {
		super(UNSPECIFIED);
	}

	@Override
	public void perform() {
		HistoryProxy.i().invalidMsgId();
		clear();
	}
}
