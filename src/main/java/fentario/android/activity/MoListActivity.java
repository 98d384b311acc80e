package fentario.android.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.asyntask.ListTask;

/**
 * usage:<br>
 * an activity for show a list of items (from taks) for user to pick one
 */
public class MoListActivity extends ListActivity {
	private int tskId = -1;
	private ListTask tsk = null;
	private boolean manuaClose=false;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (tsk != null) {
			tsk.setInteger(position);
			tsk.perform();
			tsk.clear();
		}
		// Marks the close as a selection so the task is not re-added.
		manuaClose=true;
		tsk=null;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tskId = getIntent().getIntExtra("TASKID", -1);
		if (tskId != -1) {
			// The task is removed from the registry while shown; onSaveInstanceState puts it back
			// unless a selection closed the list.
			BaseTask tk = AsynTaskProxy.i().popTask(tskId);
			// a list task
			if (tk != null && tk.getType() == BaseTask.LIST_TASK) {
				tsk = (ListTask) tk;
				setListAdapter(tsk.adpt);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (!manuaClose) {//ensure add back the task to the tasklist
			if (tsk != null && AsynTaskProxy.i().getTask(tskId) == null)
				AsynTaskProxy.i().addTask(tsk);
			outState.putInt("TASKID", tskId);
		}
	}
}
