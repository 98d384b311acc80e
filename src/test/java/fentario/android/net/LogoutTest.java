package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Log out from the menu, confirmed: back on the welcome page, and the user is offline at the server. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutReturnsToWelcome() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			Phone.Menu("Logout");
			assertTrue(Phone.Screen().contains("Are you sure to logout?"));
			Phone.Tap("OK");
			Phone.Settle(2000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("- Login\n  - Register\n"));
			assertTrue(server.online().isEmpty());
		} finally {
			server.stop();
		}
	}
}
