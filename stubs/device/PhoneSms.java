/*
 * Part of the phone stand-in: the phone's SMS radio. Robolectric records what the app sends
 * (its SmsManager shadow, which this one extends) but has no radio to split a long text into
 * parts; this one does it as a GSM radio does, 160 characters in one part, or 153 a part when
 * the text needs several. The sms-sent command reports the recorded SMS as sent. Named in
 * robolectric.properties.
 */
package device;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(final String text) {
		final ArrayList<String> parts = new ArrayList<String>();
		if (text.length() <= 160) {
			parts.add(text);
			return parts;
		}
		for (int i = 0; i < text.length(); i += 153) {
			parts.add(text.substring(i, Math.min(text.length(), i + 153)));
		}
		return parts;
	}
}
