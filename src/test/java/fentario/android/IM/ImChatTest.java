package fentario.android.IM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Chat with a contact of another IM network through the server's gateway: Bob (this phone) and
 * Alice (the other phone) have Jabber accounts that sign in by themselves. Text both ways, Alice
 * typing, Bob's nudge and picture (sent as its link), View Profile, Block (Alice's text does not
 * come) and Unblock (it does), Delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ImChatTest {

	@Test
	public void textTypingNudgePictureProfileBlockDelete() throws Exception {
		final File photo = Server.Picture(64, 48);
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("bob", "bob123");
			try (OtherPhone alice = new OtherPhone(null)) {
				alice.Login("alice", "alice123");
				Phone.Tap("Chats");
				Server.Until("bob@jabber.example (1)", 5000);
				Phone.Tap("bob@jabber.example (1)");
				Phone.Tap("alice@jabber.example");
				Phone.Type("Hi Alice");
				Phone.Tap("Send");
				String a = alice.Until("-- notification:", 5000);
				assertTrue(a, a.contains("-- notification: Fentario: bob@jabber.example: Hi Alice"));
				alice.Do("tap Chats");
				alice.Do("tap alice@jabber.example (1)");
				a = alice.Do("tap bob@jabber.example");
				assertTrue(a, a.contains("== MainActivity: bob@jabber.example") && a.contains("  Hi Alice\n"));

				alice.Do("type Hello Bob");
				String s = Server.Until("is typing...", 5000);
				assertTrue(s, s.contains("alice@jabber.example is typing..."));
				alice.Do("tap Send");
				s = Server.Until("Hello Bob", 5000);
				assertTrue(s, s.contains("(avatar)\n  Hello Bob\n"));

				Phone.Menu("PING");
				a = alice.Until("PING!!!", 5000);
				assertTrue(a, a.contains("(avatar)\n  PING!!!\n"));

				// the picture goes up to the server and its link is sent: the server's HTTP side serves it
				Phone.Menu("Send Picture");
				Phone.Tap("Select Image");
				Phone.Pick(photo.getPath());
				final String url = "http://localhost:" + (server.port() + 1) + "/picture/upload-1";
				s = Server.Until(url, 5000);
				assertTrue(s, s.contains("  " + url + "\n") && !s.contains("Sending file..."));
				a = alice.Until(url, 5000);
				assertTrue(a, a.contains("(avatar)\n  " + url + "\n"));
				a = alice.Do("tap " + url);
				assertTrue(a, a.contains("-- started: act=android.intent.action.VIEW dat=" + url + " "));
				final BufferedImage got = ImageIO.read(new URL(url));
				assertTrue(got.getWidth() == 64 && got.getHeight() == 48);

				s = Phone.Command("menu View Profile");
				assertTrue(s, s.contains("ID: alice@jabber.example\n") && s.contains("My account: bob@jabber.example\n"));
				Phone.Back();

				// blocked: Alice's text does not come; unblocked: it does
				Phone.Menu("Block");
				Phone.Settle(1000);
				alice.Do("type Still there?");
				alice.Do("tap Send");
				Phone.Back();
				s = Server.Until("(block) | alice@jabber.example", 5000);
				assertTrue(s, s.contains("(block) | alice@jabber.example\n"));
				Phone.Tap("alice@jabber.example");
				Phone.Settle(1500);
				assertFalse(Phone.Screen().contains("Still there?"));
				Phone.Menu("Unblock");
				alice.Do("wait 1000");
				alice.Do("type Now?");
				alice.Do("tap Send");
				s = Server.Until("Now?", 5000);
				assertTrue(s, s.contains("  Now?\n"));

				Phone.Menu("Delete");
				Phone.Tap("OK");
				s = Phone.Command("back");
				assertTrue(s, s.contains("bob@jabber.example (0)\n") && !s.contains("| alice@jabber.example\n"));
			}
		} finally {
			server.stop();
		}
	}
}
