/*
 * Posts the app's status-bar notifications and plays its own alert sounds and vibration. A mode
 * word carries a note type in its low byte and PLAY_ and SET_ flag bits above it. Each posting
 * method calls showAlertOnly, which plays a bundled sample through one shared SoundPool; only when
 * that fails does the notification get the system default sound. Each notification is rebuilt
 * through setLatestEventInfo with a broadcast PendingIntent as its tap action, and the posting
 * methods are synchronized on the class.
 */
package fentario.android.sys;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;

import fentario.android.IM.data.PrincipalGroupAdapter;
import fentario.android.MainActivity;
import fentario.android.FentarioApp;
import fentario.android.R;
import fentario.android.StaticReg;
import fentario.android.config.ConfigProxy;
import fentario.android.framework.MoReceiver;
import fentario.android.smartview.tab.MoTabView;

public final class NoteProxy {
	private static NotificationManager noteMgr = ServiceProxy.getNoteService();
	private static SoundPool gSndPool = null;
	/**
	 * SoundPool sample IDs, where 0 means not loaded yet, because a successful load returns a
	 * nonzero ID; a sample is loaded again only while its ID is still 0.
	 */
	private static int gSIDAlert = 0, gSIDBeep = 0;

	public static final String NOTE_ID = "MONOTEID";

	public static final int BACKGROUND_NOTE_ID = -1166301;
	public static final int GLOBAL_NOTE_ID = 267269354;
	public static final int REQUESTS_NOTE_ID = 267269343;
	public static final int UPDATE_AVAILABLE_NOTE_ID = 267269309;
	public static final int WEB_PUSH_NOTE_ID = 267269374;

	/**
	 * The type sits in the low byte (TYPE_MASK) and the flags sit above it: NORMAL_NOTE is
	 * PLAY_ALERT_SOUND | PLAY_VIBRATE (0x100 | 0x200), and a mode of 0x301 is an IM_CHAT_NOTE with
	 * both flags.
	 */
	public static final int NORMAL_NOTE = 0x300;
	public static final int TYPE_MASK = 0xFF;
	public static final int IM_CHAT_NOTE = 1;
	public static final int FRIEND_ONLINE_NOTE = 4;
	public static final int BACKGROUND_NOTE = 5;

	public static final int PLAY_ALERT_SOUND = 0x100;
	public static final int PLAY_VIBRATE = 0x200;
	public static final int PLAY_BEEP_SOUND = 0x800;
	public static final int SET_CHAT_TAB_STAR = 0x1000;
	public static final int SHOW_SHORT_SPLASH = 0x400;

	private static final String CHAT_SESSION_EMPTY = new String();
	private static String lastSesId = CHAT_SESSION_EMPTY;
	private static int preCnt = 0;

	/**
	 * Returns false only when a requested sample failed to play after three tries, or the wait was
	 * interrupted, and callers then add the default sound. It returns true when sound is off in
	 * ConfigProxy or mode asks for none. If both sound bits are set, only the alert plays. Each
	 * failed try sleeps 200 ms, so the caller can block for about 600 ms.
	 */
	public static final boolean showAlertOnly(int mode)
	{
		int retry = 0;
		boolean rValue = true;

		if (ConfigProxy.toPlaySound()) {
			if (gSndPool == null) {
				gSndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
			}
			if (PLAY_ALERT_SOUND == (mode & PLAY_ALERT_SOUND)) {
				if (gSIDAlert == 0) {
					gSIDAlert = gSndPool.load(StaticReg.appCtx, R.raw.alert, 0);
				}

				AudioManager audioManager = ServiceProxy.getRingtone();
				// Uses the ring stream's relative volume for both channels; for example, ring
				// volume 5 of a maximum of 7 gives about 0.71.
				final float vol = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)
						/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				while (retry < 3) {
					// play returns 0 when it fails, for example when a sample that was just loaded
					// is not ready yet, which is why it retries.
					if (gSndPool.play(gSIDAlert, vol, vol, 1, 0, 1f) != 0) {
						rValue = true;
					} else {
						rValue = false;
					}

					if (rValue) {
						break;
					} else {
						retry++;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			} else if (PLAY_BEEP_SOUND == (mode & PLAY_BEEP_SOUND)) {
				if (gSIDBeep == 0) {
					gSIDBeep = gSndPool.load(StaticReg.appCtx, R.raw.beep, 0);
				}

				AudioManager audioManager = ServiceProxy.getRingtone();
				final float vol = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING)
						/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				while (retry < 3) {
					// Uses the same retry loop as the alert, but at priority 0 instead of 1.
					if (gSndPool.play(gSIDBeep, vol, vol, 0, 0, 1f) != 0) {
						rValue = true;
					} else {
						rValue = false;
					}
					if (rValue) {
						break;
					} else {
						retry++;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							break;
						}
					}
				}

			}
		}

		// To make sure we shake even if we didn't ring,
		if (PLAY_VIBRATE == (mode & PLAY_VIBRATE)) {
			if (ConfigProxy.toVibrate()) {
				ServiceProxy.getVibrator().vibrate(new long[] { 100, 200, 150 }, -1);
			}
		}

		return rValue;
	}

	/**
	 * Preloads both samples so that a later showAlertOnly call finds them ready; once both IDs are
	 * set, further calls do nothing.
	 */
	public final static void InitSounds()
	{
		if (gSndPool == null) {
			gSndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
		}

		if (gSIDAlert == 0) {
			gSIDAlert = gSndPool.load(StaticReg.appCtx, R.raw.alert, 0);
		}
		if (gSIDBeep == 0) {
			gSIDBeep = gSndPool.load(StaticReg.appCtx, R.raw.beep, 0);
		}
	}

	public final static void quit()
	{
		noteMgr.cancelAll();
	}

	public final static void clear()
	{
		noteMgr.cancel(GLOBAL_NOTE_ID);
		noteMgr.cancel(WEB_PUSH_NOTE_ID);
		noteMgr.cancel(REQUESTS_NOTE_ID);
	}

	public final static void cancel(int id)
	{
		noteMgr.cancel(id);
	}

	/**
	 * Rebuilds the chat summary with the IM chat type and no flags, so it plays no sound and no
	 * vibration. It is cancelled if the count is now zero, and otherwise shows the generic text.
	 */
	public final synchronized static void releaseChatNote(String sId)
	{
		updateNote(IM_CHAT_NOTE, null, null);
	}

	public final static int CHAT_NOTE = 0x1300;
	public static final int CHAT_NOTE_ID = 267269153;

	/**
	 * Posts, replaces or cancels the single chat summary under GLOBAL_NOTE_ID, driven by the
	 * counts from PrincipalGroupAdapter. msg becomes the ticker, and cmd is the command MoReceiver
	 * gets on a tap.
	 */
	public final synchronized static void updateNote(int mode, String msg, String cmd)
	{
		int tp = mode & TYPE_MASK;
		// Two counts are packed into one value: the low 16 bits become cnt and the bits above
		// become num, so 0x20005 gives cnt 5 and num 2.
		int da = PrincipalGroupAdapter.I().getAllNewMsgNum();
		int cnt = da & 0xFFFF;
		// Cancels instead of posting for the background type, for a zero count, or when the
		// activity is not alive and push is off.
		if (tp == BACKGROUND_NOTE || cnt == 0 || (!MainActivity.isAlive() && !ConfigProxy.gIsPushEnabled)) {
			noteMgr.cancel(GLOBAL_NOTE_ID);
			return;
		}
		int num = da >> 0x10;

		Notification noti = new Notification(R.drawable.chat_icon, FentarioApp.appName, System.currentTimeMillis());

		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		noti.when = System.currentTimeMillis();

		// Tickers longer than 100 characters are cut to 100 and get "...", 103 characters in all.
		if (msg != null && msg.length() > 100) {
			noti.tickerText = msg.substring(0, 100) + "...";
		} else {
			noti.tickerText = msg;
		}

		if (!showAlertOnly(mode))
			noti.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (ConfigProxy.toFlash())
			noti.defaults |= Notification.DEFAULT_LIGHTS;

		final Intent i = new Intent(StaticReg.appCtx, MoReceiver.class);
		i.setAction("fentario.android.broadcast");
		if (num > 1) {
			i.putExtra("MOCMD", "moim:ShowAll");
		} else {
			i.putExtra("MOCMD", cmd);
		}

		i.setType("fentario.android.broadcast.chat");
		i.putExtra("MONOTEID", CHAT_NOTE);

		// FLAG_CANCEL_CURRENT replaces an earlier equal PendingIntent so that the new MOCMD extra
		// is used; FLAG_ONE_SHOT lets it fire once.
		PendingIntent p = PendingIntent.getBroadcast(StaticReg.appCtx, GLOBAL_NOTE_ID, i,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

		String secText;
		// The message itself is shown only when cnt is exactly 1 and msg is not empty.
		if (cnt > 1 || msg == null || msg.length() == 0) {
			secText = TSLProxy.trans("You have new messages");
		} else {
			secText = msg;
		}
		noti = setLatestEventInfo(noti, FentarioApp.appName, secText, p);

		if (SET_CHAT_TAB_STAR == (mode & SET_CHAT_TAB_STAR) && cnt > 0) {
			MoTabView.setChatAlert(true);
		}

		preCnt = cnt;
		noteMgr.notify(GLOBAL_NOTE_ID, noti);
	}

	/**
	 * The caller's id serves as both the notification ID and the request code, so each id gets its
	 * own notification and its own tap intent.
	 */
	public final synchronized static void prcPushNote(int id, int mode, String port, String msg, String url)
	{
		if (!MainActivity.isAlive() && !ConfigProxy.gIsPushEnabled) {
			return;
		}

		// Adds the moapp: scheme only when it is absent; for example, "chat" becomes "moapp:chat".
		if (!url.startsWith("moapp:")) {
			url = "moapp:" + url;
		}

		Notification notification = new Notification(R.drawable.chat_icon, msg, System.currentTimeMillis());

		if (!showAlertOnly(mode))
			notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (ConfigProxy.toFlash())
			notification.defaults |= Notification.DEFAULT_LIGHTS;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent i = new Intent(StaticReg.appCtx, MoReceiver.class);
		i.setAction("fentario.android.broadcast");
		i.putExtra("MOCMD", url);
		i.setType("fentario.android.broadcast.chat");
		i.putExtra("MONOTEID", id);

		PendingIntent p = PendingIntent.getBroadcast(StaticReg.appCtx, id, i,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

		String title = StaticReg.appCtx.getString(R.string.app_name);

		notification = setLatestEventInfo(notification, title, msg, p);

		noteMgr.notify(id, notification);
	}

	/**
	 * Posts under GLOBAL_NOTE_ID, which replaces the chat summary. A tap goes to PushClient
	 * carrying the sender, tab, packet, from and alert extras.
	 */
	public final synchronized static void UpdatePushNotificatio(int mode, String msg, int sender, int tabIdx, String PktHexStr, String From)
	{
		if (MainActivity.isAlive() || ConfigProxy.gIsPushEnabled) {
			Notification noti = new Notification(R.drawable.chat_icon, msg, System.currentTimeMillis());

			noti.tickerText = msg;

			final Intent i = new Intent(StaticReg.appCtx, PushClient.class);
			i.setAction("fentario.android.sys.PushClient.onClick");
			i.putExtra("sender", sender);
			i.putExtra("tab", tabIdx);
			i.putExtra("packet", PktHexStr);
			i.putExtra("from", From);
			i.putExtra("alert", msg);
			PendingIntent p = PendingIntent.getBroadcast(StaticReg.appCtx, GLOBAL_NOTE_ID, i,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

			noti = setLatestEventInfo(noti, FentarioApp.appName, msg, p);
			noteMgr.cancel(GLOBAL_NOTE_ID);
			if (!showAlertOnly(mode))
				noti.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (ConfigProxy.toFlash())
				noti.defaults |= Notification.DEFAULT_LIGHTS;
			noti.flags |= Notification.FLAG_AUTO_CANCEL;

			if (ConfigProxy.toFlash())
				noti.defaults |= Notification.DEFAULT_LIGHTS;
			noteMgr.notify(GLOBAL_NOTE_ID, noti);
		}
	}

	/**
	 * The caller's intent is sent as a broadcast, so it must target a receiver, and id is also its
	 * request code.
	 */
	public final synchronized static void ShowNormalNotification(int id, String msg, Intent it, int mode)
	{
		Notification noti = new Notification(R.drawable.chat_icon, msg, System.currentTimeMillis());

		noti.tickerText = msg;

		PendingIntent p = PendingIntent.getBroadcast(StaticReg.appCtx, id, it,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

		noti = setLatestEventInfo(noti, FentarioApp.appName, msg, p);
		noteMgr.cancel(id);
		if (!showAlertOnly(mode))
			noti.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (ConfigProxy.toFlash())
			noti.defaults |= Notification.DEFAULT_LIGHTS;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		if (ConfigProxy.toFlash())
			noti.defaults |= Notification.DEFAULT_LIGHTS;
		noteMgr.notify(id, noti);
	}

	/**
	 * Builds what the removed Notification.setLatestEventInfo used to fill in: the same icon,
	 * ticker, time, flags, defaults and sound, plus the title, text and intent.
	 */
	private static Notification setLatestEventInfo(Notification noti, CharSequence title, CharSequence text, PendingIntent p)
	{
		Notification rs = new Notification.Builder(StaticReg.appCtx).setSmallIcon(noti.icon).setTicker(noti.tickerText)
				.setWhen(noti.when).setContentTitle(title).setContentText(text).setContentIntent(p).build();
		// Flags and defaults are ORed onto what the builder set, so FLAG_AUTO_CANCEL and
		// DEFAULT_LIGHTS from the input are kept.
		rs.flags |= noti.flags;
		rs.defaults |= noti.defaults;
		rs.sound = noti.sound;
		return rs;
	}
}
