package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** A wrong password: the client's note, back on the welcome page, nobody online. */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Server.Login("alice", "nope");
			final String s = Phone.Screen();
			assertTrue(s, s.contains("-- toast: Wrong username and/or password") && s.contains("- Login\n"));
			assertTrue(server.online().isEmpty());
		} finally {
			server.stop();
		}
	}
}
