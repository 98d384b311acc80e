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

/**
 * The Chats tab, with Bob online on the other phone and Carol away: Alice's friends with their
 * presence, which changes when Bob logs out; the search bar narrows the list; a long press offers
 * chat, profile, block and delete, and the profile and the chat open from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {

	@Test
	public void friendsPresenceSearchAndLongPress() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = ChatPhones.LoggedIn("bob", "bob123")) {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Tap("Chats");
			Phone.Tap("Contacts (2)");
			String s = Phone.Screen();
			assertTrue(s, s.contains("- (avatar) | (mochat_online) | Bob\n"));
			assertTrue(s, s.contains("- (avatar) | Carol\n"));

			// Bob leaves: Alice sees him offline
			bob.Do("menu Logout");
			bob.Do("tap OK");
			s = Server.Until("- (avatar) | Bob\n", 5000);
			assertTrue(s, s.contains("- (avatar) | Bob\n"));

			// the search bar above the list
			Phone.Type("car");
			s = Phone.Screen();
			assertTrue(s, s.contains("- car\n  - (triangledown) | Contacts (1)\n  - (avatar) | Carol\n"));
			assertFalse(s, s.contains("Bob"));

			// a long press on a friend
			s = Phone.Command("long Carol");
			assertTrue(s, s.contains("-- dialog\n  Carol\n  - Chat\n  - Block\n  - Delete\n  - View Profile\n"));
			s = Phone.Command("tap View Profile");
			s = Server.Until("PIN", 3000);
			assertTrue(s, s.contains("{Carol}") && s.contains("{User name: carol@chat.example}") && s.contains("{Offline}"));
			Phone.Back();
			Phone.Command("long Carol");
			s = Phone.Command("tap Chat");
			assertTrue(s, s.contains("== MainActivity: Carol") && s.contains("(Type to compose)"));
		} finally {
			server.stop();
		}
	}
}
