package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Register over HTTP from the welcome page: the server's form, a new user, and logging in with it from the answer's link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerAndLogIn() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Tap("Register");
			Phone.Settle(2000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("[Create account]"));
			Phone.Type("dave");
			Phone.Type("dave123");
			Phone.Type("Dave");
			Phone.Tap("Create account");
			Phone.Settle(2000);
			assertTrue(Phone.Screen(), Phone.Screen().contains("{Welcome, Dave! Your account dave is ready (id 1004).}"));
			Phone.Tap("Log in as dave");
			Phone.Settle(4000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("{Welcome, Dave!}") && s.contains("{You are signed in as dave@chat.example (id 1004).}"));
			assertTrue(server.online().contains("dave@chat.example"));
		} finally {
			server.stop();
		}
	}
}
