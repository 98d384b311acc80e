/*
 * Builds a launcher shortcut intent that carries the app name, its icon and a new-task intent for
 * MainActivity. onCreate returns it as the result for ACTION_CREATE_SHORTCUT, cancels for any
 * other action, and finishes at once either way. CreateShortcutOnHomeScreen broadcasts the same
 * extras as a launcher install action instead.
 */
package fentario.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fentario.android.MainActivity;
import fentario.android.R;
import fentario.android.StaticReg;

public class CreateShortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String strAct = intent.getAction();

		if (Intent.ACTION_CREATE_SHORTCUT.equals(strAct)) {
			Intent shortcut = getShortIntent(this);
			setResult(RESULT_OK, shortcut);
		}
		else
			setResult(RESULT_CANCELED);

		finish();
	}
	
	public static void CreateShortcutOnHomeScreen(Context ctx) {
		Intent shortcut = getShortIntent(ctx);
		// Asks the launcher not to add a second copy if this shortcut already exists.
		shortcut.putExtra("duplicate", false);

		shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		ctx.sendBroadcast(shortcut);
	}

	private static Intent getShortIntent(Context ctx) {
		Intent shortcut = new Intent();
		String title = ctx.getResources().getString(R.string.app_name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
				.fromContext(ctx, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		// The target intent is built from StaticReg.appCtx, not from the ctx argument.
		Intent mainIntent = new Intent(StaticReg.appCtx, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);

		return shortcut;
	}

}
