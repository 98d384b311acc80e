/*
 * Shows a message and one button per label from the ShowMsgBoxTask whose id is in the static
 * taskId, which must be set before the activity starts. A click pops the task, hands it the index
 * of the pressed button and performs it. The static instance lets close() finish the box from
 * outside. The back key is swallowed, so the user has to pick a button.
 */
package fentario.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fentario.android.StaticReg;
import fentario.android.asyntask.AsynTaskProxy;
import fentario.android.asyntask.BaseTask;
import fentario.android.asyntask.vm.ShowMsgBoxTask;
import fentario.android.constant.UIC;
import fentario.android.sys.SystemProxy;

/**
 * usage:<br>
 * an activity for show messagebox
 */
public class MessageBoxActivity extends Activity implements View.OnClickListener {
	/**
	 * Shared by the caller and the activity; close() only acts when the given id matches it.
	 */
	public static int taskId = -1;
	private static MessageBoxActivity ins = null;

	public static final void close(int tskId) {
		if (ins != null && MessageBoxActivity.taskId == tskId)
			ins.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		BaseTask tk = AsynTaskProxy.i().getTask(taskId);
		if (tk == null)
			finish();
		if (tk instanceof ShowMsgBoxTask) {
			ShowMsgBoxTask tskbox = (ShowMsgBoxTask) tk;
			setContentView(initView(tskbox));
			ins = this;
		} else
			finish();
	}

	private LinearLayout initView(ShowMsgBoxTask boxtsk) {
		LinearLayout ll = new LinearLayout(StaticReg.appCtx);
		ll.setPadding(20, 5, 20, 5);
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);
		if (boxtsk.getMessage() != null) {
			TextView txt = new TextView(StaticReg.appCtx);
			txt.setMinimumWidth(SystemProxy.getScreenW() * 2 / 3);
			txt.setGravity(Gravity.CENTER_HORIZONTAL);
			txt.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
			txt.setText(boxtsk.getMessage());
			ll.addView(txt);
		}
		if (boxtsk.getBtns() != null) {
			String[] bs = boxtsk.getBtns();
			int cnt = bs.length;
			for (int i = 0; i < cnt; i++) {
				Button btn = new Button(StaticReg.appCtx);
				btn.setText(bs[i]);
				// Each button's id is its index in the label array, and onClick passes that index
				// to the task.
				btn.setId(i);
				btn.setOnClickListener(this);
				ll.addView(btn);
			}
		}
		return ll;
	}

	@Override
	protected void onDestroy() {
		ins = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			int idx = v.getId();
			// The task is popped, so a later click cannot perform it again; the activity closes
			// even when the task is already gone.
			BaseTask tk = AsynTaskProxy.i().popTask(taskId);
			if (tk != null) {
				tk.setInteger(idx);
				tk.perform();
				tk.clear();
			}
			this.finish();
		}
	}
	/**
	 * prevent from closing this.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			return true; 
		} else { 
			return  super.onKeyDown(keyCode, event);
		}
	} 
}
