package fentario.android.sys;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import fentario.android.StaticReg;

public class AlarmProxy{
	private static final String LOG_TAG="[AlarmProxy]";
	public static final PendingIntent RegisterOne(Intent it,long triggerTime){
    	PendingIntent pi=PendingIntent.getBroadcast(StaticReg.appCtx,0, it,0);
        ServiceProxy.getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
        return pi;
	}
	public static final void Stop(PendingIntent pi){
		ServiceProxy.getAlarmManager().cancel(pi);
        pi.cancel();
	}
}
