package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Logging in while the server is down shows the network-error note; it goes once the server is back. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

	@Test
	public void networkErrorNoteUntilServerIsUp() throws Exception {
		Phone.Boot();
		Server.Login("alice", "alice123");
		String s = Phone.Screen();
		assertTrue(s, s.contains("-- dialog") && s.contains("problem accessing the network"));
		final MonetServer server = Server.Start();
		try {
			Phone.Settle(12000);
			s = Phone.Screen();
			assertTrue(s, !s.contains("problem accessing the network") && s.contains("{Welcome, Alice!}"));
		} finally {
			server.stop();
		}
	}
}
