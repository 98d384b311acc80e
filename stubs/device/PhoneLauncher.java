/*
 * Part of the phone stand-in: the phone's launcher (home screen), which Robolectric lacks. It is
 * not part of the app. It takes the shortcuts apps ask it to install (broadcast
 * com.android.launcher.action.INSTALL_SHORTCUT; with duplicate=false it adds no second one of the
 * same name), and its "add shortcut" picker starts the app's CREATE_SHORTCUT activity and adds the
 * shortcut that answers it. Phone commands: home (the shortcuts), add-shortcut.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PhoneLauncher extends BroadcastReceiver {

	static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	/** The shortcuts on the home screen, as the launcher got them. */
	private static final ArrayList<Intent> gShortcuts = new ArrayList<Intent>();

	/** Listens for shortcuts from the start, before the app runs. */
	static void Install(final Context ctx) {
		gShortcuts.clear();
		ctx.registerReceiver(new PhoneLauncher(), new IntentFilter(INSTALL_SHORTCUT));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String name = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		if (!intent.getBooleanExtra("duplicate", true)) {
			for (final Intent s : gShortcuts) {
				if (name != null && name.equals(s.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
					return;
				}
			}
		}
		gShortcuts.add(intent);
	}

	/** The home screen as text: each shortcut's name, icon and the activity it opens. */
	public static String Home() {
		final StringBuilder sb = new StringBuilder("== home screen\n");
		for (final Intent s : gShortcuts) {
			final Intent.ShortcutIconResource icon = s.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			final Intent open = s.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			sb.append("-- shortcut: ").append(s.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
					.append(icon == null ? "" : " (" + icon.resourceName + ")")
					.append(open == null || open.getComponent() == null ? "" : " opens " + open.getComponent().getShortClassName()).append('\n');
		}
		return sb.toString();
	}

	/** The launcher's "add shortcut" picker: the app's CREATE_SHORTCUT activity answers with the shortcut. */
	@SuppressWarnings("unchecked")
	public static void AddShortcut() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		final Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.getPackageName());
		final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(pick, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("the app offers no shortcut");
		}
		pick.setClassName(app, found.get(0).activityInfo.name);
		final ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(pick.getComponent().getClassName()), pick).setup();
		final Activity a = ctl.get();
		if (a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_OK) {
			gShortcuts.add(shadowOf(a).getResultIntent());
		}
		ctl.pause().stop().destroy();
	}
}
