package fentario.android.IM;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Alice broadcasts one text to Bob and Carol, both checked: a chat with each, and Bob has it. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	@Test
	public void broadcastToChecked() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = new OtherPhone(null)) {
			bob.Login("bob", "bob123");
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Chats");
			Phone.Menu("Broadcast");
			Phone.Tap("Bob");
			Phone.Tap("Carol");
			assertTrue(Phone.Screen(), Phone.Screen().contains("[x] Bob") && Phone.Screen().contains("[x] Carol"));
			Phone.Type("Hello all");
			Phone.Tap("Send");
			Phone.Settle(1500);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("Chats (2)") && s.matches("(?s).*\\| Carol \\|[^\n]*Hello all.*") && s.matches("(?s).*\\| Bob \\|[^\n]*Hello all.*"));
			final String b = bob.Do("tap Chats");
			assertTrue(b, b.contains("Alice | (iunread) | Hello all"));
		} finally {
			server.stop();
		}
	}
}
