/*
 * Stand-in for the phone: the host the app runs on. It is not part of the app.
 * It boots the app under Robolectric, launches the manifest's launcher activity and lets a person
 * (or a test) use it through typed commands: screen, tap, long, type, enter, menu, back, wait, quit,
 * and the host's parts: pick (the camera, gallery or sound recorder the app asked for answers
 * with a file; the address book's picker with a contact), contact (a contact added to the
 * address book, PhoneContacts), share (another app shares a picture with the app), sms-sent (the radio reports
 * the app's SMS as sent) and notification (the user taps a notification in the status bar),
 * home and add-shortcut (the launcher's home screen and its shortcut picker, PhoneLauncher), screen-off, screen-on, network, boot, alarms, alarm and location (the
 * host's broadcasts, alarm clock and GPS, PhoneHost) and push (the push service delivers a message,
 * PhonePush). With -Dphone.launch=none the app's process starts without its activity, as for a
 * broadcast; the activities it then starts are launched.
 * Activities the app starts are launched like a phone would, and their results handed back.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static void main(final String[] args) throws Exception {
		if (System.getProperty(PhoneApp.DATA) == null) {
			System.setProperty(PhoneApp.DATA, "target/phone");
		}
		final Result r = new JUnitCore().run(Phone.class);
		for (final Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The interactive session: commands from standard input until quit or its end. */
	@Test
	public void run() throws Exception {
		Boot();
		System.out.println(Screen());
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		System.out.print("> ");
		System.out.flush();
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.equals("quit")) {
				break;
			}
			if (line.length() > 0) {
				try {
					System.out.println(Command(line));
				} catch (Throwable t) {
					System.out.println("error: " + t);
				}
				PhoneApp.Save();
			}
			System.out.print("> ");
			System.out.flush();
		}
	}

	static class Launched {
		final ActivityController<? extends Activity> ctl;
		final Launched parent;
		final int requestCode;

		Launched(final ActivityController<? extends Activity> ctl, final Launched parent, final int requestCode) {
			this.ctl = ctl;
			this.parent = parent;
			this.requestCode = requestCode;
		}
	}

	private static final ArrayList<Launched> gStack = new ArrayList<Launched>();
	private static final ArrayList<String> gStarted = new ArrayList<String>();
	private static int gToasts = 0;
	/** An activity outside the app started for a result, waiting for the user: who asked, and the intent. */
	private static Launched gPendingFrom = null;
	private static ShadowActivity.IntentForResult gPending = null;

	/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	public static Activity Boot() throws Exception {
		gStack.clear();
		gStarted.clear();
		gToasts = 0;
		gPending = null;
		final Application app = RuntimeEnvironment.getApplication();
		Equip(app);
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest names no launcher activity");
		}
		main.setClassName(app, found.get(0).activityInfo.name);
		if (!"none".equals(System.getProperty("phone.launch"))) {
			Launch(main, null, -1);
		}
		Settle(500);
		return Top();
	}

	/** What a phone has besides the app: a camera, a browser for web links, and a media store. */
	private static void Equip(final Application app) throws Exception {
		final ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		pm.addActivityIfNotPresent(browser);
		final IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addDataScheme("http");
		web.addDataScheme("https");
		pm.addIntentFilterForActivity(browser, web);
		final PhoneMedia media = new PhoneMedia();
		final ProviderInfo info = new ProviderInfo();
		info.authority = PhoneMedia.AUTHORITY + ";" + MediaStore.AUTHORITY;
		media.attachInfo(app, info);
		ShadowContentResolver.registerProviderInternal(PhoneMedia.AUTHORITY, media);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new PhoneContacts());
	}

	@SuppressWarnings("unchecked")
	private static void Launch(final Intent intent, final Launched parent, final int requestCode) throws Exception {
		final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		final ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent);
		gStack.add(new Launched(ctl, parent, requestCode));
		ctl.setup();
	}

	public static Activity Top() {
		return gStack.isEmpty() ? null : gStack.get(gStack.size() - 1).ctl.get();
	}

	/**
	 * Lets about ms milliseconds of real time pass, the clock of the app's loopers with it, and
	 * then runs the UI queue until it is quiet.
	 */
	public static void Settle(final long ms) throws Exception {
		final long start = System.currentTimeMillis();
		long last = start;
		int quiet = 0;
		while (System.currentTimeMillis() - start < ms || quiet < 5) {
			final ShadowLooper main = shadowOf(Looper.getMainLooper());
			boolean busy = false;
			for (final Looper l : ShadowLooper.getAllLoopers()) {
				busy |= Busy(l);
			}
			final long now = System.currentTimeMillis();
			main.idleFor(Duration.ofMillis(now - last));
			last = now;
			HostActivities();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(10);
			if (now - start > ms + 10000) {
				break;
			}
		}
	}

	/**
	 * Whether the looper's thread has work: a message waiting, or one it runs now. Only a thread
	 * that runs its loop counts: one that prepared a looper and then reads a socket never idles.
	 */
	private static boolean Busy(final Looper l) {
		if (l == Looper.getMainLooper()) {
			return !shadowOf(l).isIdle();
		}
		boolean looping = false;
		boolean running = false;
		for (final StackTraceElement e : l.getThread().getStackTrace()) {
			looping |= e.getClassName().equals(Looper.class.getName()) && e.getMethodName().startsWith("loop");
			running |= e.getClassName().equals(android.os.Handler.class.getName()) && e.getMethodName().equals("dispatchMessage");
		}
		try {
			return looping && (running || !shadowOf(l).isIdle());
		} catch (final NullPointerException e) {
			// a looper another thread is making right now: its shadow is not ready yet
			return true;
		}
	}

	/** Launches what the app started and hands finished activities' results back. */
	private static void HostActivities() throws Exception {
		for (int i = gStack.size() - 1; i >= 0; i--) {
			final Launched l = gStack.get(i);
			final Activity a = l.ctl.get();
			if (a.isFinishing() && i > 0) {
				gStack.remove(i);
				final ShadowActivity sa = shadowOf(a);
				l.ctl.pause().stop().destroy();
				if (l.parent != null && l.requestCode >= 0) {
					shadowOf(l.parent.ctl.get()).receiveResult(l.ctl.getIntent(), sa.getResultCode(), sa.getResultIntent());
				}
			}
		}
		if (gStack.isEmpty()) {
			// no activity yet: the app (a receiver of it) starts one from its context
			final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				Launch(started, null, -1);
			}
			return;
		}
		final Launched top = gStack.get(gStack.size() - 1);
		final ShadowActivity st = shadowOf(top.ctl.get());
		// every start is logged twice, with its request code (-1 without one) and without
		ShadowActivity.IntentForResult r;
		while ((r = st.getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			final Intent started = r.intent;
			final Context app = RuntimeEnvironment.getApplication();
			if (started.getComponent() == null) {
				final List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(started, 0);
				if (!ri.isEmpty()) {
					started.setClassName(ri.get(0).activityInfo.packageName, ri.get(0).activityInfo.name);
				}
			}
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
				if (!Reuse(started)) {
					Launch(started, top, r.requestCode);
				}
			} else {
				gStarted.add(Describe(started));
				if (r.requestCode >= 0) {
					gPendingFrom = top;
					gPending = r;
				}
			}
		}
	}

	/** An intent as a person reads it: its action, its data in full, and who handles it. */
	private static String Describe(final Intent i) {
		return "act=" + i.getAction() + (i.getData() == null ? "" : " dat=" + i.getData())
				+ (i.getType() == null ? "" : " typ=" + i.getType())
				+ (i.getComponent() == null ? "" : " cmp=" + i.getComponent().flattenToShortString());
	}

	/**
	 * A single-task activity already running is brought to the front, as a phone does: the
	 * activities above it finish and it gets the intent.
	 */
	private static boolean Reuse(final Intent intent) throws Exception {
		final ActivityInfo ai = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		if (ai.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
			return false;
		}
		for (int i = 0; i < gStack.size(); i++) {
			final Launched l = gStack.get(i);
			if (l.ctl.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				while (gStack.size() > i + 1) {
					final Launched above = gStack.remove(gStack.size() - 1);
					above.ctl.get().finish();
					above.ctl.pause().stop().destroy();
				}
				l.ctl.newIntent(intent);
				return true;
			}
		}
		return false;
	}

	/** Runs one typed command and returns what the screen shows after it. */
	public static String Command(final String line) throws Exception {
		final int sp = line.indexOf(' ');
		final String verb = sp < 0 ? line : line.substring(0, sp);
		final String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
		if (verb.equals("screen")) {
			Settle(100);
		} else if (verb.equals("tap")) {
			Tap(arg);
		} else if (verb.equals("long")) {
			Long(arg);
		} else if (verb.equals("type")) {
			Type(arg);
		} else if (verb.equals("enter")) {
			Enter();
		} else if (verb.equals("menu")) {
			Menu(arg);
		} else if (verb.equals("back")) {
			Back();
		} else if (verb.equals("wait")) {
			Settle(Integer.parseInt(arg));
		} else if (verb.equals("pick")) {
			Pick(arg);
		} else if (verb.equals("share")) {
			Share(arg);
		} else if (verb.equals("contact")) {
			PhoneContacts.Add(arg);
		} else if (verb.equals("sms-sent")) {
			SmsSent();
		} else if (verb.equals("notification")) {
			Notification(arg);
		} else if (verb.equals("screen-off") || verb.equals("screen-on")) {
			PhoneHost.Screen(verb.equals("screen-on"));
		} else if (verb.equals("network")) {
			PhoneHost.Network(arg.equals("on"));
		} else if (verb.equals("boot")) {
			PhoneHost.Boot();
		} else if (verb.equals("alarms")) {
			return PhoneHost.AlarmList();
		} else if (verb.equals("alarm")) {
			PhoneHost.Alarm();
		} else if (verb.equals("location")) {
			PhoneHost.Location(arg);
		} else if (verb.equals("push")) {
			PhonePush.Receive(arg);
		} else if (verb.equals("home")) {
			return PhoneLauncher.Home();
		} else if (verb.equals("add-shortcut")) {
			PhoneLauncher.AddShortcut();
			return PhoneLauncher.Home();
		} else {
			return "commands: screen, tap <text>, long <text>, type <text>, enter, menu <title>, back, wait <ms>, pick <file>, share <file>, contact <name> <number>, sms-sent, notification <text>, home, add-shortcut, screen-off, screen-on, network off|on, boot, alarms, alarm, location <lat> <lon>, push <json>, quit";
		}
		return Screen();
	}

	/** The windows a person sees, topmost first: open dialogs, then the top activity. */
	private static List<View> Windows() {
		final ArrayList<View> rs = new ArrayList<View>();
		final List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			final Dialog d = ds.get(i);
			if (d.isShowing() && d.getWindow() != null) {
				rs.add(d.getWindow().getDecorView());
			}
		}
		final Activity a = Top();
		if (a != null && a.getWindow() != null) {
			rs.add(a.getWindow().getDecorView());
		}
		return rs;
	}

	/** The screen as text: title, every visible text, button, field and list row, dialogs, toasts, notifications. */
	public static String Screen() {
		final StringBuilder sb = new StringBuilder();
		final Activity a = Top();
		sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName() + ": " + a.getTitle()).append('\n');
		final List<Dialog> ds = ShadowDialog.getShownDialogs();
		for (final Dialog d : ds) {
			if (d.isShowing() && d.getWindow() != null) {
				sb.append("-- dialog\n");
				Dump(d.getWindow().getDecorView(), sb, "  ");
			}
		}
		if (a != null && a.getWindow() != null) {
			sb.append("-- window\n");
			Dump(a.getWindow().getDecorView(), sb, "  ");
		}
		final List<Toast> ts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (int i = gToasts; i < ts.size(); i++) {
			sb.append("-- toast: ").append((String) ReflectionHelpers.getField(shadowOf(ts.get(i)), "text")).append('\n');
		}
		gToasts = ts.size();
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (final Notification n : shadowOf(nm).getAllNotifications()) {
			sb.append("-- notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		for (final String s : gStarted) {
			sb.append("-- started: ").append(s).append('\n');
		}
		gStarted.clear();
		if (gPending != null) {
			sb.append(PhoneContacts.Asks(gPending.intent) ? "-- waiting for a contact (pick <name>): " : "-- waiting for a file (pick <file>): ")
					.append(gPending.intent.getAction()).append('\n');
		}
		final ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		if (sms != null) {
			sb.append("-- sms to ").append(sms.getDestinationAddress()).append(": ").append(String.join("", sms.getParts()))
					.append(" (sending)\n");
		}
		return sb.toString();
	}

	/**
	 * Answers the activity the app started for a result (camera, gallery, sound recorder) with a
	 * file of the host: the camera writes it where the app asked, the others hand over a media
	 * store row of it.
	 */
	public static void Pick(final String path) throws Exception {
		final File f = new File(path);
		if (gPending == null) {
			throw new IllegalStateException("no app is waiting for a file");
		}
		if (PhoneContacts.Asks(gPending.intent)) {
			// the address book's picker: path names the contact picked
			final Activity from = gPendingFrom.ctl.get();
			final Intent asked = gPending.intent;
			gPending = null;
			shadowOf(from).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(PhoneContacts.Find(path)));
			Settle(300);
			return;
		}
		if (!f.isFile()) {
			throw new IllegalArgumentException("no file " + path);
		}
		final Intent asked = gPending.intent;
		Intent result = null;
		final Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null) {
			final File to = PhoneMedia.FileOf(out);
			to.getParentFile().mkdirs();
			Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			String mime = URLConnection.guessContentTypeFromName(f.getName());
			if (mime == null) {
				mime = asked.getType() != null && !asked.getType().endsWith("*") ? asked.getType() : "application/octet-stream";
			}
			result = new Intent().setData(PhoneMedia.Add(f, mime));
		}
		final Activity from = gPendingFrom.ctl.get();
		gPending = null;
		shadowOf(from).receiveResult(asked, Activity.RESULT_OK, result);
		Settle(300);
	}

	/**
	 * Another app (a gallery) shares the picture in file with the app, as its Share menu does: an
	 * ACTION_SEND of the file, as a media store row, to the app's activity that takes it.
	 */
	public static void Share(final String path) throws Exception {
		final File f = new File(path);
		if (!f.isFile()) {
			throw new IllegalArgumentException("no file " + path);
		}
		String mime = URLConnection.guessContentTypeFromName(f.getName());
		if (mime == null) {
			mime = "application/octet-stream";
		}
		final Application app = RuntimeEnvironment.getApplication();
		final Intent send = new Intent(Intent.ACTION_SEND).setType(mime).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_STREAM, PhoneMedia.Add(f, mime));
		final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(send, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the app takes no " + mime);
		}
		send.setClassName(app, found.get(0).activityInfo.name);
		Launch(send, null, -1);
		Settle(300);
	}

	/** Taps the notification whose title or text shows text, as in the status bar: it goes away and its intent is sent. */
	public static void Notification(final String text) throws Exception {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (final StatusBarNotification sb : nm.getActiveNotifications()) {
			final Notification n = sb.getNotification();
			if ((n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					nm.cancel(sb.getTag(), sb.getId());
				}
				if (n.contentIntent != null) {
					n.contentIntent.send();
				}
				Settle(300);
				return;
			}
		}
		throw new IllegalArgumentException("no notification shows \"" + text + "\"");
	}

	/** The radio reports the app's last SMS as sent: its sent notices go out with RESULT_OK. */
	public static void SmsSent() throws Exception {
		final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		final ShadowSmsManager.TextMultipartParams sms = radio.getLastSentMultipartTextMessageParams();
		if (sms == null) {
			throw new IllegalStateException("the app has sent no SMS");
		}
		radio.clearLastSentMultipartTextMessageParams();
		if (sms.getSentIntents() != null) {
			for (final PendingIntent p : sms.getSentIntents()) {
				if (p != null) {
					p.send(Activity.RESULT_OK);
				}
			}
		}
		Settle(300);
	}

	/**
	 * The text a custom-drawn view of the app shows: the page items draw their own text and keep
	 * it in GetText() or in their first and second line.
	 */
	private static String DrawnText(final View v) {
		try {
			final Object o = v.getClass().getMethod("GetText").invoke(v);
			return o == null ? null : o.toString();
		} catch (final Exception e) {
		}
		for (final String[] names : new String[][] { { "fFirstLineText", "fSecondLineText" }, { "fFirstTextStr", "fSecondTextStr" } }) {
			try {
				final java.lang.reflect.Field f1 = v.getClass().getDeclaredField(names[0]);
				final java.lang.reflect.Field f2 = v.getClass().getDeclaredField(names[1]);
				f1.setAccessible(true);
				f2.setAccessible(true);
				return f2.get(v) == null ? String.valueOf(f1.get(v)) : f1.get(v) + " / " + f2.get(v);
			} catch (final Exception e) {
			}
		}
		// a checkable row drawn by hand (friend pickers): its mark and its text
		if (v instanceof android.widget.Checkable) {
			try {
				final java.lang.reflect.Field f = v.getClass().getDeclaredField("fText");
				f.setAccessible(true);
				return (((android.widget.Checkable) v).isChecked() ? "[x] " : "[ ] ") + f.get(v);
			} catch (final Exception e) {
			}
		}
		return null;
	}

	/** The icon an image view shows, when it is one of the app's drawables: its name. */
	private static String Icon(final View v) {
		if (!(v instanceof ImageView) || !(((ImageView) v).getDrawable() instanceof BitmapDrawable)) {
			return null;
		}
		final Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		final int id = b == null ? 0 : ((ShadowLegacyBitmap) Shadow.extract(b)).getCreatedFromResId();
		final android.content.res.Resources res = v.getResources();
		try {
			return id != 0 && res.getResourcePackageName(id).equals(v.getContext().getPackageName()) ? res.getResourceEntryName(id) : null;
		} catch (final android.content.res.Resources.NotFoundException e) {
			return null;
		}
	}

	/** The mark a page row draws at its right side (a setting's tick, an arrow), when it is one of the app's drawables: its name. */
	private static String Mark(final View v) {
		try {
			final java.lang.reflect.Field f = v.getClass().getDeclaredField("fRightImage");
			f.setAccessible(true);
			final Bitmap b = (Bitmap) f.get(v);
			final int id = b == null ? 0 : ((ShadowLegacyBitmap) Shadow.extract(b)).getCreatedFromResId();
			return id > 0 ? v.getResources().getResourceEntryName(id) : null;
		} catch (final Exception e) {
			return null;
		}
	}

	/** A picture the app draws itself, as a person sees it: its size; null when the view shows none (yet). */
	private static String Picture(final View v) {
		Bitmap b = null;
		try {
			b = (Bitmap) v.getClass().getMethod("GetMainImage").invoke(v);
		} catch (final Exception e) {
			for (Class<?> c = v.getClass(); b == null && c.getName().startsWith("fentario."); c = c.getSuperclass()) {
				for (final java.lang.reflect.Field f : c.getDeclaredFields()) {
					if (b == null && f.getType() == Bitmap.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
						try {
							f.setAccessible(true);
							b = (Bitmap) f.get(v);
						} catch (final Exception x) {
						}
					}
				}
			}
		}
		if (b == null && v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			// a picture the app decoded into an image view (a chat's picture)
			b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		}
		// an empty 1x1 bitmap stands for no picture
		return b == null || b.isRecycled() || b.getWidth() * b.getHeight() <= 1 ? null : "<picture " + b.getWidth() + "x" + b.getHeight() + ">";
	}

	private static boolean Visible(final View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	private static void Dump(final View v, final StringBuilder sb, final String ind) {
		if (!Visible(v)) {
			return;
		}
		if (v instanceof AdapterView) {
			final Adapter ad = ((AdapterView<?>) v).getAdapter();
			final int n = ad == null ? 0 : ad.getCount();
			for (int i = 0; i < n; i++) {
				sb.append(ind).append("- ").append(RowText((AdapterView<?>) v, i)).append('\n');
			}
			return;
		}
		if (v instanceof EditText) {
			final EditText e = (EditText) v;
			sb.append(ind).append("[field").append(e.isFocused() ? "*" : "").append("] ").append(e.getText())
					.append(e.getHint() == null ? "" : " (" + e.getHint() + ")").append('\n');
		} else if (v instanceof CompoundButton) {
			sb.append(ind).append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText()).append('\n');
		} else if (v instanceof Button) {
			sb.append(ind).append("[").append(((Button) v).getText()).append("]\n");
		} else if (v instanceof TextView) {
			final CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(ind).append(t).append('\n');
			}
		} else if (DrawnText(v) != null) {
			sb.append(ind).append("{").append(DrawnText(v)).append("}\n");
			if (Mark(v) != null) {
				sb.append(ind).append("(").append(Mark(v)).append(")\n");
			}
		} else if (Icon(v) != null) {
			sb.append(ind).append("(").append(Icon(v)).append(")\n");
		} else if (Picture(v) != null) {
			sb.append(ind).append(Picture(v)).append('\n');
		} else if (!(v instanceof ViewGroup) && v.getContentDescription() != null) {
			sb.append(ind).append("(").append(v.getContentDescription()).append(")\n");
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				Dump(g.getChildAt(i), sb, ind);
			}
		}
	}

	/** Row i of a list as a person reads it: the texts of its views. */
	private static String RowText(final AdapterView<?> list, final int i) {
		final View row = list.getAdapter().getView(i, null, list);
		final StringBuilder sb = new StringBuilder();
		Texts(row, sb);
		final int shown = i - list.getFirstVisiblePosition();
		if (sb.length() == 0 && shown >= 0 && shown < list.getChildCount()) {
			// a row that loads its picture later (a sticker): as the list shows it now
			Texts(list.getChildAt(shown), sb);
		}
		return sb.toString().trim();
	}

	private static void Texts(final View v, final StringBuilder sb) {
		if (v == null || !Visible(v)) {
			return;
		}
		CharSequence t = v instanceof TextView ? ((TextView) v).getText() : Icon(v) != null ? "(" + Icon(v) + ")" : DrawnText(v);
		if (t == null && !(v instanceof ViewGroup)) {
			// a picture the row draws itself (a feed item's photo)
			t = Picture(v);
		}
		if (t != null && t.length() > 0) {
			sb.append(sb.length() > 0 ? " | " : "").append(t);
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				Texts(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * Finds the view or list row showing text, topmost window first; exact text before a part of it.
	 * As a person does, waits up to 15 seconds for it to show.
	 */
	private static Object[] Find(final String text) throws Exception {
		final long until = System.currentTimeMillis() + 15000;
		do {
			for (final boolean exact : new boolean[] { true, false }) {
				for (final View w : Windows()) {
					final Object[] rs = Find(w, text, exact);
					if (rs != null) {
						return rs;
					}
				}
			}
			Settle(200);
		} while (System.currentTimeMillis() < until);
		throw new IllegalArgumentException("nothing on the screen shows \"" + text + "\"");
	}

	/** Where a tap on text lands: a button showing it rather than a plain text before it (a dialog's title that names its button). */
	private static Object[] Tappable(final String text) throws Exception {
		final Object[] hit = Find(text);
		if (hit.length == 1 && !(hit[0] instanceof Button)) {
			for (final View w : Windows()) {
				final ArrayList<View> bs = new ArrayList<View>();
				w.findViewsWithText(bs, text, View.FIND_VIEWS_WITH_TEXT);
				for (final View b : bs) {
					if (b instanceof Button && Visible(b) && Match(((Button) b).getText(), text, true) && b.getRootView() == ((View) hit[0]).getRootView()) {
						return new Object[] { b };
					}
				}
			}
		}
		return hit;
	}

	private static boolean Match(final CharSequence t, final String text, final boolean exact) {
		if (t == null) {
			return false;
		}
		final String s = t.toString().trim();
		return exact ? s.equals(text) : s.contains(text);
	}

	private static Object[] Find(final View v, final String text, final boolean exact) {
		if (!Visible(v)) {
			return null;
		}
		if (v instanceof AdapterView) {
			final AdapterView<?> list = (AdapterView<?>) v;
			final Adapter ad = list.getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				final String row = RowText(list, i);
				boolean hit = exact ? false : Match(row, text, false);
				for (final String part : row.split(" \\| ")) {
					hit |= exact && part.trim().equals(text);
				}
				if (hit) {
					return new Object[] { list, i };
				}
			}
			return null;
		}
		if (v instanceof TextView ? Match(((TextView) v).getText(), text, exact)
				: Match(Icon(v) != null ? "(" + Icon(v) + ")" : DrawnText(v), text, exact)
						|| !(v instanceof ViewGroup) && Icon(v) == null && DrawnText(v) == null && Match(Picture(v), text, exact)) {
			return new Object[] { v };
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				final Object[] rs = Find(g.getChildAt(i), text, exact);
				if (rs != null) {
					return rs;
				}
			}
		}
		return null;
	}

	/** The row view that a list shows for position i, laid out as on the screen. */
	private static View RowView(final AdapterView<?> list, final int i) {
		list.setSelection(i);
		Layout(list);
		final View row = list.getChildAt(i - list.getFirstVisiblePosition());
		return row;
	}

	private static void Layout(final View v) {
		final View root = v.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	public static void Tap(final String text) throws Exception {
		final Object[] hit = Tappable(text);
		final android.text.style.ClickableSpan link = Link(hit, text);
		OnOwner((View) hit[0], new Runnable() {
			@Override
			public void run() {
				if (link != null) {
					link.onClick((View) hit[0]);
				} else {
					Click(hit);
				}
			}
		});
		Settle(300);
	}

	/** The link (a clickable part of a text, as Linkify makes) that shows text, when the tap hit one. */
	private static android.text.style.ClickableSpan Link(final Object[] hit, final String text) {
		if (hit.length != 1 || !(hit[0] instanceof TextView) || !(((TextView) hit[0]).getText() instanceof android.text.Spanned)) {
			return null;
		}
		final android.text.Spanned t = (android.text.Spanned) ((TextView) hit[0]).getText();
		for (final android.text.style.ClickableSpan c : t.getSpans(0, t.length(), android.text.style.ClickableSpan.class)) {
			final String shown = t.subSequence(t.getSpanStart(c), t.getSpanEnd(c)).toString();
			if (shown.contains(text)) {
				return c;
			}
		}
		return null;
	}

	private static void Click(final Object[] hit) {
		if (hit.length == 2) {
			final AdapterView<?> list = (AdapterView<?>) hit[0];
			final int i = (Integer) hit[1];
			final View row = RowView(list, i);
			if (list instanceof ExpandableListView || row == null) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
			} else if (!row.isClickable() || !row.performClick()) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
			}
		} else {
			View v = (View) hit[0];
			while (!v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			v.performClick();
		}
	}

	/**
	 * Runs r on the thread that owns v's window and waits for it, as a phone delivers input to the
	 * thread that opened the window: for a dialog the app opens off its main thread, that thread.
	 */
	private static void OnOwner(final View v, final Runnable r) throws Exception {
		final android.os.Handler h = v.getHandler();
		if (h == null || h.getLooper() == Looper.getMainLooper()) {
			r.run();
			return;
		}
		final java.util.concurrent.FutureTask<Void> t = new java.util.concurrent.FutureTask<Void>(r, null);
		h.post(t);
		t.get(10, java.util.concurrent.TimeUnit.SECONDS);
	}

	public static void Long(final String text) throws Exception {
		final Object[] hit = Find(text);
		if (hit.length == 2) {
			final AdapterView<?> list = (AdapterView<?>) hit[0];
			final int i = (Integer) hit[1];
			final View row = RowView(list, i);
			final AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
			if (l == null || !l.onItemLongClick(list, row, i, list.getAdapter().getItemId(i))) {
				row.showContextMenu();
			}
		} else {
			((View) hit[0]).performLongClick();
		}
		Settle(300);
	}

	/** Types into the focused field if it is empty, or else the first empty one. */
	public static void Type(final String text) throws Exception {
		EditText target = null;
		for (final View w : Windows()) {
			final ArrayList<EditText> fields = new ArrayList<EditText>();
			Fields(w, fields);
			for (final EditText e : fields) {
				if (e.isFocused() && e.getText().length() == 0) {
					target = e;
				}
			}
			for (final EditText e : fields) {
				if (target == null && e.getText().length() == 0) {
					target = e;
				}
			}
			if (target != null) {
				break;
			}
		}
		if (target == null) {
			throw new IllegalStateException("no field to type into");
		}
		target.requestFocus();
		target.setText(text);
		Settle(200);
	}

	/**
	 * Presses the keyboard's action key (Send, Done, ...) on the focused field. The keyboard types
	 * into the window that has the focus: for an action the field handles no other way, the
	 * framework hands that window the Enter key.
	 */
	public static void Enter() throws Exception {
		for (final View w : Windows()) {
			final ArrayList<EditText> fields = new ArrayList<EditText>();
			Fields(w, fields);
			for (final EditText e : fields) {
				if (e.isFocused()) {
					e.getViewRootImpl().windowFocusChanged(true);
					e.onEditorAction(e.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
					Settle(300);
					return;
				}
			}
		}
		throw new IllegalStateException("no field has the focus");
	}

	private static void Fields(final View v, final ArrayList<EditText> out) {
		if (!Visible(v)) {
			return;
		}
		if (v instanceof EditText) {
			out.add((EditText) v);
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				Fields(g.getChildAt(i), out);
			}
		}
	}

	/** Opens the options menu of the top activity and picks the item titled title (in a submenu too). */
	public static void Menu(final String title) throws Exception {
		final Activity a = Top();
		final RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		final MenuItem item = Item(menu, title);
		if (item == null) {
			throw new IllegalArgumentException("no menu item \"" + title + "\" in: " + Titles(menu));
		}
		a.onMenuItemSelected(0, item);
		Settle(300);
	}

	private static MenuItem Item(final Menu menu, final String title) {
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem m = menu.getItem(i);
			if (title.equals(String.valueOf(m.getTitle()))) {
				return m;
			}
			if (m.hasSubMenu()) {
				final MenuItem s = Item(m.getSubMenu(), title);
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	private static String Titles(final Menu menu) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		}
		return sb.toString();
	}

	/** The Back key, to the topmost dialog or else the top activity. */
	public static void Back() throws Exception {
		final List<Dialog> ds = ShadowDialog.getShownDialogs();
		Dialog top = null;
		for (final Dialog d : ds) {
			if (d.isShowing()) {
				top = d;
			}
		}
		final KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		final KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (top != null) {
			top.dispatchKeyEvent(down);
			top.dispatchKeyEvent(up);
		} else {
			final Activity a = Top();
			a.dispatchKeyEvent(down);
			a.dispatchKeyEvent(up);
		}
		Settle(300);
	}
}
