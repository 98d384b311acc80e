/*
 * Keeps the socket connection checked through a chain of one-shot alarms. StartPing replaces any
 * pending alarm with one fCurrAlarm ms ahead and records its time, and PingReceiver calls
 * StartPing again each time the alarm fires. CheckPing queues CheckPingWorke on the BGHandler
 * thread, which checks the TCP connection, pings when online, and holds a partial wake lock when
 * offline.
 */
package fentario.android.sys;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import fentario.android.StaticReg;
import fentario.android.command.BGHandler;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.net.NetworkProxy;
import fentario.android.net.TCPHandler;

public class PingProxy {
	/**
	 * MIN_ALARM and MAX_ALARM are both 600000 ms and INC is 0, so StartPing always schedules 10
	 * minutes ahead.
	 */
	private static final int MIN_ALARM = 600000;
	private static final int MAX_ALARM = 600000;
	private static final int INC = 0;

	private static final int PING_TIMEOUT_N = 10000;
	private static final int PING_TIMEOUT_L = 20000;

	private static PingProxy gInstance = null;
	/**
	 * Holds the elapsed-realtime of the next alarm, or Long.MAX_VALUE when there is none; it is
	 * static and volatile so that ValidByTime can read it without an instance.
	 */
	protected static volatile long gTriggerAtTime = Long.MAX_VALUE;

	private int fCurrAlarm = MIN_ALARM;

	private PendingIntent fPingIntent;

	private PingProxy() {
		fPingIntent = null;
	}

	public static PingProxy I() {
		if (gInstance == null) {
			gInstance = new PingProxy();
		}
		return gInstance;
	}

	/**
	 * Register a one-shot ping alarm. The interval grows by INC up to MAX_ALARM
	 * while there are no user requests, and is reset to MIN_ALARM otherwise.
	 */
	public synchronized void StartPing(Context context)
	{
		StopPing();

		Intent it = new Intent(StaticReg.appCtx, PingReceiver.class);
		it.setAction(PingReceiver.ACT_CHECK_PING);

		long lastUserRequest = NetworkProxy.i().GetLastUserRequestTime();
		if ((SystemClock.elapsedRealtime() - lastUserRequest) > fCurrAlarm) {
			fCurrAlarm += INC;

			if (fCurrAlarm > MAX_ALARM) {
				fCurrAlarm = MAX_ALARM;
			}
		} else {
			fCurrAlarm = MIN_ALARM;
		}

		long triggerTime = SystemClock.elapsedRealtime() + fCurrAlarm;
		// The PendingIntent is kept so that StopPing can cancel exactly this alarm.
		fPingIntent = AlarmProxy.RegisterOne(it, triggerTime); // Register next alarm now
		recTriggerTime(triggerTime);

		MoLog.i("[PingProxy]", "raota" + fCurrAlarm);
	}

	public synchronized void StopPing()
	{
		if (fPingIntent != null) {
			AlarmProxy.Stop(fPingIntent);
			recTriggerTime(Long.MAX_VALUE);
			fPingIntent = null;
		}
	}

	class CheckPingWorke implements Runnable {
		private boolean fAcquireCPU = false;
		private String fTag = "";

		public CheckPingWorke(boolean acquireCpu, String tag) {
			fAcquireCPU = acquireCpu;
			fTag = tag;
		}

		@Override
		public void run() {
			if (TCPHandler.IsBusy()) {
				if (OptionFlag.IsDebugEnabled()) {
					MoLog.i(fTag, "NB");
				}
				return;
			}
			NetworkProxy net = NetworkProxy.i();

			if (OptionFlag.IsDebugEnabled()) {
				MoLog.i(fTag, "cp");
			}

			// With push on and C2DM enabled, the check is given Long.MAX_VALUE; otherwise it is
			// given 330000 ms.
			long pingTimeout = ConfigProxy.gIsPushEnabled //
					&& OptionFlag.IsC2DMEnabled() ? Long.MAX_VALUE : 330000L;

			if (TCPHandler.checkConnection(pingTimeout, false)) {
				int timeout = 0;
				if (TCPHandler.isOnline()) {
					net.SendPingpongViaSocket();
					// Twenty seconds after the ping, the connection is checked again, and the
					// result is only logged.
					BGHandler.i().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							boolean connected = TCPHandler.checkConnection(PING_TIMEOUT_L, false);
							if (OptionFlag.IsDebugEnabled()) {
								MoLog.i(fTag, "delayCheckConn: " + connected);
							}
						}
					}, PING_TIMEOUT_L);
					fAcquireCPU = false;
				} else {
					if (OptionFlag.IsDebugEnabled()) {
						MoLog.i(fTag, "notOnLine");
					}
					// Give enough time to reconnect
					timeout = PING_TIMEOUT_N;
				}
				// When offline, this takes a partial wake lock for PING_TIMEOUT_N (10 s); a
				// failure to get it is logged and ignored.
				if (fAcquireCPU) {
					try {
						PowerProxy.I().Acquire(timeout, fTag, false);
					} catch (Throwable ex) {
						MoLog.e(fTag, "cnaawl", ex);
					}
				}
			} else{
				if (OptionFlag.IsDebugEnabled()) {
					MoLog.i(fTag, "checkConnFalse");
				}
			}
		}
	}

	public void CheckPing(boolean acquireCpu, String tag) {
		BGHandler.i().post(new CheckPingWorke(acquireCpu, tag));
	}

	/**
	 * True once the recorded trigger time has passed; it is never true when no alarm is set,
	 * because the clock cannot reach Long.MAX_VALUE.
	 */
	public static synchronized boolean ValidByTime(Context context)
	{
		return gTriggerAtTime <= SystemClock.elapsedRealtime();
	}

	private synchronized void recTriggerTime(long triggerTime)
	{
		gTriggerAtTime = triggerTime;
	}

	public synchronized boolean IsStarted()
	{
		return gTriggerAtTime != Long.MAX_VALUE;
	}
}
