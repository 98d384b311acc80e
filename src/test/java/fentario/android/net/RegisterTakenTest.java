package fentario.android.net;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import fentario.android.Server;
import server.MonetServer;

/** Register over HTTP with a name already taken: the server refuses it with its page. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTakenTest {

	@Test
	public void takenNameIsRefused() throws Exception {
		final MonetServer server = Server.Start();
		try {
			Phone.Boot();
			Phone.Tap("Register");
			Phone.Settle(2000);
			Phone.Type("bob");
			Phone.Type("other456");
			Phone.Type("Another Bob");
			Phone.Tap("Create account");
			Phone.Settle(2000);
			final String s = Phone.Screen();
			assertTrue(s, s.contains("{The name bob is taken. Please choose another.}") && s.contains("{Back to the form}"));
			assertTrue(server.log().contains("http: registration of bob@chat.example refused: The name bob is taken. Please choose another."));
		} finally {
			server.stop();
		}
	}
}
