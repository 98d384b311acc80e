/*
 * Lists smileys; tapping one pops the pending task whose id came in the "TASKID" extra, gives it
 * the smiley string for that position, runs it, clears it and closes.
 */
package fentario.android.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import fentario.android.IM.SmileyAdapter;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.sys.SmileyProxy;

@Deprecated
public class SmileyActivity extends ListActivity{

	private int tskId= -1;
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// If popTask returns null, nothing is sent and the activity just closes.
		BaseTask tsk= AsynTaskProxy.i().popTask(this.tskId);
		if (tsk!= null){
			tsk.setString(SmileyProxy.getStringByIndex(position));
			tsk.perform();
			tsk.clear();
		}
		this.finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it= this.getIntent();
		tskId= it.getIntExtra("TASKID", -1);
		SmileyAdapter adapter= new SmileyAdapter();
		this.setListAdapter(adapter);
	}
	
}
