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
 * The IM Accounts page: Bob (this phone) adds a Google Talk account through the server's form,
 * connects it and turns busy, which Alice (the other phone, whose Google Talk account signs in by
 * itself) sees; he shows its offline contacts, has it dropped by the network (it offers Login
 * and Hide) and reconnects, disconnects it and hides it while offline, finds
 * both settings kept, and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImAccountsTest {

	@Test
	public void addConnectStatusHideAndRemove() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("bob", "bob123");
			try (OtherPhone alice = new OtherPhone(null)) {
				alice.Login("alice", "alice123");
				Phone.Tap("Chats");
				Phone.Menu("IM Accounts");
				Phone.Tap("Add Account");
				Phone.Tap("Google Talk");
				String s = Server.Until("[Save]", 5000);
				assertTrue(s, s.contains("== MainActivity: Add Google Talk Account"));
				Phone.Type("bob@gtalk.example");
				Phone.Type("bob-g");
				Phone.Tap("Save");
				s = Server.Until("is added", 5000);
				assertTrue(s, s.contains("{Your Google Talk account bob@gtalk.example is added.}"));
				Phone.Tap("Back to IM Accounts");
				s = Server.Until("bob@gtalk.example", 5000);
				assertTrue(s, s.contains("(offline) | Google Talk / Orkut | bob@gtalk.example"));

				// connected and busy: Alice sees it
				Phone.Tap("bob@gtalk.example");
				Phone.Tap("Connect");
				s = Server.Until("[Change My Status]", 5000);
				assertTrue(s, s.contains("Status:\n  Online\n"));
				Phone.Tap("Change My Status");
				Phone.Tap("Busy");
				alice.Do("tap Chats");
				alice.Until("alice@gtalk.example (", 5000);
				String a = alice.Do("tap alice@gtalk.example");
				a = alice.Until("(busy) | bob@gtalk.example", 5000);
				assertTrue(a, a.contains("(busy) | bob@gtalk.example"));

				// offline contacts shown: Carol's account, under Bob's in the Chats tab
				Phone.Tap("Hide Offline Contacts");
				s = Back("Chats");
				assertFalse(s, s.contains("carol@gtalk.example"));
				s = Phone.Command("tap bob@gtalk.example (1)");
				assertTrue(s, s.contains("| alice@gtalk.example\n") && s.contains("| carol@gtalk.example\n"));

				// dropped by the network while they show: the account offers Login and Hide again; reconnected
				server.im().Drop("bob@chat.example", "bob@gtalk.example");
				s = Server.Until("-- dialog", 5000);
				assertTrue(s, s.contains("| carol@gtalk.example\n  - Login\n  - Hide\n") && !s.contains("Logout"));
				Phone.Tap("Reconnect");
				s = Server.Until("Logout", 5000);
				assertTrue(s, s.contains("| carol@gtalk.example\n  - Logout\n"));

				// disconnected: gone from Alice's list; hidden while offline: gone from Bob's
				Phone.Menu("IM Accounts");
				Phone.Tap("bob@gtalk.example");
				Phone.Tap("Disconnect");
				a = alice.Do("wait 1000");
				for (int i = 0; i < 10 && a.contains("bob@gtalk.example"); i++) {
					a = alice.Do("wait 500");
				}
				assertFalse(a, a.contains("bob@gtalk.example"));
				Phone.Tap("Hide Account If Offline");
				s = Back("Chats");
				assertFalse(s, s.contains("bob@gtalk.example"));
				assertTrue(s, s.contains("bob@jabber.example"));

				// both kept; then removed
				Phone.Menu("IM Accounts");
				s = Phone.Command("tap bob@gtalk.example");
				assertTrue(s, s.contains("[x] Hide Account If Offline\n  [ ] Hide Offline Contacts\n"));
				Phone.Tap("Remove Account");
				s = Phone.Command("tap OK");
				assertTrue(s, s.contains("== MainActivity: IM Accounts") && s.contains("bob@jabber.example"));
				assertFalse(s, s.contains("bob@gtalk.example"));
			}
		} finally {
			server.stop();
		}
	}

	/** Goes back until the page titled title shows; its screen. */
	private static String Back(final String title) throws Exception {
		String s = Phone.Command("back");
		for (int i = 0; i < 6 && !s.contains("== MainActivity: " + title + "\n"); i++) {
			s = Phone.Command("back");
		}
		return s;
	}
}
