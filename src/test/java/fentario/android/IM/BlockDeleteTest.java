package fentario.android.IM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** Alice blocks Bob from the long-press menu, unblocks him, then deletes him: he loses her too. */
@RunWith(RobolectricTestRunner.class)
public class BlockDeleteTest {

	@Test
	public void blockUnblockDelete() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = new OtherPhone(null)) {
			bob.Login("bob", "bob123");
			bob.Do("tap Chats");
			String b = bob.Do("tap Contacts (1)");
			assertTrue(b, b.contains("| Alice"));
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Chats");
			Phone.Tap("Contacts (2)");
			Phone.Long("Bob");
			Phone.Tap("Block");
			Phone.Settle(1000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("(block) | Bob"));
			assertTrue(server.log().contains("alice@chat.example blocks bob@chat.example"));
			Phone.Long("Bob");
			Phone.Tap("Unblock");
			Phone.Settle(1000);
			assertFalse(Phone.Screen(), Phone.Screen().contains("(block) | Bob"));
			assertTrue(server.log().contains("alice@chat.example unblocks bob@chat.example"));
			Phone.Long("Bob");
			Phone.Tap("Delete");
			Phone.Settle(500);
			Phone.Tap("OK");
			Phone.Settle(1000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("Contacts (1)") && !s.contains("Bob"));
			b = bob.Do("wait 1000");
			assertFalse(b, b.contains("Alice"));
		} finally {
			server.stop();
		}
	}
}
