package fentario.android.IM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Alice (this phone) and Bob (the other phone) say hello; Alice's History page shows both
 * messages. End Chat closes the chat and clears her history with Bob: the chat opens empty again
 * and the History page has nothing, while Bob keeps his.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	@Test
	public void historyPageAndEndChat() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = ChatPhones.LoggedIn("bob", "bob123")) {
			Phone.Boot();
			Server.Login("alice", "alice123");
			ChatPhones.OpenChat("Bob");
			ChatPhones.OpenChat(bob, "Alice");
			Phone.Type("Hi Bob");
			Phone.Tap("Send");
			bob.Until("Hi Bob", 5000);
			bob.Do("type Hi Alice");
			bob.Do("tap Send");
			String s = Server.Until("(avatar)\n  Hi Alice\n", 5000);
			assertTrue(s, s.contains("Hi Bob\n  (avatar)\n  Hi Alice\n"));

			Phone.Menu("History");
			s = Server.Until("{2 messages with Bob:}", 3000);
			assertTrue(s, s.contains("== MainActivity: History with Bob"));
			assertTrue(s, s.matches("(?s).*\\{2 messages with Bob:\\}\n  \\{[^}]* Alice: Hi Bob\\}\n  \\{[^}]* Bob: Hi Alice\\}\n.*"));
			Phone.Back();
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Bob"));

			s = Phone.Command("menu End Chat");
			assertTrue(s, s.contains("-- dialog\n  Confirm\n  End Chat?\n  [OK]\n  [Cancel]\n"));
			Phone.Tap("OK");
			Phone.Settle(1000);
			s = Phone.Screen();
			assertTrue(s, s.contains("== MainActivity: Chats") && !s.contains("| Chats ("));
			assertTrue(server.log().toString(), server.log().contains("alice@chat.example clears the history with bob@chat.example"));
			assertEquals(Arrays.asList(), server.chat().HistoryOf("alice@chat.example", "bob@chat.example"));
			assertEquals(Arrays.asList("Alice: Hi Bob", "Bob: Hi Alice"), server.chat().HistoryOf("bob@chat.example", "alice@chat.example"));

			s = ChatPhones.OpenChat("Bob");
			assertFalse(s, s.contains("Hi Bob") || s.contains("Hi Alice"));
			Phone.Menu("History");
			s = Server.Until("You have no history with Bob.", 3000);
			assertTrue(s, s.contains("{You have no history with Bob.}"));
		} finally {
			server.stop();
		}
	}
}
