/*
 * Abstract list task that carries a list adapter; clear drops the adapter before the base cleanup.
 */
package fentario.android.asyntask;

import android.widget.BaseAdapter;

public abstract class ListTask extends BaseTask {
	public BaseAdapter adpt = null;

	public ListTask() {
		super(LIST_TASK);
	}

	@Override
	public void clear() {
		adpt = null;
		super.clear();
	}

}
