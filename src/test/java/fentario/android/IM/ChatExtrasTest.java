package fentario.android.IM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * The rest of what a chat sends, from Alice (the other phone) to Bob (this phone) in an open chat:
 * a nudge (Bob's phone rings and shakes), an emoticon from the emoticons dialog, a common phrase,
 * a sticker from the stickers dialog and a picture from the gallery (the picture source chooser);
 * then, with Bob's chat closed, a sticker comes as a note.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasTest {

	@Test
	public void nudgeEmoticonPhraseStickerPicture() throws Exception {
		final File photo = Server.Picture(64, 48);
		final MonetServer server = Server.Start();
		try (OtherPhone alice = ChatPhones.LoggedIn("alice", "alice123")) {
			Phone.Boot();
			Server.Login("bob", "bob123");
			ChatPhones.OpenChat("Alice");
			ChatPhones.OpenChat(alice, "Bob");

			// a nudge
			alice.Do("menu Ping");
			String b = Server.Until("PING!!!", 5000);
			assertTrue(b, b.contains("(avatar)\n  PING!!!\n"));
			final Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			assertArrayEquals(new long[] { 100, 200, 150 }, shadowOf(v).getPattern());

			// an emoticon: the first of the dialog is the smile, ":)"
			String a = alice.Do("tap (bt_smileys)");
			assertTrue(a, a.contains("-- dialog\n  Emoticons\n  - <picture "));
			a = alice.Do("tap <picture 24x24>");
			assertTrue(a, a.contains("[field*] :) (Type to compose)") || a.contains("[field] :) (Type to compose)"));
			alice.Do("tap Send");
			b = Server.Until("(avatar)\n  :)\n", 5000);
			assertTrue(b, b.contains("(avatar)\n  :)\n"));
			assertTrue(ShowsPicture(":)"));

			// a common phrase
			a = alice.Do("menu Common Phrases");
			assertTrue(a, a.contains("-- dialog\n  Common Phrases\n  - Hello\n  - How are you?\n"));
			a = alice.Do("tap How are you?");
			assertTrue(a, a.contains("] How are you? (Type to compose)"));
			alice.Do("tap Send");
			b = Server.Until("(avatar)\n  How are you?\n", 5000);
			assertTrue(b, b.contains("(avatar)\n  How are you?\n"));

			// a sticker
			alice.Do("tap (bt_stickers)");
			a = alice.Until("- <picture", 5000);
			assertTrue(a, a.contains("-- dialog\n  Stickers\n  - <picture "));
			// the first: the server's "smile", its yellow 64x64 picture
			a = alice.Do("tap <picture");
			assertTrue(a, a.contains("How are you?\n  <picture 64x64>\n  (read)\n") && !a.contains("-- dialog"));
			b = Server.Until("How are you?\n  (avatar)\n  <picture", 5000);
			assertTrue(b, b.contains("How are you?\n  (avatar)\n  <picture 64x64>\n"));

			// a picture from the gallery
			a = alice.Do("menu Send Picture");
			assertTrue(a, a.contains("-- dialog\n  Choose\n  - Take Snapshot\n  - Fast Camera\n  - Select Image\n"));
			a = alice.Do("tap Select Image");
			assertTrue(a, a.contains("-- waiting for a file (pick <file>): android.intent.action.PICK"));
			alice.Do("pick " + photo.getPath());
			b = Server.Until("(avatar)\n  <picture 64x48>\n", 5000);
			assertTrue(b, b.contains("(avatar)\n  <picture 64x48>\n"));
			assertTrue(server.log().toString(), server.log().toString().contains(": [sticker]"));

			// a sticker while Bob's chat is not open: its note
			Phone.Back();
			alice.Do("tap (bt_stickers)");
			alice.Until("- <picture", 5000);
			alice.Do("tap <picture");
			b = Server.Until("-- notification:", 5000);
			assertTrue(b, b.contains("-- notification: Fentario: Alice sent you a sticker"));
		} finally {
			server.stop();
		}
	}

	/** Whether the text of the message showing text draws a picture over it (an emoticon). */
	private static boolean ShowsPicture(final String text) {
		final TextView t = Text(Phone.Top().getWindow().getDecorView(), text);
		if (t == null || !(t.getText() instanceof Spanned)) {
			return false;
		}
		final Spanned s = (Spanned) t.getText();
		final ImageSpan[] is = s.getSpans(0, s.length(), ImageSpan.class);
		return is.length == 1 && s.getSpanStart(is[0]) == 0 && s.getSpanEnd(is[0]) == text.length();
	}

	private static TextView Text(final View v, final String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final TextView t = Text(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
