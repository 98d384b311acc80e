/*
 * Background task whose perform cancels its TransferTask and then drops the reference;
 * TransferTask.start puts its id into the progress dialog as the cancel task.
 */
package fentario.android.transfer;

import fentario.android.asyntask.BaseTask;

public class FileCancelTask extends BaseTask {
	private TransferTask task = null;

	public FileCancelTask(TransferTask tk) {
		super(0);
		task = tk;
	}

	@Override
	public void perform() {
		task.cancel();
		clear();
	}

	@Override
	public void clear() {
		task = null;
		super.clear();
	}

}
