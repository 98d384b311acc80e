package fentario.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import fentario.android.MainActivity;
import fentario.android.command.BGHandler;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;
import fentario.android.sys.PingProxy;
import fentario.android.sys.PowerProxy;

/**
 * Drops the connection some time after the screen turns off, and pings when the screen turns back
 * on.
 */
public class ConnectioinChangeReceiver extends BroadcastReceiver {
	private static final int TIMEOUT = 30000;
	private static final int ACQUIRE_POWER = 32000;
	private static final byte MAX_RETRY = 2;
	
	private static boolean gIsScreenOn = true;
	private static Long gWorkerToken = Long.MIN_VALUE;
	private static ConnectioinChangeReceiver gInstance = null;
	private static byte gRetry = 0;

	public static ConnectioinChangeReceiver I() {
		if(gInstance == null) {
			gInstance = new ConnectioinChangeReceiver();
		}

		return gInstance;
	}

	@Override
	public void onReceive(Context context, Intent it) {
		String act = it.getAction();

		if(Intent.ACTION_SCREEN_ON.equals(act)) {
			stopTimer();
			gIsScreenOn = true;
			gRetry = 0;

			// Pings only when offline and either the app is alive or C2DM is off.
			if(!TCPHandler.isOnline() && (MainActivity.isAlive() || !OptionFlag.IsC2DMEnabled()))
				PingProxy.I().CheckPing(false, "SRN_O");
		} else if(Intent.ACTION_SCREEN_OFF.equals(act)) {
			gIsScreenOn = false;
			gRetry = 0;

			if(TCPHandler.isOnline()) startTimer("SCREEN_OFF");
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(act)){
			NetworkInfo info = it.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			TCPHandler.networkChange(info);
		}
	}

	static public boolean IsScreenOn() { return gIsScreenOn; }

	class CloseConnWorker implements Runnable
	{
		private long fToken = 0;
		public CloseConnWorker(long token) {
			fToken = token;
		}

		@Override
		public void run() {
			// A worker acts only if the screen is still off and its token is the current one.
			// stopTimer() replaces the token, so older workers do nothing.
			if(!gIsScreenOn && (gWorkerToken.compareTo(fToken) == 0) ) {
				if(TCPHandler.isOnline()) {
					long diff = SystemClock.elapsedRealtime() - NetworkProxy.i().GetLastUserRequestTime();
					// A user request within the last 25 s postpones the drop, at most MAX_RETRY
					// times. So the link closes at most three 30 s periods after the screen goes
					// off.
					if(diff < 25000 && gRetry < MAX_RETRY)
					{
						gRetry++;
						startTimer("SCREEN_OFF_RUN");
					}
					else
					{
						if(OptionFlag.IsDebugEnabled()) MoLog.i("TIMER", "disconn");
						TCPHandler.ForceDropline(false);
					}
				}
			}
			else
			{
				if(OptionFlag.IsDebugEnabled()) MoLog.i("TIMER", "timer invalid: " + fToken);
			}
		}
	}
	
	private static void startTimer(String tag) {
		// Must run first so the new worker gets a fresh token.
		stopTimer();
		
		// The token is an uptimeMillis reading, which is the time base postAtTime uses, so this
		// fires 30 s later.
		long _ts = gWorkerToken + TIMEOUT;

		// gInstance must already exist via I(). The same Long object is the removal token, since
		// Handler matches tokens by identity.
		BGHandler.i().postAtTime(gInstance.new CloseConnWorker(gWorkerToken), gWorkerToken, _ts);
		if(OptionFlag.IsDebugEnabled()) MoLog.i(tag, "start timer: " + _ts);
		
		// Keeps the device awake 2 s past the 30 s timeout so the worker can run.
		PowerProxy.I().Acquire(ACQUIRE_POWER, tag, false);
	}

	private static void stopTimer() {
		BGHandler.i().removeCallbacksAndMessages(gWorkerToken);
		gWorkerToken = SystemClock.uptimeMillis();
	}
}
