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
 * Bob adds friends by PIN: Carol's (she finds his request under Requests and accepts it, and he
 * has her among his contacts), Alice's (already a friend), his own, and one nobody has.
 */
@RunWith(RobolectricTestRunner.class)
public class AddByPinTest {

	@Test
	public void addByPin() throws Exception {
		final MonetServer server = Server.Start();
		try (OtherPhone carol = new OtherPhone(null)) {
			Phone.Boot();
			Server.Login("bob", "bob123");
			Phone.Tap("Chats");
			Phone.Menu("Add Friends");
			assertTrue(Phone.Screen(), Phone.Screen().contains("Your PIN: 000003EA"));
			final String[][] pins = { { "000003EB", "Your request has been sent." }, { "000003E9", "'000003E9' is already in your friend list." },
					{ "000003EA", "Unable to add yourself as friend" }, { "12345678", "Cannot find the friend with a pin of '12345678'." } };
			for (final String[] p : pins) {
				Phone.Tap("Add by PIN");
				Phone.Type(p[0]);
				Phone.Tap("OK");
				Phone.Settle(1500);
				final String s = Phone.Screen();
				assertTrue(p[0] + "\n" + s, s.contains("-- toast: " + p[1]));
			}
			carol.Login("carol", "carol123");
			String c = carol.Do("tap Chats");
			assertTrue(c, c.contains("Requests (1)"));
			c = carol.Do("tap Requests (1)");
			assertTrue(c, c.contains("Bob (PIN 000003EA) wants to be your friend."));
			c = carol.Do("tap Accept Bob");
			assertTrue(c, c.contains("You and Bob are friends now."));
			Phone.Back();
			Phone.Settle(1000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("Contacts (2)"));
		} finally {
			server.stop();
		}
	}
}
