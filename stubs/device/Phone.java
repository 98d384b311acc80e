/*
 * Stand-in for the phone: the host the app runs on. It is not part of the app.
 * It boots the app under Robolectric, launches the manifest's launcher activity and lets a person
 * (or a test) use it through typed commands: screen, tap, long, type, menu, back, wait, quit.
 * Activities the app starts are launched like a phone would, and their results handed back.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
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
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

	/** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
	public static Activity Boot() throws Exception {
		gStack.clear();
		gStarted.clear();
		gToasts = 0;
		final Application app = RuntimeEnvironment.getApplication();
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the manifest names no launcher activity");
		}
		main.setClassName(app, found.get(0).activityInfo.name);
		Launch(main, null, -1);
		Settle(500);
		return Top();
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
				busy |= !shadowOf(l).isIdle();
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
			return;
		}
		final Launched top = gStack.get(gStack.size() - 1);
		final ShadowActivity st = shadowOf(top.ctl.get());
		final ShadowActivity.IntentForResult r = st.getNextStartedActivityForResult();
		Intent started = r == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : r.intent;
		while (started != null) {
			final Context app = RuntimeEnvironment.getApplication();
			if (started.getComponent() == null) {
				final List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(started, 0);
				if (!ri.isEmpty()) {
					started.setClassName(app, ri.get(0).activityInfo.name);
				}
			}
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
				Launch(started, top, r == null ? -1 : r.requestCode);
			} else {
				gStarted.add(started.toString());
			}
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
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
		} else if (verb.equals("menu")) {
			Menu(arg);
		} else if (verb.equals("back")) {
			Back();
		} else if (verb.equals("wait")) {
			Settle(Integer.parseInt(arg));
		} else {
			return "commands: screen, tap <text>, long <text>, type <text>, menu <title>, back, wait <ms>, quit";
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
			sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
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
		return sb.toString();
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
		try {
			final java.lang.reflect.Field f1 = v.getClass().getDeclaredField("fFirstLineText");
			final java.lang.reflect.Field f2 = v.getClass().getDeclaredField("fSecondLineText");
			f1.setAccessible(true);
			f2.setAccessible(true);
			return f2.get(v) == null ? String.valueOf(f1.get(v)) : f1.get(v) + " / " + f2.get(v);
		} catch (final Exception e) {
		}
		return null;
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
		return sb.toString().trim();
	}

	private static void Texts(final View v, final StringBuilder sb) {
		if (v == null || !Visible(v)) {
			return;
		}
		final CharSequence t = v instanceof TextView ? ((TextView) v).getText() : DrawnText(v);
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

	/** Finds the view or list row showing text, topmost window first; exact text before a part of it. */
	private static Object[] Find(final String text) {
		for (final boolean exact : new boolean[] { true, false }) {
			for (final View w : Windows()) {
				final Object[] rs = Find(w, text, exact);
				if (rs != null) {
					return rs;
				}
			}
		}
		throw new IllegalArgumentException("nothing on the screen shows \"" + text + "\"");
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
		if (v instanceof TextView ? Match(((TextView) v).getText(), text, exact) : Match(DrawnText(v), text, exact)) {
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
		final Object[] hit = Find(text);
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
		Settle(300);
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
