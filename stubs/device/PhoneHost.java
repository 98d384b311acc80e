/*
 * Part of the phone stand-in: the host's broadcasts and alarms, which Robolectric does not send or
 * fire by itself. It is not part of the app. The power key turns the screen off and on
 * (ACTION_SCREEN_OFF/ON), the radio loses and finds the network (CONNECTIVITY_ACTION with the
 * network's state), the phone boots (BOOT_COMPLETED, the app's process started again), and the
 * alarm clock fires the next alarm an app set when its time comes, and the GPS reports a fix.
 * Phone commands: screen-off, screen-on, network off|on, boot, alarms (those set), alarm (time
 * passes to the next one), location <lat> <lon>.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PhoneHost {

	private static Context App() {
		return RuntimeEnvironment.getApplication();
	}

	/** The power key: the screen goes off or on. */
	public static void Screen(final boolean on) throws Exception {
		App().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		Phone.Settle(300);
	}

	/** The radio loses or finds its mobile network; apps are told of the change. */
	@SuppressWarnings("deprecation")
	public static void Network(final boolean up) throws Exception {
		final NetworkInfo ni = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		final ConnectivityManager cm = (ConnectivityManager) App().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ni);
		App().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
		Phone.Settle(300);
	}

	/** The phone has booted: the alarms set before are gone, and BOOT_COMPLETED goes to the receivers that ask for it. */
	public static void Boot() throws Exception {
		final AlarmManager am = (AlarmManager) App().getSystemService(Context.ALARM_SERVICE);
		for (final ShadowAlarmManager.ScheduledAlarm a : Alarms().getScheduledAlarms()) {
			am.cancel(a.operation);
		}
		App().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.Settle(300);
	}

	private static ShadowAlarmManager Alarms() {
		return shadowOf((AlarmManager) App().getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarms set, soonest first: what each sends and in how many seconds. */
	public static String AlarmList() {
		final StringBuilder sb = new StringBuilder();
		for (final ShadowAlarmManager.ScheduledAlarm a : Alarms().getScheduledAlarms()) {
			final long now = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			sb.append("-- alarm: ").append(a.operation == null ? a.getTag() : shadowOf(a.operation).getSavedIntent().getAction())
					.append(" in ").append((a.triggerAtTime - now + 999) / 1000).append(" s\n");
		}
		return sb.toString();
	}

	/** Time passes to the next alarm: the clock moves on to it and it fires. */
	public static void Alarm() throws Exception {
		final ShadowAlarmManager.ScheduledAlarm a = Alarms().peekNextScheduledAlarm();
		if (a == null) {
			throw new IllegalStateException("no alarm is set");
		}
		final long wait = a.triggerAtTime - SystemClock.elapsedRealtime();
		if (wait > 0 && a.type != AlarmManager.RTC && a.type != AlarmManager.RTC_WAKEUP) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
		}
		Alarms().fireAlarm(a);
		Phone.Settle(300);
	}

	/** The GPS has a fix at "lat lon": the location manager reports it to the apps that listen. */
	public static void Location(final String latLon) throws Exception {
		final String[] p = latLon.split("\\s+");
		final Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(Double.parseDouble(p[0]));
		at.setLongitude(Double.parseDouble(p[1]));
		at.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) App().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		Phone.Settle(300);
	}
}
