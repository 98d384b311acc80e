package fentario.android.script;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;

/**
 * A page's script (site/Friends.asm) lists the user's friends and the user himself, lets him pick
 * a friend in FriendSelectActivity and sends that friend a sticker, which the server relays.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptFriendTest {

	@Test
	public void listPickAndSendSticker() throws Exception {
		final server.MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Settle(2000);
			Phone.Tap("Friends by script");
			Phone.Settle(2000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("Friends: ") && s.contains("\"Bob\"") && s.contains("\"Carol\""));
			assertTrue(s, s.contains("Me: ") && s.contains("\"Alice\""));
			Phone.Tap("Send a sticker to a friend");
			Phone.Settle(1000);
			Phone.Tap("Bob");
			Phone.Settle(2000);
			s = Phone.Screen();
			assertTrue(s, s.contains("Sticker sent to Bob"));
			assertTrue(server.log().toString(), server.log().stream().anyMatch(l -> l.startsWith("alice@chat.example -> bob@chat.example ") && l.contains(": [sticker]")));
		} finally {
			server.stop();
		}
	}
}
