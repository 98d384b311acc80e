/*
 * Handles the ping alarm and device boot. When push is on without C2DM, it keeps the alarm chain
 * going and runs a check. At boot with C2DM, it starts PushClient. When push is off, it stops
 * pinging and may end the process.
 */
package fentario.android.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fentario.android.MainActivity;
import fentario.android.config.ConfigProxy;
import fentario.android.config.OptionFlag;
import fentario.android.log.MoLog;

public class PingReceiver extends BroadcastReceiver {

	public static final String ACT_CHECK_PING = "fentario.android.sys.PingReceiver.checkPing";
	private final static String TAG = "[PING_RECEIVER]";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String act = intent.getAction();
		if (ACT_CHECK_PING.equals(act)) {
			ConfigProxy.WaitForReady();
			if (ConfigProxy.gIsPushEnabled && !OptionFlag.IsC2DMEnabled()) {
				PingProxy.I().StartPing(context);
				PingProxy.I().CheckPing(true, TAG);
			} else {
				PingProxy.I().StopPing();
				// The process is ended only when the activity is not alive.
				if (!MainActivity.isAlive())
					System.exit(0);
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(act)) {
			ConfigProxy.WaitForReady();
			if (ConfigProxy.gIsPushEnabled) {
				if (OptionFlag.IsC2DMEnabled()) {
					PushClient.Start();
				} else {
					PingProxy.I().StartPing(context);
				}
			} else {
				// At boot with push off, the process is ended.
				System.exit(0);
			}
		} else {
			MoLog.i(TAG, "invalid a: " + act);
		}
	}

}
