package fentario.android.sys;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Always On (push): Alice quits; Bob's message for her goes to the phone's push service, which
 * starts her app for it: a notification, and tapping it opens the chat with the message.
 */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnPushTest {

	@Test
	public void messageForQuitAppIsPushed() throws Exception {
		final MonetServer server = Server.Start();
		final File data = Files.createTempDirectory("phone").toFile();
		try {
			final OtherPhone alice = new OtherPhone(data);
			alice.Do("tap Login");
			alice.Do("type alice");
			alice.Do("type alice123");
			alice.Do("tap OK");
			alice.Do("wait 5000");
			alice.Do("menu Quit");
			// the app ends its process, and the phone with it
			alice.Do("tap Quit");
			assertTrue(server.log().contains("alice@chat.example token reg:mobile.pfccfdsam:monet@push.example"));

			Phone.Boot();
			Server.Login("bob", "bob123");
			Phone.Tap("Chats");
			Phone.Tap("Contacts");
			Phone.Tap("Alice");
			Phone.Type("Hello Alice");
			Phone.Tap("Send");
			Phone.Settle(1500);
			final String push = server.log().stream().filter(l -> l.startsWith("push to alice@chat.example via ")).findFirst().get();

			try (OtherPhone again = new OtherPhone(data, false)) {
				String s = again.Do("push " + push.substring(push.indexOf(": ") + 2));
				assertTrue(s, s.startsWith("== (no activity)") && s.contains("-- notification: Fentario: Bob: Hello Alice\n"));
				again.Do("notification Hello Alice");
				s = again.Do("wait 4000");
				assertTrue(s, s.startsWith("== MainActivity: Bob") && s.contains("  Hello Alice\n"));
			}
		} finally {
			server.stop();
		}
	}
}
