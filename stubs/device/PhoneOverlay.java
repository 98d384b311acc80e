/*
 * Part of the phone stand-in: a resource overlay, as a phone (or its carrier) lays one over an
 * app's own values without changing the app. When the system property phone.overlay names
 * string resources of the app and their values, "name=value,name=value", the app reads these
 * values instead of its own; -Dphone.overlay=moAgentHttp=1 starts it in its HTTP browsing mode.
 */
package device;

import android.content.res.Resources;

import java.util.HashMap;

final class PhoneOverlay extends Resources {

	static final String PROPERTY = "phone.overlay";

	private final HashMap<Integer, String> fValues = new HashMap<Integer, String>();

	@SuppressWarnings("deprecation")
	PhoneOverlay(final Resources base, final String packageName, final String spec) {
		super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		for (final String p : spec.split(",")) {
			final int eq = p.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException(PROPERTY + ": not name=value: " + p);
			}
			final String name = p.substring(0, eq).trim();
			final int id = base.getIdentifier(name, "string", packageName);
			if (id == 0) {
				throw new IllegalArgumentException(PROPERTY + ": the app has no string " + name);
			}
			fValues.put(id, p.substring(eq + 1));
		}
	}

	@Override
	public CharSequence getText(final int id) {
		final String v = fValues.get(id);
		return v != null ? v : super.getText(id);
	}
}
