package fentario.android.ex;

import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Turns URLs, e-mail addresses and phone numbers in a TextView into clickable links. The mask uses
 * the android.text.util.Linkify bits (1 web URLs, 2 e-mail, 4 phone numbers, 8 map addresses).
 */
public final class MoLinkify {

	public static boolean addLinks(TextView text, int mask) {
		return Linkify.addLinks(text, mask);
	}
}
