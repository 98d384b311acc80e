package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Log in from the welcome page: the home tabs and the Home page the server sends. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginShowsHomeTabs() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "alice123");
			final String s = Phone.Screen();
			assertTrue(s, s.contains("{Welcome, Alice!}") && s.contains("  Home\n  Chats\n  News\n"));
			assertTrue(server.online().contains("alice@chat.example"));
		} finally {
			server.stop();
		}
	}
}
