package fentario.android.IM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * What Bob (this phone) can do with the messages Alice sends him: copy a text, open the link in
 * it in the browser (MoLinkify), save her picture to the phone's storage, and copy it to paste
 * into a message back to her.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

	@Test
	public void copyTextOpenLinkSaveAndCopyPicture() throws Exception {
		final File photo = Server.Picture(64, 48);
		final MonetServer server = Server.Start();
		try (OtherPhone alice = ChatPhones.LoggedIn("alice", "alice123")) {
			Phone.Boot();
			Server.Login("bob", "bob123");
			ChatPhones.OpenChat("Alice");
			ChatPhones.OpenChat(alice, "Bob");
			alice.Do("type Look at http://www.example.com/news today");
			alice.Do("tap Send");
			alice.Do("menu Send Picture");
			alice.Do("tap Select Image");
			alice.Do("pick " + photo.getPath());
			String s = Server.Until("<picture 64x48>", 5000);
			assertTrue(s, s.contains("(avatar)\n  Look at http://www.example.com/news today\n  (avatar)\n  <picture 64x48>\n"));

			// the text: copy it
			s = Phone.Command("long Look at");
			assertTrue(s, s.contains("-- dialog\n  - Copy\n  - Cancel\n"));
			Phone.Tap("Copy");
			final ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("Look at http://www.example.com/news today", clip.getText().toString());

			// the link in it: the browser opens it
			s = Phone.Command("tap http://www.example.com/news");
			assertTrue(s, s.contains("-- started: act=android.intent.action.VIEW dat=http://www.example.com/news cmp=com.android.browser/.BrowserActivity\n"));

			// the picture: save it
			s = Phone.Command("long <picture 64x48>");
			assertTrue(s, s.contains("-- dialog\n  - Copy\n  - Save\n  - Cancel\n"));
			s = Phone.Command("tap Save");
			final Matcher m = Pattern.compile("The image (\\S+) has been saved to your external storage.").matcher(s);
			assertTrue(s, m.find());
			final File saved = new File(m.group(1));
			assertTrue(saved + "", saved.isFile() && saved.length() > 0);

			// copy it, and paste it into a message back
			Phone.Command("long <picture 64x48>");
			Phone.Tap("Copy");
			Phone.Menu("Send Picture");
			s = Phone.Screen();
			assertTrue(s, s.contains("  - Select Image\n  - Paste\n"));
			Phone.Tap("Paste");
			s = alice.Until("(avatar)\n  <picture 64x48>", 5000);
			assertTrue(s, s.contains("<picture 64x48>\n  (read)\n  (avatar)\n  <picture 64x48>\n"));
			assertTrue(server.log().toString(), server.log().toString().contains("bob@chat.example -> alice@chat.example"));
		} finally {
			server.stop();
		}
	}
}
