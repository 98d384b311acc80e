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
 * IM friend requests and a dropped account. Bob (this phone) deletes Alice (the other phone) from
 * his Jabber account's contacts and adds her again: she gets the request and rejects it, then
 * accepts the next, and both list each other. Then the network drops Bob's account: Reconnect
 * signs it in again. With a wrong password (Edit Account) the account shows the login error.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRequestReconnectTest {

	@Test
	public void requestRejectAcceptReconnectAndWrongPassword() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("bob", "bob123");
			try (OtherPhone alice = new OtherPhone(null)) {
				alice.Login("alice", "alice123");
				Phone.Tap("Chats");
				Server.Until("bob@jabber.example (1)", 5000);
				Phone.Tap("bob@jabber.example (1)");
				Phone.Long("alice@jabber.example");
				Phone.Tap("Delete");
				String s = Phone.Command("tap OK");
				assertFalse(s, s.contains("| alice@jabber.example\n"));

				Phone.Menu("IM Accounts");
				Phone.Tap("bob@jabber.example");
				Ask("alice@jabber.example");
				String a = alice.Until("-- dialog", 5000);
				assertTrue(a, a.contains("bob@jabber.example wants to add you as his/her friend\n"));
				alice.Do("tap Reject");
				for (int i = 0; i < 10 && !server.log().contains("im: alice@jabber.example rejects bob@jabber.example"); i++) {
					Phone.Settle(500);
				}
				assertTrue(server.log().toString(), server.log().contains("im: alice@jabber.example rejects bob@jabber.example"));
				assertFalse(Phone.Screen().contains("| alice@jabber.example\n"));

				Ask("alice@jabber.example");
				a = alice.Until("-- dialog", 5000);
				assertTrue(a, a.contains("bob@jabber.example wants to add you as his/her friend\n"));
				alice.Do("tap Accept");
				alice.Do("tap Chats");
				a = alice.Do("tap alice@jabber.example (1)");
				assertTrue(a, a.contains("(online) | bob@jabber.example\n"));
				Phone.Back();
				Phone.Back();
				s = Server.Until("alice@jabber.example", 5000);
				assertTrue(s, s.contains("(online) | alice@jabber.example\n"));

				// dropped by the network: Reconnect
				Phone.Menu("IM Accounts");
				Phone.Tap("bob@jabber.example");
				server.im().Drop("bob@chat.example", "bob@jabber.example");
				s = Server.Until("-- dialog", 5000);
				assertTrue(s, s.contains("Your account 'bob@jabber.example' is disconncted by server\n") && s.contains("Status:\n  Disconnected\n"));
				Phone.Tap("Reconnect");
				s = Server.Until("Online", 5000);
				assertTrue(s, s.contains("Status:\n  Online\n"));

				// a wrong password: the login error
				Phone.Tap("Edit Account");
				s = Server.Until("[Save]", 5000);
				assertTrue(s, s.contains("== MainActivity: Edit Jabber Account"));
				Phone.Type("bob-x");
				Phone.Tap("Save");
				s = Server.Until("is changed", 5000);
				assertTrue(s, s.contains("{The password of bob@jabber.example is changed.}"));
				s = Phone.Command("back");
				for (int i = 0; i < 3 && !s.contains("[Disconnect]"); i++) {
					s = Phone.Command("back");
				}
				Phone.Tap("Disconnect");
				Phone.Tap("Connect");
				s = Server.Until("login failed", 5000);
				assertTrue(s, s.contains("Status:\n  login failed, wrong password.\n"));
			}
		} finally {
			server.stop();
		}
	}

	/** On the account's page: Add Friends with that id. */
	private static void Ask(final String id) throws Exception {
		Phone.Tap("Add Friends");
		Phone.Type(id);
		Phone.Tap("OK");
	}
}
