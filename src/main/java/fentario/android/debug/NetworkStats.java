/*
 * Shows the network timing statistics from NetworkMonitor.makeStats as a page of black text lines,
 * one TextView per figure, in the order the class comment lists. The log file is read once, in the
 * constructor, and every line is built from that single NetworkData.
 */
package fentario.android.debug;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import fentario.android.StaticReg;
import fentario.android.constant.UIC;
import fentario.android.local.ScrollPage;

/**
 * Format:
 * total request & total time
 * Max wait & url
 * Min wait & url
 * Aver. wait
 * 
 * < 1s : ? , ? %
 * 1 - 2s : ? , ? %
 * 2 - 4s : ? , ? %
 * 4 - 7s : ? , ? %
 * > 7s : ? , ? %
 */
public class NetworkStats extends ScrollPage {
	public NetworkStats() {
		NetworkData data = NetworkMonitor.makeStats();
		init(data);
	}
	
	private void init(NetworkData data) {
		final LinearLayout ll = new LinearLayout(StaticReg.appCtx);
		ll.setOrientation(LinearLayout.VERTICAL);
		addView(ll);
		
		// Times are in seconds, because NetworkData divides the millisecond gaps by 1000.
		String txt = String.format("Total request & secs: %d , %f", data.totalRequest, data.totalSec);
		TextView tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
		
        // maxUrl and minUrl print as null when no request was recorded.
        txt = String.format("Max wait: %f , %s", data.maxSec, data.maxUrl);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
        
		txt = String.format("Min wait: %f , %s", data.minSec, data.minUrl);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
        
		// With no logged requests, the average and every percentage below divide zero by zero in
		// float arithmetic and print NaN.
		txt = String.format("Aver. wait: %f", data.getAver());
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
        
		// Each bucket line shows its count and its share of all requests. For example, 3 of 12
		// requests gives 100f * 3 / 12 = 25.000000; %% prints a literal percent sign.
		txt = String.format("< 1s : %d , %f %%", data.dist[0], 100f * data.dist[0] / data.totalRequest);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
		
		txt = String.format("1 - 2s : %d , %f %%", data.dist[1], 100f * data.dist[1] / data.totalRequest);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
		
		txt = String.format("2 - 4s : %d , %f %%", data.dist[2], 100f * data.dist[2] / data.totalRequest);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
		
		txt = String.format("4 - 7s : %d , %f %%", data.dist[3], 100f * data.dist[3] / data.totalRequest);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
		
		// The dist indices follow the NetworkData.segs boundaries of 0, 1, 2, 4 and 7 seconds, so
		// index 4 holds every request at 7 s or more.
		txt = String.format("> 7s : %d , %f %%", data.dist[4], 100f * data.dist[4] / data.totalRequest);
		tv = new TextView(StaticReg.appCtx);
        tv.setTextColor(Color.BLACK);
        tv.getPaint().setTextSize(UIC.DEFAULT_TEXT_SIZE);
        tv.setText(txt);
        ll.addView(tv);
	}
	
	@Override
	public boolean rightMenu() {
		return false;
	}

}
