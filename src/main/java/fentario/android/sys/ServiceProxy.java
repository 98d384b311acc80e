/*
 * Lazily fetches and caches Android system service managers from the application context in
 * StaticReg.appCtx. Each getter checks its static field, calls getSystemService with the matching
 * Context constant on first use, casts the result and returns the cached instance on later calls.
 * StaticReg.appCtx must be set before any getter runs, or the first call will fail with a
 * NullPointerException.
 */
package fentario.android.sys;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import fentario.android.StaticReg;

public final class ServiceProxy {
	/**
	 * Each field stays null until its getter's first call; if getSystemService returns null the
	 * field stays null and the next call asks again.
	 */
	private static NotificationManager   noteMgr    = null;
	private static PowerManager          powerMgr   = null;
	private static LocationManager       locateMgr  = null;
	private static Vibrator              vibrator   = null;
	private static TelephonyManager      telMgr     = null;
	private static WindowManager         winMgr     = null;
	private static InputMethodManager    ime        = null;
	private static ClipboardManager      clip       = null;
	private static AudioManager          ring       = null;
	private static ConnectivityManager   connect    = null;
	private static AlarmManager          alarm      = null;
	
	public final static Vibrator getVibrator() {
		if (vibrator == null)
			vibrator = (Vibrator) StaticReg.appCtx.getSystemService(Context.VIBRATOR_SERVICE);
		return vibrator;
	}
	public final static NotificationManager getNoteService() {
		if (noteMgr == null)
			noteMgr = (NotificationManager) StaticReg.appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		return noteMgr;
	}
	public final static PowerManager getPowerService() {
		if (powerMgr == null)
			powerMgr = (PowerManager) StaticReg.appCtx.getSystemService(Context.POWER_SERVICE);
		return powerMgr;
	}
	public final static LocationManager getLocationService() {
		if (locateMgr == null)
			locateMgr = (LocationManager) StaticReg.appCtx.getSystemService(Context.LOCATION_SERVICE);
		return locateMgr;
	}
	public final static TelephonyManager getTelephonyService() {
		if (telMgr == null)
			telMgr = (TelephonyManager) StaticReg.appCtx.getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr;
	}
	public final static WindowManager getWindowService() {
		if (winMgr == null)
			winMgr = (WindowManager) StaticReg.appCtx.getSystemService(Context.WINDOW_SERVICE);
		return winMgr;
	}
	public final static InputMethodManager getInputMgr() {
		if (ime == null)
			ime = (InputMethodManager) StaticReg.appCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		return ime;
	}
	/**
	 * The cast target is android.text.ClipboardManager, as imported above, not the android.content
	 * one.
	 */
	public final static ClipboardManager getClipboard() {
		if (clip == null)
			clip = (ClipboardManager) StaticReg.appCtx.getSystemService(Context.CLIPBOARD_SERVICE);
		return clip;
	}
	/**
	 * Returns the AUDIO_SERVICE manager.
	 */
	public final static AudioManager getRingtone() {
		if ( ring==null ) {
			ring = (AudioManager)(StaticReg.appCtx.getSystemService(Context.AUDIO_SERVICE));
		}
		return ring;
	}
	public final static ConnectivityManager getConnectManager() {
		if ( connect==null ) {
			connect = (ConnectivityManager)(StaticReg.appCtx.getSystemService(Context.CONNECTIVITY_SERVICE));
		}
		return connect;
	}
	/**
	 * Returns the ALARM_SERVICE manager, cached like the others.
	 */
	public final static AlarmManager getAlarmManager() {
		if ( alarm==null ) {
			alarm = (AlarmManager)(StaticReg.appCtx.getSystemService(Context.ALARM_SERVICE));
		}
		return alarm;
	}
}
