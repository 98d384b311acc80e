package fentario.android.ex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import fentario.android.MainActivity;

/**
 * Turns URLs, e-mail addresses and phone numbers in a TextView into clickable links. The mask uses
 * the android.text.util.Linkify bits (1 web URLs, 2 e-mail, 4 phone numbers, 8 map addresses).
 * The chat rows are made with the application's context, from which Android refuses to start the
 * browser the way Linkify's own links do; so each link opens from the app's window instead.
 */
public final class MoLinkify {

	public static boolean addLinks(TextView text, int mask) {
		if (!Linkify.addLinks(text, mask)) {
			return false;
		}
		final CharSequence t = text.getText();
		if (t instanceof Spannable) {
			final Spannable s = (Spannable) t;
			for (final URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
				final int start = s.getSpanStart(u);
				final int end = s.getSpanEnd(u);
				final int flags = s.getSpanFlags(u);
				s.removeSpan(u);
				s.setSpan(new Link(u.getURL()), start, end, flags);
			}
		}
		return true;
	}

	/** A link that opens from the app's window, or as a new task when there is none. */
	static final class Link extends URLSpan {

		Link(final String url) {
			super(url);
		}

		@Override
		public void onClick(final View widget) {
			Context ctx = widget.getContext();
			if (!(ctx instanceof Activity) && MainActivity.isAlive()) {
				ctx = MainActivity.i();
			}
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
			i.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
			if (!(ctx instanceof Activity)) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				ctx.startActivity(i);
			} catch (final ActivityNotFoundException e) {
				// no app on the phone opens this kind of link
			}
		}
	}

	private MoLinkify() {
	}
}
