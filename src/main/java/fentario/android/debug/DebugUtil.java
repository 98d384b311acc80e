/*
 * Timing helpers: track() sets a base time, and each check() logs the milliseconds since the
 * previous track or check, then moves the base forward so consecutive checks give split times.
 */
package fentario.android.debug;

import android.os.SystemClock;

import fentario.android.log.MoLog;

public class DebugUtil {
	public static final void showMemory() {
		showMemory(null);
	}
	
	public static final void showMemory(String s) {
	}
	
	
	private static long prv = 0;
	public static final synchronized void track() {
		MoLog.d("[System Clock]", "Start tracking");
		prv = SystemClock.uptimeMillis();
	}
	
	public static final synchronized void check(String message) {
		long cur = SystemClock.uptimeMillis();
		MoLog.d("[System Clock]",  message + " : " + (cur - prv));
		prv = cur;
	}
}
