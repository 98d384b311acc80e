/*
 * Displays a plain ProgressBar for the ProgressWrapper passed to setInfor before start, and closes
 * at once if there is none. Destroying the activity drops the wrapper, so each showing needs a new
 * setInfor.
 */
package fentario.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

import fentario.android.StaticReg;
import fentario.android.local.dialog.ProgressWrapper;

/**
 * usage:<br>
 * an activity for show progressbar
 */
public class ProgressActivity extends Activity {
	private static ProgressActivity ins=null;
	private static ProgressWrapper infor=null;
	private int id=0;
	private ProgressBar prg=null;
	/**
	 * A wrapper that is being replaced is cleared before the new one is kept.
	 */
	public static void setInfor(ProgressWrapper i){
		if(infor!=null)
			infor.clear();
		infor=i;
	}
	public static void updateText(int id,String txt){
	}
	public static void updateProgress(int id,int percent){
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(infor==null){
			finish();
		}else{
			id=infor.progressId;
			prg = new ProgressBar(StaticReg.appCtx);
			setContentView(prg);
			ins=this;
		}
	}
	@Override
	protected void onDestroy() {
		ins=null;
		infor=null;
		if(prg!=null)
			prg.clearAnimation();
		prg=null;
		super.onDestroy();
	}
}
