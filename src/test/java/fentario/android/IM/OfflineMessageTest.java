package fentario.android.IM;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/**
 * Alice (this phone) writes to Bob while his phone is not logged in: the server has the message
 * (sent) and Bob gets it when he logs in (delivered). Then the network loses one of her messages:
 * it stays unconfirmed until her phone sends it again (MessageRetryProxy), and Bob gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMessageTest {

	@Test
	public void keptUntilLoginAndALostOneSentAgain() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone bob = new OtherPhone(null)) {
			Phone.Boot();
			Server.Login("alice", "alice123");
			ChatPhones.OpenChat("Bob");
			Phone.Type("See you later");
			Phone.Tap("Send");
			String a = Server.Until("(trans)", 3000);
			assertTrue(a, a.contains("(trans)\n  See you later\n"));
			assertTrue(server.log().toString(), server.log().toString().contains("See you later (kept until bob@chat.example logs in)"));

			String b = bob.Login("bob", "bob123");
			assertTrue(b, b.contains("-- notification: Fentario: Alice: See you later"));
			a = Server.Until("(delivered)", 5000);
			assertTrue(a, a.contains("(delivered)\n  See you later\n"));
			b = bob.Do("tap Chats");
			assertTrue(b, b.contains("Alice | (iunread) | See you later"));

			// the network loses the next one: not confirmed, until the phone sends it again
			server.chat().LoseNext("alice@chat.example");
			Phone.Type("Did you get this?");
			Phone.Tap("Send");
			a = Phone.Screen();
			assertTrue(a, a.contains("(msg_sending)\n  Did you get this?\n"));
			assertTrue(server.log().toString().contains("lost on the way"));
			a = Server.Until("(delivered)\n  Did you get this?", 50000);
			assertTrue(a, a.contains("(delivered)\n  Did you get this?\n"));
			b = bob.Until("Did you get this?", 3000);
			assertTrue(b, b.contains("Alice | (iunread) | Did you get this?"));
		} finally {
			server.stop();
		}
	}
}
