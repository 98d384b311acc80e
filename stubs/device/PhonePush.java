/*
 * Part of the phone stand-in: the phone's push service (Google's C2DM), which can't be had. It is
 * not part of the app. An app asks it (startService) to REGISTER for a sender or to UNREGISTER;
 * it answers, as the service does, with a REGISTRATION broadcast carrying the registration id
 * ("reg:PACKAGE:SENDER") or "unregistered". When told to (phone command push JSON: what the app's
 * server pushed), it delivers a RECEIVE broadcast with the JSON under "key".
 */
package device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

public class PhonePush {

	static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";

	/** Whether the intent asks the push service; if so it is answered. */
	static boolean Handle(final Context ctx, final Intent i) {
		final String act = i.getAction();
		if (!REGISTER.equals(act) && !UNREGISTER.equals(act)) {
			return false;
		}
		final Intent r = ToApp(ctx, "com.google.android.c2dm.intent.REGISTRATION");
		if (REGISTER.equals(act)) {
			r.putExtra("registration_id", "reg:" + ctx.getPackageName() + ":" + i.getStringExtra("sender"));
		} else {
			r.putExtra("unregistered", ctx.getPackageName());
		}
		ctx.sendBroadcast(r);
		return true;
	}

	private static Intent ToApp(final Context ctx, final String action) {
		return new Intent(action).setPackage(ctx.getPackageName()).addCategory(ctx.getPackageName());
	}

	/** Delivers a message the app's server pushed. */
	public static void Receive(final String json) throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(ToApp(app, "com.google.android.c2dm.intent.RECEIVE").putExtra("key", json));
		Phone.Settle(500);
	}

	/** The service's answer to startService: a component of its own. */
	static ComponentName Component() {
		return new ComponentName("com.google.android.gsf", "com.google.android.c2dm.C2DMService");
	}
}
