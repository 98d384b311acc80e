package fentario.android.IM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Alice starts a group chat with Bob and Carol from the Chats menu: all see it, named for the three;
 * texts, a nudge and a picture reach the others and never come back to their sender; View Friends
 * lists the members; Carol exits and the others see her leave; invited again she fills the
 * server's member quota.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

	@Test
	public void groupChat() throws Exception {
		final File photo = Server.Picture(64, 48);
		final MonetServer server = Server.Start();
		try (OtherPhone bob = LoggedIn("bob"); OtherPhone carol = LoggedIn("carol")) {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Chats");
			Phone.Settle(1000);
			Phone.Menu("Start Group Chat");
			Phone.Tap("Bob");
			Phone.Tap("Carol");
			Phone.Tap("OK");
			Phone.Settle(2000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("Alice, Bob, Carol"));
			String b = bob.Do("tap Chats");
			assertTrue(b, b.contains("Alice, Bob, Carol"));
			String c = carol.Do("tap Chats");
			assertTrue(c, c.contains("Alice, Bob, Carol"));

			Phone.Tap("Alice, Bob, Carol");
			Phone.Type("Hello group");
			Phone.Tap("Send");
			Phone.Settle(1500);
			b = bob.Do("tap Alice, Bob, Carol");
			assertTrue(b, b.contains("Alice") && b.contains("Hello group"));
			c = carol.Do("tap Alice, Bob, Carol");
			assertTrue(c, c.contains("Alice") && c.contains("Hello group"));
			bob.Do("type Hi from Bob");
			bob.Do("tap Send");
			Phone.Settle(1500);
			String s = Phone.Screen();
			assertTrue(s, s.contains("Hi from Bob"));
			assertEquals(s, 1, s.split("Hello group", -1).length - 1);

			Phone.Menu("Ping");
			Phone.Menu("Send Picture");
			Phone.Tap("Select Image");
			Phone.Pick(photo.getPath());
			Phone.Settle(1500);
			c = carol.Do("wait 2500");
			assertTrue(c, c.contains("Hi from Bob") && c.contains("PING!!!") && c.contains("<picture"));
			b = bob.Do("wait 2500");
			assertTrue(b, b.contains("PING!!!") && b.contains("<picture"));

			Phone.Menu("View Friends");
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Friends") && s.contains("| Bob") && s.contains("| Carol"));
			Phone.Back();

			carol.Do("menu Exit Group");
			c = carol.Do("tap OK");
			assertTrue(c, !c.contains("Alice, Bob, Carol"));
			s = Server.Until("Carol left", 10000);
			assertTrue(s, s.contains("Carol left"));
			b = bob.Do("wait 10");
			assertTrue(b, b.contains("Carol left"));

			Phone.Menu("Invite");
			Phone.Tap("Carol");
			Phone.Tap("OK");
			s = Server.Until("Carol joined", 10000);
			assertTrue(s, s.contains("Carol joined"));
			c = carol.Do("wait 10");
			assertTrue(c, c.contains("Alice, Bob, Carol"));
			Phone.Menu("Invite");
			s = Phone.Screen();
			assertTrue(s, s.contains("toast: We have reached the members quota"));
		} finally {
			server.stop();
		}
	}

	/** Another phone, logged in as user (password user123). */
	private static OtherPhone LoggedIn(final String user) throws Exception {
		final OtherPhone p = new OtherPhone(null);
		p.Login(user, user + "123");
		return p;
	}
}
