package fentario.android.IM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Alice enters the chat room Bob is in from the server's page of rooms: they chat; the member list
 * and a member's actions; Back asks Quit/Keep/Cancel and Quit leaves the room, which Bob sees.
 * A room the server finds full: the client's note.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	@Test
	public void chatRoom() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = new OtherPhone(null)) {
			bob.Login("bob", "bob123");
			bob.Do("tap Chat rooms");
			bob.Do("wait 1500");
			bob.Do("tap Lobby (0 inside, 20 at most)");
			String b = bob.Do("wait 1500");
			assertTrue(b, b.contains("== MainActivity: Lobby"));
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Chat rooms");
			Phone.Settle(1500);
			Phone.Tap("Lobby (1 inside, 20 at most)");
			Phone.Settle(1500);
			assertTrue(Phone.Screen(), Phone.Screen().contains("User list: Bob, Alice"));
			b = bob.Do("wait 10");
			assertTrue(b, b.contains("Alice joins this chat room."));

			Phone.Type("Hi room");
			Phone.Tap("Send");
			b = bob.Do("wait 1000");
			assertTrue(b, b.contains("Alice") && b.contains("Hi room"));
			bob.Do("type Hello Alice");
			bob.Do("tap Send");
			Phone.Settle(1000);
			String s = Phone.Screen();
			assertTrue(s, s.contains("Hello Alice"));
			assertEquals(s, 1, s.split("Hi room", -1).length - 1);

			Phone.Menu("Members");
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Peers") && s.contains("- Bob") && s.contains("- Alice"));
			Phone.Tap("Bob");
			Phone.Tap("View Profile");
			Phone.Settle(1500);
			assertTrue(Phone.Screen(), Phone.Screen().contains("{User name: bob@chat.example}"));
			Phone.Back();
			Phone.Back();

			Phone.Back();
			s = Phone.Screen();
			assertTrue(s, s.contains("Do you want to quit the chat session or keep?") && s.contains("[Keep]") && s.contains("[Cancel]"));
			Phone.Tap("Quit");
			b = bob.Do("wait 1000");
			assertTrue(b, b.contains("Alice leaves this chat room."));

			bob.Do("back");
			bob.Do("tap Keep");
			bob.Do("wait 1000");
			bob.Do("tap Quiet corner");
			bob.Do("wait 1000");
			Phone.Tap("Quiet corner");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("toast: Too many users in this chat room"));
		} finally {
			server.stop();
		}
	}
}
