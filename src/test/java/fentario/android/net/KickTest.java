package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.OtherPhone;
import fentario.android.Server;
import server.MonetServer;

/** The same user logs in on a second phone: the first is told it was logged in from another place. */
@RunWith(RobolectricTestRunner.class)
public class KickTest {

	@Test
	public void secondLoginKicksTheFirst() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			try (OtherPhone other = new OtherPhone(null)) {
				final String o = other.Login("alice", "alice123");
				assertTrue(o, o.contains("{Welcome, Alice!}"));
				Phone.Settle(1000);
				final String s = Phone.Screen();
				assertTrue(s, s.contains("logged in from another place"));
			}
		} finally {
			server.stop();
		}
	}
}
