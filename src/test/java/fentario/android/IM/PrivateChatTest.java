package fentario.android.IM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.R;
import fentario.android.Server;
import fentario.android.smartview.tab.MoTabIconDrawable;
import fentario.android.sys.NoteProxy;
import server.MonetServer;

/**
 * Private chat between two phones: Alice (the other phone) writes to Bob (this phone) while Bob is
 * on the Home tab. Alice's message is marked delivered; Bob gets the status-bar note with its
 * sound and the star on the Chats tab; tapping the note opens the chat, and Alice's message is
 * marked read. Then Bob sees Alice typing, and her next message (sent with the keyboard's Enter)
 * comes in live.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

	@Test
	public void textDeliveredReadTypingAndTheNote() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("bob", "bob123");
			assertFalse(ChatTabStar());
			try (OtherPhone alice = ChatPhones.LoggedIn("alice", "alice123")) {
				String a = ChatPhones.OpenChat(alice, "Bob");
				assertTrue(a, a.contains("== MainActivity: Bob"));
				alice.Do("type Hi Bob");
				alice.Do("tap Send");
				a = alice.Until("(delivered)", 5000);
				assertTrue(a, a.contains("(delivered)\n  Hi Bob\n"));

				// Bob, on the Home tab: the note with its sound, and the star on the Chats tab
				String b = Server.Until("-- notification:", 5000);
				assertTrue(b, b.contains("== MainActivity: Home"));
				assertTrue(b, b.contains("-- notification: Fentario: Alice: Hi Bob"));
				assertTrue(Sounded());
				assertTrue(ChatTabStar());
				// still delivered only: Bob has not seen it
				assertFalse(alice.Do("wait 1000").contains("(read)"));

				Phone.Notification("Alice: Hi Bob");
				b = Phone.Screen();
				assertTrue(b, b.contains("== MainActivity: Alice"));
				assertTrue(b, b.contains("(avatar)\n  Hi Bob\n"));
				assertFalse(b, b.contains("-- notification:"));
				a = alice.Until("(read)", 5000);
				assertTrue(a, a.contains("(read)\n  Hi Bob\n"));

				// Alice types: Bob sees it; she sends: it comes into the open chat
				alice.Do("type Are you there?");
				b = Server.Until("Alice is typing...", 5000);
				assertTrue(b, b.contains("Alice is typing..."));
				alice.Do("enter");
				b = Server.Until("Are you there?", 5000);
				assertTrue(b, b.contains("(avatar)\n  Are you there?\n"));
				assertFalse(b, b.contains("Alice is typing..."));
				assertFalse(b, b.contains("-- notification:"));
				a = alice.Until("(read)\n  Are you there?", 5000);
				assertTrue(a, a.contains("(read)\n  Hi Bob\n  (read)\n  Are you there?\n"));
			}
			assertTrue(server.chat().HistoryOf("bob@chat.example", "alice@chat.example").contains("Alice: Are you there?"));
		} finally {
			server.stop();
		}
	}

	/** Whether the Chats tab's icon shows its alert (the star) now. */
	private static boolean ChatTabStar() throws Exception {
		final ImageView icon = TabIcon(Phone.Top().getWindow().getDecorView(), "Chats");
		final Field f = MoTabIconDrawable.class.getDeclaredField("flag");
		f.setAccessible(true);
		// the icon the tab shows in its state now (not selected: the one that can alert)
		final Drawable shown = icon.getDrawable().getCurrent();
		return (f.getInt(shown) & MoTabIconDrawable.ICON_STATUS_MASK) == MoTabIconDrawable.ICON_STATUS_ALERT;
	}

	/** The icon of the tab labelled label: the image beside that text in the tab's indicator. */
	private static ImageView TabIcon(final View v, final String label) {
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				final View c = g.getChildAt(i);
				if (c instanceof TextView && label.equals(((TextView) c).getText().toString()) && i > 0
						&& g.getChildAt(0) instanceof ImageView) {
					return (ImageView) g.getChildAt(0);
				}
				final ImageView r = TabIcon(c, label);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** Whether the phone played the app's alert sound (or the note carries the default sound). */
	private static boolean Sounded() throws Exception {
		final Field f = NoteProxy.class.getDeclaredField("gSndPool");
		f.setAccessible(true);
		final SoundPool pool = (SoundPool) f.get(null);
		if (pool != null && shadowOf(pool).wasResourcePlayed(R.raw.alert)) {
			return true;
		}
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (final Notification n : shadowOf(nm).getAllNotifications()) {
			if (n.sound != null) {
				return true;
			}
		}
		return false;
	}
}
